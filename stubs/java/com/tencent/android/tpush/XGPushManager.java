/*
 * Stand-in for the Tencent XG push SDK (v2) class XGPushManager, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * There is no push server: registerPush always succeeds, giving the device a token (made once per
 * process) through the callback's onSuccess on the main looper. A notification click reaches the
 * opened activity as its intent's string extra "xg_push_custom_content" (the push's custom
 * content); onActivityStarted returns it once, as a click, and null when the intent carries none.
 */
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XGPushManager {
	private static final String EXTRA_CUSTOM_CONTENT = "xg_push_custom_content";
	private static final int FLAG_REGISTER = 0;

	public static void registerPush(Context context, final XGIOperateCallback callback) {
		synchronized (XGPushConfig.class) {
			if (XGPushConfig.token == null) {
				XGPushConfig.token = UUID.randomUUID().toString().replace("-", "");
			}
		}
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.onSuccess(XGPushConfig.token, FLAG_REGISTER);
				}
			});
		}
	}

	public static XGPushClickedResult onActivityStarted(Activity activity) {
		Intent intent = activity.getIntent();
		if (intent == null || !intent.hasExtra(EXTRA_CUSTOM_CONTENT)) {
			return null;
		}
		String content = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
		intent.removeExtra(EXTRA_CUSTOM_CONTENT);
		return new XGPushClickedResult(content);
	}

	/** Clicks are taken from the intent at start; there is nothing to do at stop. */
	public static void onActivityStoped(Activity activity) {
	}
}
