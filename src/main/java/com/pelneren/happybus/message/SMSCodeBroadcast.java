package com.pelneren.happybus.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.pelneren.happybus.data.Consts;
import com.pelneren.trace.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the verification code out of an incoming SMS: a message holding Consts.SMS_KEYWORD and a
 * run of exactly Consts.SMS_VCODE_LENGTH digits hands those digits to autoFill.
 */
public class SMSCodeBroadcast extends BroadcastReceiver {
	static final String TAG = "SMSCodeBroadcast";
	static final Pattern VCODE = Pattern.compile("(?<!\\d)\\d{" + Consts.SMS_VCODE_LENGTH + "}(?!\\d)");

	public interface AfterReceive {
		void autoFill(String vCode);
	}

	private AfterReceive mAfterReceive;

	public SMSCodeBroadcast(AfterReceive afterReceive) {
		mAfterReceive = afterReceive;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Consts.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
			return;
		}
		SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (parts == null) {
			return;
		}
		// The parts of one long message arrive together; the body is their concatenation.
		StringBuilder body = new StringBuilder();
		for (SmsMessage part : parts) {
			if (part != null && part.getMessageBody() != null) {
				body.append(part.getMessageBody());
			}
		}
		if (body.indexOf(Consts.SMS_KEYWORD) < 0) {
			return;
		}
		Matcher m = VCODE.matcher(body);
		if (m.find()) {
			Logger.logD(TAG, "onReceive", "vCode found");
			mAfterReceive.autoFill(m.group());
		}
	}
}
