/*
 * Stores user switches in the private preference file "difi_settings" and reports the current
 * network type, behind one lazily created instance. Each getter and setter opens that file again
 * through the context given at construction, and each setter commits synchronously, so values
 * survive restarts. The desk-tool setter also sends a command intent to HappyBusService so the
 * running service can apply the new value. The "used" flag is stored once per app version, while
 * the encrypt-and-zip switch lives only in memory.
 */
package com.pelneren.happybus.system;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import com.pelneren.happybus.MyApplication;
import com.pelneren.happybus.service.HappyBusService;
import com.pelneren.util.ApplicationHelper;

public class Settings {
	/**
	 * Every getter and setter here reads and writes this one file, so renaming it would lose all
	 * values already stored.
	 */
	public static final String SETTING_PREFERENCE = "difi_settings";

	static final String AUTO_SHARE = "auto_share";

	
	public static String PACKAGE_NAME_FOR_SYSTEM_ID = "com.pelneren.happybus";
	
	/**
	 * 服务端版本号
	 */
	static final String SERVER_VERSION = "server_version";
	public static final String CLIENT_DOWNLOAD_URL = "client_url";
	final String TAG = "Settings";
	/**
	 * Volatile so that the double-checked lock in getInstans hands other threads a fully
	 * constructed instance.
	 */
	private static volatile Settings instans = null;
	Context mContext;
	final String BG_DOWNLOAD_SWITCH = "bg_download_switch";

	
	/**
	 * 检测网络类型
	 * 
	 * @return: -1 - 没有网络连接, 0: mobile, 1: wifi
	 */
	public int checkNetWorkType() {
		// Wi-Fi is tested after mobile and overwrites its result, so Wi-Fi wins when both are up:
		// mobile CONNECTED with Wi-Fi CONNECTING gives 1, and mobile CONNECTED alone gives 0.
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(
				ConnectivityManager.TYPE_MOBILE);
		// The mobile info can be null where that network type is unsupported; a null state matches
		// neither branch, so the result stays -1 unless Wi-Fi is up.
		State mobileState = mobileInfo == null ? null : mobileInfo.getState();
		State wifiState = connectivityManager.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI).getState();
		int netType = -1;
		if ((mobileState == State.CONNECTED)
				|| (mobileState == State.CONNECTING)) {
			netType = 0;
		}
		if ((wifiState == State.CONNECTED) || (wifiState == State.CONNECTING)) {
			netType = 1;
		}
		return netType;
	}

	public static Settings getInstans() {
		// The outer check skips locking once the instance exists; the inner check stops two
		// threads that both saw null from each building one.
		if (null == instans) {
			synchronized (Settings.class) {
				if (null == instans) {
					// Built from MyApplication.getInstans() rather than from a caller's context,
					// so the shared instance holds no caller's context.
					instans = new Settings(MyApplication.getInstans());
				}
			}
		}
		return instans;
	}

	private Settings(Context context) {
		mContext = context;
	}

	public void init() {
	}

	/**
	 * 设置是否后台下载
	 * 
	 * @param enable
	 */
	public void setBgDownloadSwitch(boolean enable) {
		SharedPreferences sp = mContext.getSharedPreferences(
				SETTING_PREFERENCE, Context.MODE_PRIVATE);
		// commit() writes synchronously, and its success flag is not checked.
		sp.edit().putBoolean(BG_DOWNLOAD_SWITCH, enable).commit();
	}

	/**
	 * 获取是否后台下载
	 * 
	 * @return
	 */
	public boolean getBgDownloadSwitch() {
		SharedPreferences sp = mContext.getSharedPreferences(
				SETTING_PREFERENCE, Context.MODE_PRIVATE);
		// Defaults to true, so background download is on until the user turns it off.
		return sp.getBoolean(BG_DOWNLOAD_SWITCH, true);
	}

	/**
	 * 截屏
	 */
	final static String CREATE_SCREEN_SHOT = "screen_shot";

	/**
	 * 设置是否开启截屏
	 * 
	 * @param snapshot
	 */
	public void setCreateScreenShot(boolean snapshot) {
		SharedPreferences sp = mContext.getSharedPreferences(
				SETTING_PREFERENCE, Context.MODE_PRIVATE);
		sp.edit().putBoolean(CREATE_SCREEN_SHOT, snapshot).commit();
	}

	/**
	 * 是否开启截屏
	 * 
	 * @return
	 */
	public boolean isCreateScreenShot() {
		SharedPreferences sp = mContext.getSharedPreferences(
				SETTING_PREFERENCE, Context.MODE_PRIVATE);
		// Defaults to false, so screenshots are off until enabled.
		return sp.getBoolean(CREATE_SCREEN_SHOT, false);
	}

	public boolean isUsed(Context context) {

		// The key is "isUsed" followed by the version string, so each new version reads false
		// until setIsUsed runs for it; for example, version "1.2" uses the key "isUsed1.2".
		String versionCode = ApplicationHelper.getVersion(context,
				context.getPackageName());
		SharedPreferences sp = context.getSharedPreferences(SETTING_PREFERENCE,
				Context.MODE_PRIVATE);
		return sp.getBoolean("isUsed" + versionCode, false);
	}

	public void setIsUsed(Context context) {
		String versionCode = ApplicationHelper.getVersion(context,
				context.getPackageName());
		SharedPreferences sp = context.getSharedPreferences(SETTING_PREFERENCE,
				Context.MODE_PRIVATE);
		sp.edit().putBoolean("isUsed" + versionCode, true).commit();
	}

	// 任务加密开关
	private boolean isSencryptAndZip = false;

	/**
	 * Held only in this field, so it is false again whenever the process restarts and the instance
	 * is rebuilt.
	 */
	public boolean isSencryptAndZip() {
		return isSencryptAndZip;
	}

	public void setSencryptAndZip(boolean isSencryptAndZip) {
		this.isSencryptAndZip = isSencryptAndZip;
	}

	/**
	 * The preference is written first and the service is told afterwards, so the service sees the
	 * new value whether it reads the extra or the stored setting.
	 */
	public void setShowDeskTool(boolean toggle) {
		//设置状态
		SharedPreferences sp = mContext.getSharedPreferences(
				SETTING_PREFERENCE, Context.MODE_PRIVATE);
		sp.edit().putBoolean("show_desk_tool", toggle).commit();

		//通知服务更改状态
		Intent intent = new Intent(mContext, HappyBusService.class);
		// Command 3 is sent together with the same toggle under "isShowNetNotification";
		// startService delivers it to the running service or starts the service.
		intent.putExtra("cmd", 3);
		intent.putExtra("isShowNetNotification", toggle);
		mContext.startService(intent);
	}

	public boolean isShowDeskTool() {
		SharedPreferences sp = mContext.getSharedPreferences(
				SETTING_PREFERENCE, Context.MODE_PRIVATE);
		// Defaults to true when the key has never been stored.
		return sp.getBoolean("show_desk_tool", true);
	}

	public void setShowTaskTip(boolean toggle) {
	}

	public boolean isShowTaskTip() {
		SharedPreferences sp = mContext.getSharedPreferences(
				SETTING_PREFERENCE, Context.MODE_PRIVATE);
		// Defaults to true when the key has never been stored.
		return sp.getBoolean("show_task_tip", true);
	}

	protected HappyBusService happyBusService;
}
