package com.pelneren.message;

import android.telephony.SmsMessage;

/**
 * Receives what a PhoneDataReceiver hears of the phone.
 */
public interface PhoneDataProcessor {
	void receiveSMS(SmsMessage sms);

	/**
	 * @param type the ConnectivityManager type of the active network, -1 when there is none
	 */
	void networkChanged(int type);

	void networkStateChanged(boolean connected);
}
