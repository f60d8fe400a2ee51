/*
 * Static helpers for time formatting and parsing, stream-to-bytes copying, phone-number and
 * Chinese-character checks, manifest meta-data lookup, and human-readable sizes and durations.
 */
package com.pelneren.happybus.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UtilHelper {

	public static String currentTimeString() {
		// Time of day only, in the default time zone, e.g. "14:05:09.123".
		return longToTimeStr(System.currentTimeMillis(), "HH:mm:ss.SSS");
	}

	public static boolean isPhoneNum(String num) {
		// Eleven digits starting with 13, 15 or 18; "13812345678" matches, while "17012345678" or
		// a 12-digit number does not. A null argument throws.
		Pattern p = Pattern
				.compile("^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$");
		Matcher m = p.matcher(num);
		return m.matches();
	}

	/**
	 * long时间转化为字符串
	 */
	public static String longToTimeStr(long time, String pattern) {
		// A new formatter per call means no SimpleDateFormat instance is shared across threads.
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	public static long timeStringToLong(String timeStr, String regEx)
			throws ParseException {
		// Throws ParseException when timeStr does not fit the pattern.
		return new SimpleDateFormat(regEx).parse(timeStr).getTime();
	}

	public static InputStream readDatafromByte(byte[] data) {
		return new ByteArrayInputStream(data);
	}

	public static byte[] readDataFromStream(InputStream inputStream)
			throws IOException {
		// ByteArrayOutputStream 用来接收数据
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[4 * 1024];
		int len = 0;
		// 从InputStream 读取数据，然后用ByteArrayOutputStream保存到byte数组
		while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
			bout.write(buffer, 0, len);
		}
		return bout.toByteArray();
	}

	public static String inputstreamToString(InputStream inputStream)
			throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[4 * 1024];
		int len = 0;
		while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
			bout.write(buffer, 0, len);
		}
		// Decodes the bytes with the platform default charset.
		return bout.toString();
	}

	/**
	 * 获取container中的meta值
	 * 
	 * @param context
	 * @param metaKey
	 * @return
	 */
	public static String getMetaValue(Context context, String metaKey) {
		Bundle metaData = null;
		String apiKey = null;
		// Returns null for null arguments, an unknown package, or a key absent from the manifest
		// meta-data.
		if (context == null || metaKey == null) {
			return null;
		}
		try {
			ApplicationInfo ai = context
					.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (null != ai) {
				metaData = ai.metaData;
			}
			if (null != metaData) {
				apiKey = metaData.getString(metaKey);
			}
		} catch (PackageManager.NameNotFoundException e) {

		}
		return apiKey;
	}

	public static String sizeToStr(long size) {
		if (size < 0) {
			return "";
		}
		DecimalFormat df = new DecimalFormat("#.##");
		double d = (double) size / 1024;
		String unit = "K";
		// size >> 30 is non-zero from 1 GiB upward and size >> 20 from 1 MiB upward; e.g. 1536
		// gives "1.5K" and 3145728 gives "3M", while a negative size returns "" above.
		if (size >> 30 != 0) {
			unit = "G";
			d = (double) size / (1024 * 1024 * 1024);
		} else {
			if (size >> 20 != 0) {
				unit = "M";
				d = (double) size / (1024 * 1024);
			}
		}
		return new StringBuilder().append(df.format(d)).append(unit)
				.toString();
	}

	/**
	 * 格式化时间
	 * 
	 * @param timer
	 *            单位/s,00:00:00形式(时:分:秒)
	 */
	public static String formatTimer(long timer) {
		long hour, min, sec;
		String timerString = "";
		// Splits seconds into hours, minutes and seconds, e.g. 3725 gives 1, 2 and 5, formatted
		// "01时02分05秒"; hours above 9 print as-is, so 360000 gives "100时00分00秒".
		hour = timer / 3600;
		min = (timer % 3600l) / 60l;
		sec = (timer % 3600) % 60;

		if (hour > 9) {
			timerString = hour + "时";
		} else {
			timerString = "0" + hour + "时";
		}
		if (min > 9) {
			timerString += min + "分";
		} else {
			timerString += "0" + min + "分";
		}
		if (sec > 9) {
			timerString += sec + "秒";
		} else {
			timerString += "0" + sec + "秒";
		}
		return timerString;
	}

	public static boolean isHaveChina(String strdata) {
		boolean flag = false;
		char[] chars = strdata.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char name = chars[i];
			String s = String.valueOf(name);
			// Returns true at the first character in U+4E00..U+9FA5; an empty string gives false
			// and null throws.
			if (s.matches("[\u4E00-\u9FA5]")) {
				flag = true;
				break;
			} else {
				flag = false;
			}
		}
		return flag;
	}

}
