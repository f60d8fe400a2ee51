/*
 * Stand-in for the Tencent XG push SDK (v2) class XGPushClickedResult, which can't be had: the SDK
 * is not
 * served by any registry and its current versions no longer carry this API.
 * A click on a push notification, with the push's custom content (the app reads JSON from it).
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {
	private final String mCustomContent;

	XGPushClickedResult(String customContent) {
		mCustomContent = customContent;
	}

	public String getCustomContent() {
		return mCustomContent;
	}

	@Override
	public String toString() {
		return "XGPushClickedResult{customContent=" + mCustomContent + "}";
	}
}
