/*
 * Persists small app settings and timestamps through static getters and setters over one private
 * SharedPreferences file. Every method reopens that file by PREFERENCE_NAME, and every setter
 * writes through commit(), which blocks until the value is on disk. A getter and its setter must
 * use the same key, since a getter with an unknown key just returns its default. The two log-path
 * fields are built when the class first loads, so the first call to any method here also calls
 * ClientManager.getInstance().getRootDir().
 */
package com.pelneren.happybus.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelneren.happybus.system.ClientManager;
import com.pelneren.trace.Logger;

public class MyPreference {
	/**
	 * Key for the task-step flag; getTaskStepFlag reads false until setTaskStepFlag stores a
	 * value.
	 */
	private static final String TASK_STEP_FLAG = "task_step_flag";

	public static void setTaskStepFlag(Context context, boolean flag) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		// commit() writes synchronously on the calling thread and returns whether the write
		// succeeded; its result is dropped here, as in every setter of this class.
		preferences.edit().putBoolean(TASK_STEP_FLAG, flag).commit();
	}

	public static boolean getTaskStepFlag(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		return preferences.getBoolean(TASK_STEP_FLAG, false);
	}

	public static void setLastCheckUserTask(Context context, long time) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		// Overwrites any earlier timestamp; the long is stored in whatever unit the caller passes.
		preferences.edit().putLong(PREFERENCE_TIME_OF_GETUSERTASK, time).commit();
	}

	public static long getLastCheckUserTask(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		// Returns 0 until setLastCheckUserTask has stored a time, so a missing record reads as
		// time 0.
		return preferences.getLong(PREFERENCE_TIME_OF_GETUSERTASK, 0);
	}

	public static void setLastGetUserInfo(Context context, long time) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		preferences.edit().putLong(PREFERENCE_TIME_OF_GETUSERINFO, time).commit();
	}

	public static long getLastGetUserInfo(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		// Same 0 default as getLastCheckUserTask, under its own key.
		return preferences.getLong(PREFERENCE_TIME_OF_GETUSERINFO, 0);
	}

	public static boolean getClickedSettings(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		// The literal key must match the one in setClickedSettings; renaming only one of them
		// makes this getter fall back to false.
		return preferences.getBoolean("clicked_setting", false);
	}

	public static void setClickedSettings(Context context, boolean clicked) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		preferences.edit().putBoolean("clicked_setting", clicked).commit();
	}

	public static boolean isCreateBusShotCat(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		// Literal key shared with setCreateBusShotCat; defaults to false when nothing was saved.
		return preferences.getBoolean("bus_shot_cat", false);
	}

	public static void setCreateBusShotCat(Context context, boolean clicked) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		preferences.edit().putBoolean("bus_shot_cat", clicked).commit();
	}

	/** 发布版本只记录一条日志，不写入本地文件 */
	public static void writeLogInLocal(String log, String filepathString) {
		// Both parameters are ignored; each call only emits this single log line.
		Logger.logI(TAG, "log_write_log", "release version.return .");
	}

	/***************************************************************************************************************************************/
	private static final String TAG = "MyPreference";

	/** sp的key值 */
	private final static String PREFERENCE_NAME = "prf";
	private final static String PREFERENCE_TIME_OF_GETUSERTASK = "usrtask_timestamps";
	private final static String PREFERENCE_TIME_OF_GETUSERINFO = "usrinfo_timestamps";
	private static final String VIDEODB_LASTMODIFY = "videodb_lastmodify";
	private static final String NOTICEDB_LASTMODIFY = "noticedb_lastmodify";

	public static String getVideodbLastModify(Context context) {
		String keyString = VIDEODB_LASTMODIFY;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		// Unlike the other last-modify getters, which default to an empty string, this one returns
		// "1" when nothing was saved.
		String modify = preferences.getString(keyString, "1");
		return modify;
	}

	public static void setVideodbLastModify(Context context, String info) {
		String keyString = VIDEODB_LASTMODIFY;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		preferences.edit().putString(keyString, info).commit();
	}

	private static final String APPDB_LASTMODIFY = "appdb_lastmodify";

	public static String getAppdbLastModify(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		return preferences.getString(APPDB_LASTMODIFY, "");
	}

	public static void setAppdbLastModify(Context context, String info) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		preferences.edit().putString(APPDB_LASTMODIFY, info).commit();
	}

	/***************************************************************************************************************************************/
	private static final String LAST_SUBMIT_TIME = "last_submit";

	public static long get4GFlow(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		// FLOW_4G is declared further down; as a compile-time constant it is usable here
		// regardless of declaration order.
		return preferences.getLong(FLOW_4G, 0);
	}

	public static void set4GFlow(Context context, long flow) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		preferences.edit().putLong(FLOW_4G, flow).commit();
	}

	public static long getLastSubmitTime(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		// Returns 0 until setLastSubmitTime has run.
		return preferences.getLong(LAST_SUBMIT_TIME, 0);

	}

	public static void setLastSubmitTime(Context context, long time) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		preferences.edit().putLong(LAST_SUBMIT_TIME, time).commit();
	}

	/***************************************************************************************************************************************/
	/** key */
	private static final String STASK_SQL_LAST_MODIFY = "stask_sql_last_modify";

	/** 读取sqlLite更新日期 */
	public static String getSTaskSqlLastModify(Context context) {
		String key = STASK_SQL_LAST_MODIFY;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		// Empty string when no date has been saved yet.
		return preferences.getString(key, "");
	}

	/** 保存sqlLite更新日期 */
	public static void setSTaskSqlLastModify(Context context, String info) {
		String key = STASK_SQL_LAST_MODIFY;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		preferences.edit().putString(key, info).commit();
	}

	private static final String NOTICE_SQL_LAST_MODIFY = "notice_sql_last_modify";

	/** 读取sqlLite更新日期 */
	public static String getNoticeSqlLastModify(Context context) {
		String key = NOTICE_SQL_LAST_MODIFY;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		return preferences.getString(key, "");
	}

	/** 保存sqlLite更新日期 */
	public static void setNoticeSqlLastModify(Context context, String info) {
		String key = NOTICE_SQL_LAST_MODIFY;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		preferences.edit().putString(key, info).commit();
	}
	/***************************************************************************************************************************************/
	/** 关注超时事件 */
	private final static String SHOW_TIMEOUT_TAG = "show_timeout_tag";
	private static final String FLOW_4G = "flow_4g";

	public static void setShowTimeoutTag(Context mContext, boolean hasPass) {
		SharedPreferences mPreference = mContext.getSharedPreferences(PREFERENCE_NAME,
				android.content.Context.MODE_PRIVATE);
		mPreference.edit().putBoolean(SHOW_TIMEOUT_TAG, hasPass).commit();
	}

	public static boolean getShowTimeoutTag(Context mContext) {
		SharedPreferences mPreference = mContext.getSharedPreferences(PREFERENCE_NAME,
				android.content.Context.MODE_PRIVATE);
		// Defaults to true, the only boolean in this class that reads as on before anything is
		// saved.
		return mPreference.getBoolean(SHOW_TIMEOUT_TAG, true);
	}

	/**
	 * Evaluated once at class initialization, so it keeps the root directory returned at that
	 * moment; being public and non-final, it can still be reassigned.
	 */
	public static String umeng_log_file = ClientManager.getInstance().getRootDir()
			+ "/umeng_log.txt";
	/**
	 * Built the same way and at the same time as umeng_log_file.
	 */
	public static String su2_log_file = ClientManager.getInstance().getRootDir()
			+ "/su2_log.txt";
}
