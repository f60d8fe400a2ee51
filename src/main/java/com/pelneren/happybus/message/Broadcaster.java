package com.pelneren.happybus.message;

import android.content.Intent;

import com.pelneren.base.BaseApplication;

/**
 * Sends a broadcast through the application context, for code that has no context of its own.
 */
public class Broadcaster {
	public static void sendBroadcaster(Intent intent) {
		BaseApplication.getInstans().sendBroadcast(intent);
	}
}
