/*
 * Stand-in for the Umeng social SDK class QZoneSsoHandler, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * QQ Zone's sign-in with the app's QQ id and key; the request code is this stand-in's choice.
 */
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler extends UMSsoHandler {
	private static final int REQUEST_CODE = 5902;
	/** The link QQ Zone shares point to. */
	static String targetUrl;

	final String appId;
	final String appKey;

	public QZoneSsoHandler(Activity activity, String appId, String appKey) {
		super(REQUEST_CODE);
		this.appId = appId;
		this.appKey = appKey;
	}

	public static void setTargetUrl(String url) {
		targetUrl = url;
	}
}
