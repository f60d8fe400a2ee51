/*
 * Declares the single method a BroadReceiver calls with each broadcast intent it gets.
 */
package com.pelneren.happybus.message;

import android.content.Intent;

public interface BroadReceiverCallback {
	void onReceive(Intent intent);
}
