/*
 * Reads device, SIM, network, memory and display facts from Android system services and files, and
 * keeps stable device identifiers. getIMSI and getIMEI put storage in front of TelephonyManager:
 * the IMSI tail, or a random 10-digit serial when no valid IMSI exists, is saved through
 * PropertiesEntryptWrapper in app and external storage, and the IMEI through SharedPrefsWrapper,
 * the secure flag passing to both wrappers. getIMSI also caches its result in a static field,
 * skipping the lookup while it holds 15 digits. The other methods are independent lookups and unit
 * conversions.
 */
package com.pelneren.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.pelneren.wrapper.PropertiesEntryptWrapper;
import com.pelneren.wrapper.SharedPrefsWrapper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class PhoneHelper {
	public static final String PHONE_SIGNAL_STRENGTH = "signal_strength";

	/**
	 * Reads the AIRPLANE_MODE_ON system setting; any exception leaves false.
	 */
	public static boolean isAirPlaneModeOn(Context context) {
		boolean isAirplaneModeOn = false;

		try {
			isAirplaneModeOn = Settings.System.getInt(
					context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		} catch (Exception e) {
		}

		return isAirplaneModeOn;
	}

	// secure: 加密开关
	static void saveIMSISerial(Context ctx, String serial, boolean secure) {
		// Writes the serial under serial_flag to a files-dir copy and, when an external storage
		// path is known, a second copy; each save catches its own exception, so one failing does
		// not stop the other.
		boolean external = false;
		final String FILES_IMSI = "/sys/imsi.i", EXTERNAL_IMSI_FILE_LOG = "/sys/imsi.i";
		String filesDir = ctx.getFilesDir() + "/" + FILES_IMSI;
		String externalDir = android.os.Environment
				.getExternalStorageDirectory().getAbsolutePath();

		if (externalDir != null && externalDir.length() != 0) {
			external = true;
			externalDir += EXTERNAL_IMSI_FILE_LOG;
		}

		final String KEY = "serial_flag";
		PropertiesEntryptWrapper cfg = null;
		try {
			cfg = new PropertiesEntryptWrapper(filesDir, secure);
			cfg.setProperty(KEY, serial);
			cfg.save();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (external) {
			try {
				cfg = new PropertiesEntryptWrapper(externalDir, secure);
				cfg.setProperty(KEY, serial);
				cfg.save();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Prefers the external copy and falls back to the files-dir copy when that gives null or
	 * empty; wrapper exceptions are not caught here and reach the caller.
	 */
	static String readIMSISerial(Context ctx, boolean secure) {
		String serial = null;
		boolean external = false;
		final String FILES_IMSI = "/sys/imsi.i", EXTERNAL_IMSI_FILE_LOG = "/sys/imsi.i";
		String filesDir = ctx.getFilesDir() + FILES_IMSI;
		String externalDir = android.os.Environment
				.getExternalStorageDirectory().getAbsolutePath();

		if (externalDir != null && externalDir.length() != 0) {
			external = true;
			externalDir += EXTERNAL_IMSI_FILE_LOG;
		}

		final String KEY = "serial_flag";
		PropertiesEntryptWrapper cfg = null;

		if (external) {
			cfg = new PropertiesEntryptWrapper(externalDir, secure);
			cfg.load();
			serial = cfg.getProperty(KEY);
		}

		if (serial == null || serial.length() == 0) {
			cfg = new PropertiesEntryptWrapper(filesDir, secure);
			cfg.load();
			serial = cfg.getProperty(KEY);
		}

		return serial;
	}

	private static final String IMEI_KEY = "imei", REG_NUM_OLNY = "^[0-9]*$",
			DEFUALT_OP = "56099", SERIAL_FLAG = "serial_flag",
			SERIAL_IMSI_FILE = "/sys/imsi.i";
	/**
	 * Process-wide cache filled by getIMSI and reused while it holds 15 digits.
	 */
	private static String mIMSI = null;

	/*
	 * Without a valid IMSI, a substitute is built from the 5-digit SIM
	 * operator (460 mapped to 560, DEFUALT_OP if unusable) followed by a
	 * stored 10-digit serial.
	 */
	public static String getIMSI(Context ctx, boolean secure) {
		// Recomputes only when the cache is null, not 15 characters long, or contains a non-digit.
		if (mIMSI == null || mIMSI.length() != 15
				|| !mIMSI.matches(REG_NUM_OLNY)) {
			TelephonyManager manager = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			mIMSI = manager.getSubscriberId();

			// The stored serial is read first so it can be compared with the real IMSI's tail.
			String recordIMSI = readIMSISerial(ctx, secure);
			if (mIMSI != null && mIMSI.length() == 15
					&& mIMSI.matches(REG_NUM_OLNY)) {
				// With a valid IMSI, its last 10 digits are saved only when they differ from the
				// stored serial, e.g. 123450123456789 stores 0123456789.
				if (recordIMSI == null
						|| !recordIMSI.equals(mIMSI.substring(5)))
					saveIMSISerial(ctx, mIMSI.substring(5), secure);
			} else {
				if (recordIMSI == null || recordIMSI.length() != 10
						|| !recordIMSI.matches(REG_NUM_OLNY)) {
					// Math.random with ten decimals, e.g. "0.0123456789", loses its first two
					// characters to give the serial "0123456789".
					recordIMSI = String.format("%.10f", Math.random());
					recordIMSI = recordIMSI.substring(2);
					saveIMSISerial(ctx, recordIMSI, secure);
				}

				String operator = manager.getSimOperator();
				if (operator == null || operator.length() < 5
						|| !operator.matches(REG_NUM_OLNY)) {
					operator = DEFUALT_OP;
				} else {
					// Operator codes longer than five digits are cut to their first five.
					if (operator.length() > 5)
						operator = operator.substring(0, 5);

					if (operator.subSequence(0, 3).equals("460")) {
						operator = "560" + operator.substring(3);
					}
				}

				// Five operator digits plus the ten-digit serial give fifteen digits, so later
				// calls return the cache.
				mIMSI = operator + recordIMSI;
			}
		}

		return mIMSI;
	}

	/**
	 * Stores the IMEI under key imei in the private preferences file game_elsf_imei; readIMEI uses
	 * the same file and key and returns null when nothing is stored.
	 */
	static void saveIMEI(Context ctx, String imei, boolean secure) {
		final String KEY = "imei", ID_FILE = "game_elsf_imei";
		SharedPrefsWrapper prefs = new SharedPrefsWrapper(ctx, ID_FILE,
				Context.MODE_PRIVATE, secure);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY, imei);
		editor.commit();
	}

	static String readIMEI(Context ctx, boolean secure) {
		final String KEY = "imei", ID_FILE = "game_elsf_imei";
		SharedPrefsWrapper prefs = new SharedPrefsWrapper(ctx, ID_FILE,
				Context.MODE_PRIVATE, secure);
		return prefs.getString(KEY, null);
	}

	/**
	 * The stored IMEI wins; the device id is fetched and saved only when none is stored, and null
	 * is returned when neither source has a non-empty value.
	 */
	public static String getIMEI(Context ctx, boolean secure) {
		String imei = readIMEI(ctx, secure);
		if (imei != null) {
			return imei;
		} else {
			TelephonyManager manager = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = manager.getDeviceId();

			if (imei != null && imei.length() != 0) {
				saveIMEI(ctx, imei, secure);
				return imei;
			}
		}

		return null;
	}

	/**
	 * Both one-argument forms pass secure = true.
	 */
	public static String getIMEI(Context context) {
		return getIMEI(context, true);
	}

	public static String getIMSI(Context context) {
		return getIMSI(context, true);
	}

	/**
	 * 设备是否有网络
	 * 
	 * @return
	 */
	public static boolean isNetworkOn(Context context) {
		// If the lookup throws, flag keeps its initial true; otherwise true only for an active,
		// connected network.
		boolean flag = true;
		try {
			ConnectivityManager cwjManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cwjManager.getActiveNetworkInfo();
			flag = ni != null && ni.isConnected();
		} catch (Exception e) {
		}

		return flag;
	}

	/**
	 * Raw subscriber id with no cache or storage; null or empty becomes fifteen zeros.
	 */
	public static String getCollctionIMSI(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = manager.getSubscriberId();
		if (imsi == null || imsi.length() == 0) {
			imsi = "000000000000000";
		}

		return imsi;
	}

	/**
	 * Returns the same value as getCollctionIMSI.
	 */
	public static String getSubmitUid(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = manager.getSubscriberId();
		if (imsi == null || imsi.length() == 0) {
			imsi = "000000000000000";
		}

		return imsi;
	}

	/**
	 * 获取内存总容量（bytes）
	 */
	public static long getTotalMemory() {
		String fileAddress = "/proc/meminfo";
		BufferedReader reader = null;
		String meminfo = null;

		long ret = 0;

		// Only the first line of /proc/meminfo is read; failing to open or read it returns 0.
		try {
			reader = new BufferedReader(new FileReader(fileAddress), 8);
			meminfo = reader.readLine();
		} catch (FileNotFoundException e) {
			return ret;
		} catch (IOException e) {
			return ret;
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		// The number between ':' and the 'k' of "kB" is kilobytes, so "MemTotal:  2048000 kB"
		// gives 2048000 * 1024 bytes.
		int begin = meminfo.indexOf(':') + 1;
		int end = meminfo.indexOf('k');

		meminfo = meminfo.substring(begin, end);

		ret = Long.parseLong(meminfo.trim()) * 1024;

		return ret;
	}

	/**
	 * 获取可用内存容量 (bytes)
	 * 
	 */
	public static long getAvailableMemory(Context context) {
		// Null context gives 0; otherwise ActivityManager's availMem, in bytes.
		long ret = 0;

		if (context == null) {
			ret = 0;
		} else {
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(memInfo);
			ret = memInfo.availMem;
		}

		return ret;
	}

	/**
	 * 获取机型
	 * 
	 * @return
	 */
	public static String getModel() {
		return android.os.Build.MODEL;
	}

	public static boolean sendMessage(String address, String content) {
		boolean ret = false;

		try{
			if(content != null && address != null){
				// 获取系统的SmsManager
				SmsManager manager = SmsManager.getDefault();
	
				// divideMessage splits the text into parts that each fit one SMS, sent in order
				// without sent or delivery callbacks; an exception returns false.
				ArrayList<String> messages = manager.divideMessage(content);
				
				for (String message : messages) {
					manager.sendTextMessage(address, null, message, null, null);	
				}
			}
			ret = true;
		}catch (Exception e) {
			ret = false;
		}
		
		return ret;
	}

	/**
	 * True only when the active network is Wi-Fi; mobile, other types or no active network give
	 * false.
	 */
	public static boolean isWifiAvailable(Context ctx) {
		boolean b = false;
		NetworkInfo net = ((ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (net != null) {
			if (net.getType() == ConnectivityManager.TYPE_WIFI) {
				b = true;
			} else if (net.getType() == ConnectivityManager.TYPE_MOBILE) {
				b = false;
			}
		}
		return b;
	}

	/**
	 * Values returned by getNetWork.
	 */
	public static String WIFI = "WIFI", MOBILE = "MOBILE", OTHER = "OTHER";

	/**
	 * 获取当前网络
	 * 
	 * @param context
	 * @return
	 */
	public static String getNetWork(Context context) {
		// Returns WIFI or MOBILE for the active network type, and OTHER for any other type or no
		// active network.
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = manager.getActiveNetworkInfo();

		if (info != null) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				return WIFI;
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				return MOBILE;
			}
		}

		return OTHER;
	}

	/**
	 * sim卡是否可用
	 * 
	 * @return
	 */
	public static boolean SIMIsAvailable(Context context) {
		// Only SIM_STATE_READY yields true; the listed non-ready states and any unlisted state
		// leave false.
		boolean flag = false;
		TelephonyManager iPhoneManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		switch (iPhoneManager.getSimState()) {
		case TelephonyManager.SIM_STATE_ABSENT:
			flag = false;
			break;
		case TelephonyManager.SIM_STATE_READY:
			flag = true;
			break;
		case TelephonyManager.SIM_STATE_UNKNOWN:
			flag = false;
			break;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			flag = false;
			break;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			flag = false;
			break;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			flag = false;
			break;
		}

		return flag;
	}

	/**
	 * sd是否可用
	 * 
	 * @return
	 */
	public static boolean isSDCardAvailable() {
		// True only for MEDIA_MOUNTED, so a read-only mount counts as unavailable.
		return Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
	}

	/**
	 * sim卡是否可用
	 * 
	 * @param fromActivity
	 * @return
	 */
	public static boolean isSimUseful(Context fromActivity) {
		// Same outcome as SIMIsAvailable: true only for SIM_STATE_READY.
		int SimState = ((TelephonyManager) fromActivity
				.getSystemService(Context.TELEPHONY_SERVICE)).getSimState();
		boolean result = false;
		switch (SimState) {
		case TelephonyManager.SIM_STATE_READY:
			result = true;
			break;
		case TelephonyManager.SIM_STATE_ABSENT:
		case TelephonyManager.SIM_STATE_UNKNOWN:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * 判断当前网络是否可用
	 * 
	 * @param context
	 * @return
	 */
	public static boolean networkIsAvailable(Context context) {
		// Unlike isNetworkOn, exceptions are not caught here.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null ? info.isConnected() : false;
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位转成为 dp
	 */
	public static int px2dip(Context context, float pxValue) {
		// Divides by display density and adds 0.5 before truncating to round to nearest: 100 px at
		// density 1.5 gives 66.67 + 0.5, truncated to 67.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 dp 的单位转成为 px(像素)
	 */
	public static int dip2px(Context context, float dipValue) {
		// 10 dp at density 1.5 gives 15 + 0.5, truncated to 15.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	public static int dip2px(Context context, int dip) {
		return dip2px(context, (float) dip);
	}
	/**
	 * 获得屏幕高度
	 * @param context
	 * @return
	 */
	public static int getHeight(Context context) {
        // Height and width come from the default display, in pixels.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getHeight();
    }

    public static int getWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }
	/**
	 * 获取Android的固件版本
	 */
	public static String getOSVersion() {
		// RELEASE is the user-visible version string, while getSDKCode returns the numeric API
		// level.
		String osVersion = Build.VERSION.RELEASE;
		return osVersion;
	}
	/**
	 * 获取Android的SDK版本
	 */
	public static int getSDKCode() {
		int sdkCode = Build.VERSION.SDK_INT;
		return sdkCode;
	}
}
