/*
 * Application subclass that, on creation, stores itself in a static field, sets the logging and
 * analytics debug flags from BuildConfig.DEBUG, calls Settings.setSencryptAndZip(true) and starts
 * the Baidu map manager. The map manager's permission callback writes its result into m_bKeyRight
 * on that stored instance, so getInstans must not be reached before onCreate has run.
 */
package com.pelneren.happybus;

import android.content.Context;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.pelneren.base.BaseApplication;
import com.pelneren.happybus.log.MyCrashHandler;
import com.pelneren.happybus.system.Settings;
import com.pelneren.trace.Logger;
import com.pelneren.util.MyLogger;
import com.umeng.analytics.MobclickAgent;

public class MyApplication extends BaseApplication {
	static MyApplication instans;

	public static MyApplication getInstans() {
		if (instans == null) {
			throw new NullPointerException("MyApplication is null!");
		} else {
			return instans;
		}
	}

	public BMapManager mBMapManager = null;
	/**
	 * Starts true; only onGetPermissionState changes it.
	 */
	public boolean m_bKeyRight = true;

	public static class MyGeneralListener implements MKGeneralListener {
		@Override
		public void onGetNetworkState(int iError) {
			// Only codes 2 and 3 are logged; any other network state is ignored.
			if (iError == 2) {
				Logger.logI("MyAplication", "", "您的网络出错啦！");
				return;
			}
			if (iError == 3) {
				Logger.logI("MyAplication", "", "输入正确的检索条件！");
				return;
			}
		}

		@Override
		public void onGetPermissionState(int iError) {
			if (iError != 0) {
				Logger.logI("MyAplication", "", "baidu key认证失败  error:" + iError);
				getInstans().m_bKeyRight = false;
			} else {
				getInstans().m_bKeyRight = true;
				Logger.logI("MyAplication", "", "baidu key认证成功");
			}
		}
	}

	public void initEngineManager(Context context) {
		Logger.logI("MyAplication", "", "initEngineManager  开始百度key的认证!");
		// An existing manager is reused, but init still runs again with a fresh listener on every
		// call.
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(context);
		}
		if (!mBMapManager.init(new MyGeneralListener())) {

			Logger.logI("MyAplication", "", "BMapManager  初始化错误!");
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first, so any later step or callback that calls getInstans finds it.
		instans = this;
		MyCrashHandler.getInstance();
		MyLogger.isVisible = BuildConfig.DEBUG;
		Logger.CFG_OUT = BuildConfig.DEBUG;
		MobclickAgent.setDebugMode(BuildConfig.DEBUG);
		Settings.getInstans().setSencryptAndZip(true);

		initEngineManager(this);
	}

}
