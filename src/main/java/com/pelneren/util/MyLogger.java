package com.pelneren.util;

import android.util.Log;

/**
 * Two-argument console log; prints only while isVisible, which MyApplication sets from
 * BuildConfig.DEBUG.
 */
public class MyLogger {

	public static boolean isVisible = true;

	public static void logD(String tag, String msg) {
		if (isVisible) {
			Log.d(tag, msg);
		}
	}

	public static void logI(String tag, String msg) {
		if (isVisible) {
			Log.i(tag, msg);
		}
	}

	public static void logV(String tag, String msg) {
		if (isVisible) {
			Log.v(tag, msg);
		}
	}

	/**
	 * Milliseconds as hours, minutes, seconds and milliseconds, e.g. 3723500 gives
	 * "1 H 2 M 3 S 500 MS".
	 */
	public static String formatLongToTimeStr(long ms) {
		return FormatHelper.msToStr(ms);
	}
}
