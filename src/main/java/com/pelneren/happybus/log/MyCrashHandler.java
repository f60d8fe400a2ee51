/*
 * Installs itself as the process-wide uncaught-exception handler as soon as the class is
 * initialised, because the instance is created eagerly and its constructor calls init. When a
 * thread dies, it collects app version and device details, adds the stack trace and its cause
 * chain, and writes them to a timestamped text file under the client root's crash folder. It then
 * passes the exception to the handler that was installed before it. mDeviceInfos lives for the
 * whole process, so each collection overwrites the same keys.
 */
package com.pelneren.happybus.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.pelneren.happybus.MyApplication;
import com.pelneren.happybus.system.ClientManager;
import com.pelneren.trace.Logger;
import com.pelneren.util.PhoneHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MyCrashHandler implements Thread.UncaughtExceptionHandler {

	public static final String TAG = "MyCrashHandler";
	// 系统默认的UncaughtException处理类
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	// MyCrashHandler实例
	private static MyCrashHandler sInstance = new MyCrashHandler();
	// 程序的Context对象
	private Context mContext = null;
	// 用来存储设备信息
	private Map<String, String> mDeviceInfos = new HashMap<String, String>();

	// 用于格式化日期,作为日志文件名的一部分
	private DateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

	/**
	 * 保证只有一个CrashHandler实例
	 */
	private MyCrashHandler() {
		// MyApplication.getInstans() must already return the context when this class is first
		// used, because init stores it here.
		init();
	}

	/**
	 * 获取CrashHandler实例 ,单例模式
	 */
	public static MyCrashHandler getInstance() {
		return sInstance;
	}

	/**
	 * 初始化
	 */
	private void init() {
		mContext = MyApplication.getInstans();
		// The previous handler is saved before this one replaces it, so uncaughtException can
		// still pass the exception on to it.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * 当UncaughtException发生时会转入该函数来处理
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Logger.logI(TAG, "log_crash", " catch a exception");
		handleException(ex);
		// Runs after the file is written, so the previously installed handler still gets every
		// exception.
		mDefaultHandler.uncaughtException(thread, ex);
	}

	/**
	 * 自定义错误处理,收集错误信息并保存到文件.
	 * 
	 * @param ex
	 * @return true:如果处理了该异常信息;否则返回false.
	 */
	private boolean handleException(Throwable ex) {
		if (ex == null) {
			Logger.logE(TAG, "log_crash",
					" handleException exception == null return");
			return false;
		}
		// 收集设备参数信息
		collectDeviceInfo(mContext);
		// 保存日志文件
		saveCrashInfo2File(ex);
		return true;
	}

	/**
	 * 保存错误信息到文件中
	 * 
	 * @param ex
	 * @return 返回文件名称,出错时返回null
	 */
	private String saveCrashInfo2File(Throwable ex) {

		// Device entries come first, in HashMap iteration order, which is not fixed.
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> entry : mDeviceInfos.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			sb.append(key + "=" + value + "\n");
		}

		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		// Prints each cause in the getCause chain in turn until it reaches null.
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		String result = writer.toString();
		sb.append(result);

		String fileDir = null;
		String fileName = null;
		try {
			System.currentTimeMillis();

			// The name follows the pattern yyyy-MM-dd-HH-mm-ss.txt, so two crashes in the same
			// second share a name.
			String time = mFormatter.format(new Date());
			fileName = time + ".txt";
			// Nothing is written unless external storage reports MEDIA_MOUNTED.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				fileDir = ClientManager.getInstance().getRootDir()
						+ "/crash/";
				File dir = new File(fileDir);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(fileDir + fileName);
				// The finally block closes the stream even if write throws.
				try {
					fos.write(sb.toString().getBytes());
				} finally {
					fos.close();
				}
				Logger.logI(TAG, "log_crash", "save crash to={}", fileDir
						+ fileName);
			}

		} catch (Exception e) {
			Logger.logE(TAG, "log_crash", " saveCrashInfo2File error" + e);
			e.printStackTrace();
			fileName = null;
		}

		return fileName;
	}

	/**
	 * 收集设备参数信息
	 * 
	 * @param ctx
	 */
	public void collectDeviceInfo(Context ctx) {
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = pi.versionName == null ? "null"
						: pi.versionName;
				String versionCode = pi.versionCode + "";
				mDeviceInfos.put("versionName", versionName);
				mDeviceInfos.put("versionCode", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.logE(TAG, "log_crash",
					" get client package error in connectDeviceInfo");
		}

		mDeviceInfos.put("OSversion", PhoneHelper.getOSVersion());
		mDeviceInfos.put("TotalMemory", PhoneHelper.getTotalMemory() + "");
		// Reads memory through mContext, not the ctx argument.
		mDeviceInfos.put("AvailableMemory", PhoneHelper.getAvailableMemory(mContext) + "");
		mDeviceInfos.put("Model", PhoneHelper.getModel());
		mDeviceInfos.put("BRAND", Build.BRAND);
	}
}
