/*
 * Stand-in for the Tencent XG push SDK (v2) class XGPushConfig, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * Holds the debug switch and the token the stand-in registration gave this device (null before).
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
	static boolean debug;
	static volatile String token;

	public static void enableDebug(Context context, boolean enable) {
		debug = enable;
	}

	public static String getToken(Context context) {
		return token;
	}
}
