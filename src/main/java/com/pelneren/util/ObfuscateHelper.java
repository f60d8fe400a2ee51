/*
 * Reversibly scrambles strings by XOR-ing their bytes with a repeating key and carrying the result
 * as Base64 text. encryptStr XORs first, then Base64-encodes the UTF-8 bytes of that result
 * without line breaks; decryptStr decodes the Base64, rebuilds the UTF-8 string and XORs with the
 * same key. An encoding error is logged and returns null.
 */
package com.pelneren.util;

import android.util.Base64;

import com.pelneren.trace.Logger;

import java.io.UnsupportedEncodingException;

public class ObfuscateHelper {

	/**
	 * Each byte is XORed with the key bytes in turn, j wrapping to 0, so key "ab" over three bytes
	 * uses a, b, a; applying it twice with one key restores the bytes, and both conversions use
	 * the default charset.
	 */
	private static String xorStr(String str, String key) {
		byte[] keye = key.getBytes();
		byte[] str_l = str.getBytes();

		for (int i = 0, j = 0; i < str_l.length; ++i) {
			str_l[i] = (byte) (str_l[i] ^ keye[j++]);
			if (j == keye.length) {
				j = 0;
			}
		}

		return new String(str_l);
	}

	public static String encryptStr(String str, String key) {
		String result = null;

		try {
			result = Base64.encodeToString(xorStr(str, key).getBytes("utf-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			Logger.printStackTrace(e);
		}

		return result;
	}

	public static String decryptStr(String str, String key) {
		String result = null;

		try {
			result = xorStr(new String(Base64.decode(str,  Base64.NO_WRAP), "utf-8"), key);
		} catch (UnsupportedEncodingException e) {
			Logger.printStackTrace(e);
		}

		return result;
	}
}
