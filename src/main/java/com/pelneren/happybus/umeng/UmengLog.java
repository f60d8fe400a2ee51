/*
 * Records user-activity events both remotely and locally: each public method writes a Logger line,
 * sends a MobclickAgent event under a fixed key with a string map of attributes, then passes the
 * same key and "label=value" strings to saveLog. saveLog joins them with commas and hands the line
 * to MyPreference for the file MyPreference.umeng_log_file. All methods are static and share the
 * context captured when the class loads.
 */
package com.pelneren.happybus.umeng;

import android.content.Context;

import com.pelneren.happybus.MyApplication;
import com.pelneren.happybus.util.MyPreference;
import com.pelneren.trace.Logger;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class UmengLog {
	private static final String TAG = "UmengLog";
	/**
	 * Read once from MyApplication.getInstans() during class initialization, so the application
	 * instance must already exist before any method here is first used; a null at that point stays
	 * null for every later event.
	 */
	public static Context context = MyApplication.getInstans();

	private static final String KEY_APP_INFO = "app_info";
	private static final String KEY_INTO_MOD = "into_mod";
	private static final String KEY_PLAY_VIDEO = "play_video";
	private static final String KEY_CLICK_HOME_NOTICE = "click_home_notice";
	private static final String KEY_BUS_REMIND = "bus_remind";
	private static final String KEY_BUS_SEARCH = "bus_search";
	private static final String KEY_VIDEO_CATEGORY = "click_video_category";

	/**
	 * Builds "key,value1,value2,..." in argument order; for example saveLog("bus_remind",
	 * "bus_line=12", "time=08:00") writes "bus_remind,bus_line=12,time=08:00". A null varargs
	 * array leaves just the key, and a null element is appended as the text "null".
	 */
	public static void saveLog(String key, String... value) {
		String str = new String(key);
		for (int i = 0; value != null && i < value.length; i++) {
			str += ",";
			str += value[i];
		}
		MyPreference.writeLogInLocal(MyPreference.umeng_log_file, str);
	}

	public static void appInfo(String strAppName) {
		Logger.logI(TAG, "log_push", "appInfo-> name={}", strAppName);
		// Map keys are the attribute names sent with the event; the same values go into the local
		// line, each prefixed with its own label.
		HashMap<String, String> map = new HashMap();
		map.put("app_name", strAppName);
		MobclickAgent.onEvent(context, KEY_APP_INFO, map);
		saveLog(KEY_APP_INFO, "name=" + strAppName);
	}

	public static void goIntoMod(String strMod, String strEntry) {
		Logger.logI(TAG, "log_push", "goIntoMod->mod={}", strMod);
		HashMap<String, String> map = new HashMap();
		map.put("module", strMod);
		map.put("entry", strEntry);
		MobclickAgent.onEvent(context, KEY_INTO_MOD, map);
		saveLog(KEY_INTO_MOD, "module=" + strMod, "entry=" + strEntry);
	}

	public static void playVideo(String videoId, String videoName) {
		Logger.logI(TAG, "log_push", "playVideo-> name={}", videoName);
		HashMap<String, String> map = new HashMap();
		map.put("video_id", videoId);
		map.put("video_name", videoName);
		MobclickAgent.onEvent(context, KEY_PLAY_VIDEO, map);
		saveLog(KEY_PLAY_VIDEO, "video_id=" + videoId, "video_name=" + videoName);
	}

	public static void playVideoCategory(String categoryName) {
		Logger.logI(TAG, "log_push", "playVideoCategory-> name={}", categoryName);
		HashMap<String, String> map = new HashMap();
		map.put("category_name", categoryName);
		MobclickAgent.onEvent(context, KEY_VIDEO_CATEGORY, map);
		saveLog(KEY_VIDEO_CATEGORY, "category_name=" + categoryName);
	}

	public static void clickHomeNotice(String str) {
		Logger.logI(TAG, "log_push", "clickHomeNotice-> action={}", str);
		HashMap<String, String> map = new HashMap();
		map.put("action", str);
		MobclickAgent.onEvent(context, KEY_CLICK_HOME_NOTICE, map);
		saveLog(KEY_CLICK_HOME_NOTICE, "action=" + str);
	}

	public static void remindBus(String strBus, String strTime) {
		Logger.logI(TAG, "log_push", "remindBus-> line={}", strBus);
		HashMap<String, String> map = new HashMap();
		map.put("bus_line", strBus);
		map.put("time", strTime);
		MobclickAgent.onEvent(context, KEY_BUS_REMIND, map);
		saveLog(KEY_BUS_REMIND, "bus_line=" + strBus, "time=" + strTime);
	}

	public static void searchBus(String strBus, String strEntry) {
		Logger.logI(TAG, "log_push", "searchBus-> keyword={}", strBus);
		HashMap<String, String> map = new HashMap();
		map.put("keyword", strBus);
		map.put("entry", strEntry);
		MobclickAgent.onEvent(context, KEY_BUS_SEARCH, map);
		saveLog(KEY_BUS_SEARCH, "keyword=" + strBus, "entry=" + strEntry);
	}

}
