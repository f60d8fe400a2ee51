/*
 * Stand-in for the Umeng social SDK class UMSsoHandler, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * A platform's sign-in, known by the request code of the sign-in screen it starts. The sign-in
 * itself is not rebuilt: this stand-in never starts one, so no result ever comes back to it.
 */
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler {
	private final int mRequestCode;

	UMSsoHandler(int requestCode) {
		mRequestCode = requestCode;
	}

	public int getRequestCode() {
		return mRequestCode;
	}

	/** The sign-in screen's result; as none is ever started, there is nothing to finish. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
