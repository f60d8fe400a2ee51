/*
 * Turns raw numbers into display strings: a millisecond duration into hours, minutes, seconds and
 * milliseconds, a byte count into B, K or M, and an epoch time into a local date-time string.
 */
package com.pelneren.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FormatHelper {

	/**
	 * Splits by division and remainder: 3723456 ms gives 3723 s and 456 ms, then 62 min 3 s, then
	 * 1 h 2 min, printed as "1 H 2 M 3 S 456 MS"; hours never roll into days.
	 */
	public static String msToStr(long ms) {
		final int second = (int)(ms / 1000);
		int tmp = second;
		ms = ms % 1000;

		int minute = 0;
		if(tmp >= 60) {
			minute = tmp / 60;
			tmp = tmp % 60;
		}

		int hour = 0;
		if(minute >= 60) {
			hour = minute / 60;
			minute = minute % 60;
		}

		return String.format("%d H %d M %d S %s MS", hour, minute, tmp, ms);
	}

	/**
	 * Negative gives "", below 1024 plain bytes, otherwise divided by 1024 and again from 1 MiB,
	 * with up to two decimals: 1536 gives "1.5K", 3145728 gives "3M", and larger sizes stay in M.
	 */
	public static String sizeToStr(long sizeBytes) {
		String result = "";

		if(sizeBytes < 0) {
			result = "";
		} else if(sizeBytes < 1024) {
			result = sizeBytes + "B";
		} else {
			DecimalFormat df = new DecimalFormat("#.##");
			double sizeInU = (sizeBytes * 1.0) / 1024, sizeInU2 = sizeInU;
			String sizeUnit = "K";

			// 1024K>
			if(sizeBytes >> 20 != 0) {
				sizeInU2 = sizeInU / 1024;
				sizeUnit = "M";
			}

			result = df.format(sizeInU2) + sizeUnit;
		}

		return result;
	}
	
	/**
	 * Formats in the device's default time zone, with a fresh SimpleDateFormat per call so no
	 * formatter instance is shared between threads.
	 */
	public static String msToDateStr(long date){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
        // 格式化
		String format2 = format.format(new Date(date));
        return format2;
	}
}
