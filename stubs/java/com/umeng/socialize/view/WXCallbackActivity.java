/*
 * Stand-in for the Umeng social SDK class WXCallbackActivity, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * The screen WeChat returns to after a share (the app's WXEntryActivity extends it). No WeChat
 * client is here to return anything, so it just closes.
 */
package com.umeng.socialize.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
