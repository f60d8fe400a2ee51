/*
 * Forwards two system broadcasts to the PhoneDataProcessor passed at construction. PhoneDataFilter
 * lists the same two actions, so registering this receiver with that filter delivers only what
 * onReceive handles, and any other action is ignored.
 */
package com.pelneren.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * An incoming SMS goes to receiveSMS, one call per message part; a connectivity change reports
 * the active network's type and whether it is connected.
 */
public class PhoneDataReceiver extends BroadcastReceiver {
	private PhoneDataProcessor mProcessor;

	public PhoneDataReceiver(PhoneDataProcessor processor) {
		mProcessor = processor;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
			SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
			if (messages != null) {
				for (SmsMessage sms : messages) {
					if (sms != null) {
						mProcessor.receiveSMS(sms);
					}
				}
			}
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A missing connectivity service is treated like having no active network, so the
			// processor hears type -1 and not connected.
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			// The type is reported before the connected state, one call each per connectivity
			// broadcast.
			mProcessor.networkChanged(info == null ? -1 : info.getType());
			mProcessor.networkStateChanged(info != null && info.isConnected());
		}
	}
}
