package com.pelneren.crypt;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the app's fixed key. The same input always gives the same output, because encrypted
 * names and values are matched in SQL (e.g. WHERE phone_num = ?). Strings are Base64 of the
 * encrypted UTF-8 bytes; null passes through as null.
 */
public class UtilsCrypt {

	private static final SecretKeySpec KEY = new SecretKeySpec(
			"pelneren.db.key!".getBytes(StandardCharsets.UTF_8), "AES");

	private static byte[] doFinal(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, KEY);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] encryptByteArray(byte[] data) {
		return data == null ? null : doFinal(Cipher.ENCRYPT_MODE, data);
	}

	public static byte[] decryptByteArray(byte[] data) {
		return data == null ? null : doFinal(Cipher.DECRYPT_MODE, data);
	}

	public static String encryptStr(String str) {
		if (str == null) {
			return null;
		}
		return Base64.encodeToString(
				encryptByteArray(str.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	public static String decryptStr(String str) {
		if (str == null) {
			return null;
		}
		return new String(decryptByteArray(Base64.decode(str, Base64.NO_WRAP)),
				StandardCharsets.UTF_8);
	}
}
