/*
 * Converts a Notify to and from a flat text of key:value pairs joined by semicolons, and checks
 * that the required fields are present. buildNotifyStr writes the four keys in a fixed order, and
 * buildNotify splits such text back into a fresh Notify. verifyNotify rejects one that lacks a
 * title, content or action.
 */
package com.pelneren.happybus.data;

import android.text.TextUtils;

import com.pelneren.trace.Logger;

public class NotifyBuilder {

	private static final String comp = "NotifyBuilder";
	static String seporater = ";";

	/**
	 * For example, ("Hi","Ride","task","7") gives title:Hi;content:Ride;action:task;params:7, and
	 * a null argument is appended as the text null.
	 */
	public static String buildNotifyStr(String title, String content,
			String action, String params) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(Notify.TITLE).append(":").append(title).append(seporater);
		sBuilder.append(Notify.CONTENT).append(":").append(content).append(seporater);
		sBuilder.append(Notify.ACTION).append(":").append(action).append(seporater);
		sBuilder.append("params").append(":").append(params);

		return sBuilder.toString();
	}

	
	public static Notify buildNotify(String str) {
		Notify notify = new Notify();
		// On null input it only logs, so the caller gets an empty Notify, never null.
		if (str == null) {
			Logger.logE(comp, Consts.LOG_PUSH, " error : buildNotify str==null");
		} else {
			// Because the text is split on the separator, a semicolon inside any value would cut
			// that value into separate pieces.
			String[] strs = str.split(seporater);

			for (String keyValue : strs) {
				// The limit of 2 splits at the first colon only, so content:a:b yields the value
				// a:b; keys it does not recognise are skipped.
				String[] s = keyValue.split(":", 2);

				if (s[0].equals(Notify.TITLE)) {
					notify.setTitle(s[1]);
				} else if (s[0].equals(Notify.CONTENT)) {
					notify.setContent(s[1]);
				} else if (s[0].equals(Notify.ACTION)) {
					notify.setAction(s[1]);
				} else if (s[0].equals("params")) {
					notify.setParams(s[1]);
				}

			}

		}

		return notify;
	}
	
	/**
	 * Returns false for a null notify or for an empty or null title, content or action; params is
	 * not checked.
	 */
	public static boolean verifyNotify(Notify n) {
		boolean res = true;
		if (n == null || TextUtils.isEmpty(n.getTitle())
				|| TextUtils.isEmpty(n.getContent())
				|| TextUtils.isEmpty(n.getAction())) {
			Logger.logE("Notify", Consts.LOG_PUSH,
					"sendPushNotify->error format of push");
			res = false;
		} 
		return res;
	}

}
