/*
 * Stand-in for the Umeng feedback SDK class FeedbackAgent, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * The SDK's conversation screen is not rebuilt: each request to open it is recorded in OPENED
 * (the class of the screen that asked).
 */
package com.umeng.fb;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeedbackAgent {
	public static final List<String> OPENED = Collections.synchronizedList(new ArrayList<String>());

	private final Context mContext;

	public FeedbackAgent(Context context) {
		mContext = context;
	}

	public void startFeedbackActivity() {
		OPENED.add(mContext.getClass().getName());
	}
}
