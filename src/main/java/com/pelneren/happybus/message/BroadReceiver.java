package com.pelneren.happybus.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes every broadcast it is registered for on to its callback.
 */
public class BroadReceiver extends BroadcastReceiver {
	private BroadReceiverCallback mCallback;

	public BroadReceiver(BroadReceiverCallback callback) {
		mCallback = callback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mCallback.onReceive(intent);
	}
}
