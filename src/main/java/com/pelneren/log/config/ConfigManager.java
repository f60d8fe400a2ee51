package com.pelneren.log.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelneren.log.LogManagerConfig;

/**
 * Keeps the log framework's own state across runs: the time of the last successful submit,
 * which LogSubmitManager measures mSubmitTimeInterval from.
 */
public class ConfigManager {
	private static final String PREFS_NAME			= "log_config";
	private static final String KEY_LAST_SUBMIT		= "last_submit_time";

	private SharedPreferences	mPrefs;

	public ConfigManager(Context context, LogManagerConfig config) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// 0 when no submit has succeeded yet
	public long getLastSubmitTime() {
		return mPrefs.getLong(KEY_LAST_SUBMIT, 0);
	}

	public void setLastSubmitTime(long time) {
		mPrefs.edit().putLong(KEY_LAST_SUBMIT, time).commit();
	}
}
