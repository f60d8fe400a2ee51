/*
 * Reversibly scrambles strings by XOR-ing their bytes with a repeating key and wrapping the result
 * in Base64 without line breaks; decryptStr undoes encryptStr by decoding Base64, then XOR-ing
 * again with the same key.
 */
package com.pelneren.happybus.util;

import android.util.Base64;

import com.pelneren.trace.Logger;

import java.io.UnsupportedEncodingException;

public class ObfuscateHelper {
	private static String xorStr(String src, String key) {
		final byte[] sc = src.getBytes();
		final byte[] ky = key.getBytes();
		// Key bytes repeat cyclically, so with a 3-byte key the fourth source byte uses key byte 0
		// again; an empty key fails on the first byte.
		for (int i = 0, j = 0; i < sc.length; i++, j = (j + 1) % ky.length) {
			sc[i] ^= ky[j];
		}
		return new String(sc);
	}

	public static String encryptStr(String src, String key) {
		String ret = null;
		try {
			ret = Base64.encodeToString(xorStr(src, key).getBytes("utf-8"),
					Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			Logger.printStackTrace(e);
		}
		return ret;
	}

	public static String decryptStr(String encrypted, String key) {
		String ret = null;
		try {
			ret = xorStr(new String(Base64.decode(encrypted, Base64.NO_WRAP),
					"utf-8"), key);
		} catch (UnsupportedEncodingException e) {
			Logger.printStackTrace(e);
		}
		return ret;
	}
}
