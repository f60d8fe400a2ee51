package com.pelneren.message;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.provider.Telephony;

/**
 * The broadcasts PhoneDataReceiver handles: an incoming SMS and a connectivity change.
 */
public class PhoneDataFilter extends IntentFilter {
	public PhoneDataFilter() {
		addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	}
}
