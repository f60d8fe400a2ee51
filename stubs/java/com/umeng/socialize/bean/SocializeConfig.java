/*
 * Stand-in for the Umeng social SDK class SocializeConfig, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * Keeps the share panel's platforms and the sign-in handlers by their request codes.
 */
package com.umeng.socialize.bean;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.sso.UMWXHandler;

import java.util.HashMap;
import java.util.Map;

public class SocializeConfig {
	private SHARE_MEDIA[] mPlatforms = new SHARE_MEDIA[0];
	private final Map<Integer, UMSsoHandler> mSsoHandlers = new HashMap<Integer, UMSsoHandler>();
	private String mSinaCallbackUrl;

	/** The platforms the share panel offers, in panel order. */
	public void setPlatforms(SHARE_MEDIA... platforms) {
		mPlatforms = platforms.clone();
	}

	public SHARE_MEDIA[] getPlatforms() {
		return mPlatforms.clone();
	}

	public void setSinaCallbackUrl(String url) {
		mSinaCallbackUrl = url;
	}

	public void setSsoHandler(UMSsoHandler handler) {
		mSsoHandlers.put(handler.getRequestCode(), handler);
	}

	/** The handler whose sign-in uses this request code, or null. */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return mSsoHandlers.get(requestCode);
	}

	/** QQ's share settings travel in the QQShareContent the app sets; there is nothing to keep here. */
	public void supportQQPlatform(Activity activity, String appId, String appKey, String targetUrl, boolean isQzone) {
	}

	public UMWXHandler supportWXPlatform(Context context, String appId, String contentUrl) {
		return new UMWXHandler(appId).setContentURL(contentUrl);
	}

	public UMWXHandler supportWXCirclePlatform(Context context, String appId, String contentUrl) {
		return new UMWXHandler(appId).setContentURL(contentUrl);
	}
}
