/*
 * Stand-in for the Umeng social SDK class SinaSsoHandler, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * Sina Weibo's sign-in; the request code is this stand-in's choice.
 */
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {
	private static final int REQUEST_CODE = 5901;

	public SinaSsoHandler() {
		super(REQUEST_CODE);
	}
}
