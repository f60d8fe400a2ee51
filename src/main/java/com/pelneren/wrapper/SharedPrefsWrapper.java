/*
 * Serves string reads and an editor for one preferences file, opened once at construction with the
 * given name and mode. Reads and writes must use the same encrypt flag: with encrypt set,
 * getString passes every stored string to decryptStr, including one written by a plain editor.
 */
package com.pelneren.wrapper;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelneren.crypt.UtilsCrypt;

import java.util.Set;

/**
 * SharedPreferences whose string values are stored encrypted by UtilsCrypt when encrypt is set;
 * getString decrypts them again.
 */
public class SharedPrefsWrapper {

	private final SharedPreferences mPrefs;
	private final boolean mEncrypt;

	public SharedPrefsWrapper(Context context, String name, int mode, boolean encrypt) {
		mPrefs = context.getSharedPreferences(name, mode);
		mEncrypt = encrypt;
	}

	public String getString(String key, String defValue) {
		String value = mPrefs.getString(key, null);
		// A missing key returns defValue without decrypting it, so the default never goes through
		// UtilsCrypt.
		if (value == null) {
			return defValue;
		}
		return mEncrypt ? UtilsCrypt.decryptStr(value) : value;
	}

	public SharedPreferences.Editor edit() {
		final SharedPreferences.Editor editor = mPrefs.edit();
		if (!mEncrypt) {
			return editor;
		}
		// Only putString is wrapped; every other value type, string sets included, is stored
		// unchanged even when encrypt is set.
		return new SharedPreferences.Editor() {
			@Override
			public SharedPreferences.Editor putString(String key, String value) {
				editor.putString(key, UtilsCrypt.encryptStr(value));
				// Returning the wrapper rather than the inner editor keeps chained putString calls
				// encrypting.
				return this;
			}

			@Override
			public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
				editor.putStringSet(key, values);
				return this;
			}

			@Override
			public SharedPreferences.Editor putInt(String key, int value) {
				editor.putInt(key, value);
				return this;
			}

			@Override
			public SharedPreferences.Editor putLong(String key, long value) {
				editor.putLong(key, value);
				return this;
			}

			@Override
			public SharedPreferences.Editor putFloat(String key, float value) {
				editor.putFloat(key, value);
				return this;
			}

			@Override
			public SharedPreferences.Editor putBoolean(String key, boolean value) {
				editor.putBoolean(key, value);
				return this;
			}

			@Override
			public SharedPreferences.Editor remove(String key) {
				editor.remove(key);
				return this;
			}

			@Override
			public SharedPreferences.Editor clear() {
				editor.clear();
				return this;
			}

			@Override
			public boolean commit() {
				return editor.commit();
			}

			@Override
			public void apply() {
				editor.apply();
			}
		};
	}
}
