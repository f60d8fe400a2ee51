/*
 * Stand-in for the Baidu map SDK (v2) class BMapManager, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * There is no key server to ask: init always succeeds and reports the key as accepted.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	/** The value onGetPermissionState gets for an accepted key. */
	private static final int PERMISSION_OK = 0;

	public BMapManager(Context context) {
	}

	public boolean init(MKGeneralListener listener) {
		if (listener != null) {
			listener.onGetPermissionState(PERMISSION_OK);
		}
		return true;
	}
}
