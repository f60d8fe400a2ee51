package com.pelneren.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringHelper {

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes, e.g. "123456" gives
	 * "e10adc3949ba59abbe56e057f20f883e".
	 */
	public static String getMD5Key(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					str.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True when newVer is later than curVer. Dot-separated parts are compared as numbers from the
	 * left and a missing part counts as 0, so "1.10" is later than "1.9" and "1.0" equals "1".
	 * A part that is not a number is compared as text.
	 */
	public static boolean compareVersion(String newVer, String curVer) {
		String[] n = newVer.trim().split("\\.");
		String[] c = curVer.trim().split("\\.");
		for (int i = 0; i < Math.max(n.length, c.length); i++) {
			String np = i < n.length ? n[i] : "0";
			String cp = i < c.length ? c[i] : "0";
			int r;
			try {
				r = Long.compare(Long.parseLong(np), Long.parseLong(cp));
			} catch (NumberFormatException e) {
				r = np.compareTo(cp);
			}
			if (r != 0) {
				return r > 0;
			}
		}
		return false;
	}

	public static String toUnitSize(long size) {
		return FormatHelper.sizeToStr(size);
	}
}
