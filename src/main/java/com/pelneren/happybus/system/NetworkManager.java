/*
 * Tracks the device's Wi-Fi state as one shared StateMachine value and drives the Difi connect and
 * auth flow from it. System broadcasts and the app's own "difi_connect" broadcast reach
 * NetworkStatusReceiver. Scan results reach the scan receiver. Both update flags such as
 * isDifiConnected and isGettingDifiIP and call setCurrentStateMachine. Each accepted state change
 * is posted as MSG_BUSINESS_NOTIFY_NET to a handler on a dedicated HandlerThread, which forwards
 * it to the registered Handlers as message 100 and refreshes the service notification. That thread
 * also runs auth requests, traffic sampling, scans and the internet-state query. AcountManager
 * callbacks resume an auth that was waiting for user info.
 */
package com.pelneren.happybus.system;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.pelneren.happybus.MyApplication;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.AcountInfo;
import com.pelneren.happybus.data.Consts;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.happybus.data.RequestBean.RequestBean;
import com.pelneren.happybus.data.RequestBean.RequestGetInternetSateBean;
import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;
import com.pelneren.happybus.data.ResponseBean.ResponseGetInternetStateBean;
import com.pelneren.happybus.service.HappyBusService;
import com.pelneren.happybus.service.ScreenObserver;
import com.pelneren.happybus.task.TaskGenerator;
import com.pelneren.happybus.util.MyPreference;
import com.pelneren.happybus.util.UtilHelper;
import com.pelneren.happybus.util.WifiTools;
import com.pelneren.happybus.view.MyToast;
import com.pelneren.task.TaskManager;
import com.pelneren.trace.Logger;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Process-wide singleton built by getInstance. The constructor runs init, which creates
 * mNetBusinessHandler, so every method that posts a message depends on init having run.
 */
public class NetworkManager {

	private static final String comp = "NetworkManager";

	final private String mod = "log_system_network";

	/**
	 * Volatile so the double-checked locking in getInstance never hands another thread a reference
	 * before the constructor (and init) has finished writing fields.
	 */
	private static volatile NetworkManager instance = null;

	private ScreenObserver mScreenObserver;

	/**
	 * The first call builds the instance with the application context and runs init under the
	 * class lock. Later calls return the cached instance without locking.
	 */
	public static NetworkManager getInstance() {
		if (instance == null) {
			synchronized (NetworkManager.class) {
				if (instance == null) {
					Logger.logI(comp, "log_lifecycle_time",
							"new NetworkManager");
					instance = new NetworkManager(MyApplication.getInstans());
				}
			}

		}
		return instance;
	}

	/**
	 * Listens to AcountManager. what 10 is a user-info result, where arg1 0 means success. what 12
	 * is only logged.
	 */
	private Observer mAccountObserver = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			ObserverData observerData = (ObserverData) data;
			Logger.logI(comp, "log_difi_network",
					"mAccountObserver -> acountmanager call back",
					observerData.arg1);
			switch (observerData.what) {
			case 10:
				Logger.logI(comp, "log_difi_network",
						"mAccountObserver ->get user info back return={}(0 is sucess)",
						observerData.arg1);
				// isAuthing is set by preAuth when account info was still null. A success here
				// resumes that auth through normalAuth, and a failure ends it.
				if (isAuthing) {
					if (observerData.arg1 == 0) {
						Logger.logI(comp, "log_auth_time",
								"mAccountObserver->triggered by  get user info callback and curent is authing");
						normalAuth();
					} else {
						isAuthing = false;
						// Failure is reported only while the state is still AUTHING. If another
						// event has moved the state on, it is just logged.
						if (mCurrentState == StateMachine.AUTHING) {
							setAuthFailedByUserInfo();
						} else {
							Logger.logE(comp, "log_auth_time",
									"mAccountObserver->error in get user info back .current state is not auting");
						}
					}
				} else if (ClientManager.getInstance().getEntryActivity() != null) {
					if (isConnectedDifi()
							&& mCurrentState != StateMachine.AUTHED
							&& observerData.arg1 == 0) {
						Logger.logI(comp, "log_auth_time",
								"mAccountObserver ->triggered from get user info back and is connected difi",
								"");
						normalAuth();
					} else if (observerData.arg1 == 1 && isConnectedDifi()) {
						setAuthFailedByUserInfo();
					}
				} else {
					Logger.logI(comp, "log_auth_time",
							"mAccountObserver ->is background,don't set difi status return.");
				}
				break;
			case 12:
				Logger.logI(comp, "log_auth_time", "account logout");
				break;
			default:
				break;
			}
		}

		// A user who never logged in (LOGIN_NONE) gets unRegister. Any other login state gets
		// getuserinfo_error.
		private void setAuthFailedByUserInfo() {
			if (AcountManager.getInstance().getLoginState() == AcountManager.Login_State.LOGIN_NONE) {
				setCurrentStateMachine(StateMachine.AUTH_FAILED,
						StateMachine.StateErrorCode.unRegister);
			} else {
				setCurrentStateMachine(StateMachine.AUTH_FAILED,
						StateMachine.StateErrorCode.getuserinfo_error);
			}
		}
	};

	/**
	 * Keyed by handler.hashCode(), so registering the same Handler twice keeps a single entry, and
	 * two handlers with equal hash codes replace each other.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Handler> mNetObserves = new HashMap<Integer, Handler>();

	/**
	 * 注册网络变化通知
	 * 
	 * @param handler
	 *            用于接收网络变化的消息
	 * @return 当前网络状态
	 */
	public StateMachine registerNetwork(Handler handler) {
		// The map is locked because notifyNet iterates it on the business thread while callers may
		// register from other threads.
		synchronized (mNetObserves) {
			mNetObserves.put(handler.hashCode(), handler);
		}
		// Returns the state at registration time, so the caller can render immediately instead of
		// waiting for the next change.
		return mCurrentState;
	}

	/**
	 * 不再接收网络变化的通知
	 * 
	 * @param handler
	 *            注册时用的handler
	 */

	public void unregisterNetwork(Handler handler) {
		synchronized (mNetObserves) {
			mNetObserves.remove(handler.hashCode());
		}
	}

	/**
	 * 网络变化时通知所有关注网络变化的handler
	 * 
	 * @param mCurrentState
	 *            - 当前网络状态
	 */
	private void notifyNet(StateMachine mCurrentState) {
		Logger.logI(comp, "log_difi_network",
				"notifyNet network status={}", mCurrentState);
		// Runs on the business thread. Each handler gets what 100 with the StateMachine constant
		// as obj.
		synchronized (mNetObserves) {
			for (Map.Entry<Integer, Handler> entry : mNetObserves.entrySet()) {
				Handler handler = entry.getValue();
				Message msgMessage = handler.obtainMessage();
				msgMessage.what = 100;
				msgMessage.obj = mCurrentState;
				// Drops any still-queued older state message first, so a slow handler sees only
				// the newest state rather than a backlog.
				handler.removeMessages(100);
				handler.sendMessage(msgMessage);

			}
		}
		// The notification is refreshed on every state change, even when no handler is registered.
		showNotification();
	}

	public static final String NOFITY_ID = "nofityId";
	public static final int nofityIdOfIntert = 0;
	public static final int nofityIdOfTask = 1;
	
	
	/**
	 * Drops a change to the state already held, so repeated broadcasts for the same condition do
	 * not notify twice. A new state always starts with a null errorCode.
	 */
	public void setCurrentStateMachine(StateMachine mCurrentState) {

		Logger.logI(comp, "log_difi_network",
				" set state_machine ={}", mCurrentState);

		synchronized (mStateLock) {
			if (this.mCurrentState == mCurrentState) {
				Logger.logE(comp, "log_difi_network",
						"the same as last state_machine,don't need reset.");
			} else {
				this.mCurrentState = mCurrentState;
				// errorCode is a field on the enum constant, not on this manager, so it is shared
				// by every holder of that constant. Clearing it here also clears it for them.
				this.mCurrentState.errorCode = null;
				// The fan-out is posted instead of run inline, so broadcast callbacks return
				// quickly and observers receive states in the order they were set under
				// mStateLock.
				Message msg = mNetBusinessHandler.obtainMessage();
				msg.what = MSG_BUSINESS_NOTIFY_NET;
				msg.obj = this.mCurrentState;
				mNetBusinessHandler.sendMessage(msg);
			}
		}
	}

	private void init() {

		// The order matters. mWifiMgr and mWifiTools must exist before the receivers or the screen
		// listener use them, and the thread must be started before getLooper.
		mWifiMgr = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		mWifiTools = new WifiTools(mWifiMgr);
		
		registerBroadcast();

		// getLooper blocks until the started thread has prepared its looper, so the handler is
		// bound to the business thread from the start.
		mNetBusinessThread.start();
		mNetBusinessHandler = new Handler(mNetBusinessThread.getLooper(),
				mBusinessCallBack);
		
		// Screen on resumes flow sampling when on Difi, or starts scanning otherwise. Screen off
		// stops scanning and cancels the pending flow sample. Both act only while Wi-Fi is
		// enabled.
		mScreenObserver = new ScreenObserver(mContext);
		mScreenObserver.requestScreenStateUpdate(new ScreenObserver.ScreenStateListener() {
			
			@Override
			public void onScreenOn() {
				
				Logger.logI(comp, mod, "onScreenOn");
				if (mWifiMgr.isWifiEnabled()) {

					if (isConnectedDifi()) {
						mNetBusinessHandler
						.sendEmptyMessage(MSG_BUSINESS_GET_FLOW);
					} else {
						Logger.logV(comp, "log_net_connect",
								"registerScanBroadcast triggered from onScreeOn");
						registerScanBroadcast();
					}

					
				}
				
			}
			
			@Override
			public void onScreenOff() {
				
				Logger.logI(comp, mod, "onScreenOff");
				if (mWifiMgr.isWifiEnabled()) {
					

					Logger.logV(comp, "log_net_connect",
							"unregisterScanBroadcast triggered from onScreeOff");
					unregisterScanBroadcast();
					if (isConnectedDifi()) {
						mNetBusinessHandler
								.removeMessages(MSG_BUSINESS_GET_FLOW);
					}
					
				}			
			}
		});

		// The initial state is chosen only once. With Wi-Fi on it becomes UNFIND_DIFI and then
		// SEARCHING_DIFI through scanDifi. With Wi-Fi off it becomes WIFI_OFF.
		if (mCurrentState == null) {
			if (mWifiMgr.isWifiEnabled()) {
				mCurrentState = StateMachine.UNFIND_DIFI;
				scanDifi();
			} else {
				mCurrentState = StateMachine.WIFI_OFF;
			}

			Logger.logV(comp, mod, "init->set mCurrentState ={}",
					mCurrentState);
		}

		AcountManager.getInstance().addObserver(mAccountObserver);
		
		

		registerXGpush();

	}

	/**
	 * Registered only while searching. Each scan-results broadcast re-evaluates Difi presence
	 * through scanResult.
	 */
	private BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null
					&& action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				scanResult();
			}
		}
	};

	/**
	 * The flag is set before the asynchronous registration completes, so repeated
	 * MSG_BUSINESS_CHECK calls do not register twice meanwhile. onFail clears it, so a later check
	 * retries.
	 */
	public void registerXGpush() {
		if (!xgRegisterSucess) {
			xgRegisterSucess = true;
			XGPushConfig.enableDebug(mContext,false);   //关闭 debug 模式
			XGPushManager.registerPush(mContext, xgiOperateCallback);

		}

	}

	/**
	 * Tracks whether mWifiScanReceiver is currently registered. unregisterScanBroadcast consults
	 * it, because Android throws IllegalArgumentException when unregistering a receiver that is
	 * not registered.
	 */
	boolean isRegisterScanBroadcast = false;

	private void unregisterScanBroadcast() {
		Logger.logV(comp, "log_difi_network",
				"unregisterScanBroadcast->");
		if (mWifiScanReceiver != null && isRegisterScanBroadcast) {
			isRegisterScanBroadcast = false;
			
			mContext.unregisterReceiver(mWifiScanReceiver);
		}
	}

	/**
	 * Registers the scan receiver, then starts a scan, so fresh results arrive through
	 * mWifiScanReceiver.
	 */
	private void registerScanBroadcast() {
		Logger.logV(comp, "log_difi_network",
				"registerScanBroadcast->");
		
		isRegisterScanBroadcast = true;
		
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		mContext.registerReceiver(mWifiScanReceiver, iFilter);
		mWifiMgr.startScan();
	}

	/**
	 * Nothing happens when Wi-Fi is disabled. Otherwise the cached scan list decides between
	 * onFindDifi and onDisappear.
	 */
	private void scanResult() {
		if (mWifiMgr.isWifiEnabled()) {
			if (checkDifiSignal()) {
				onFindDifi();
			} else {
				onDisappear();
			}
		}
	}

	/**
	 * 判断difi信号是否存在
	 * 
	 * @return true - 存在Difi信号
	 */
	public boolean checkDifiSignal() {
		// Returns on the first Difi SSID in the cached scan list and stores it in FIND_DIFI_SSID
		// for connectDifi. It returns false with Wi-Fi off or an empty list and leaves
		// FIND_DIFI_SSID unchanged.
		if (mWifiMgr.isWifiEnabled()) {
			List<ScanResult> allScanResult = mWifiMgr.getScanResults();
			if (allScanResult != null && allScanResult.size() > 0) {
				for (ScanResult scanResult : allScanResult) {
					if (DifiManager.isDifi(scanResult.SSID)) {
						FIND_DIFI_SSID = scanResult.SSID;
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * isDifiConnected is set when a Difi connection reaches CONNECTED and blocks re-running that
	 * branch. isAuthing means preAuth is waiting for user info. isHaveDifiSignal records the last
	 * scan verdict.
	 */
	boolean isDifiConnected;
	boolean isAuthing;
	boolean isHaveDifiSignal;

	/**
	 * While DIFI_CONNECTING nothing is done. When not on Difi, it auto-connects only in the
	 * foreground and when the supplicant is not busy with another network. For example, in the
	 * background with supplicant DISCONNECTED and state SEARCHING_DIFI, no connect happens and the
	 * state becomes FIND_DIFI.
	 */
	private void onFindDifi() {
		isHaveDifiSignal = true;
		Logger.logV(comp, "log_difi_network",
				"find difi,mCurrentState={},difiSupplicantState={}",
				mCurrentState, difiSupplicantState);
		boolean isForground = ClientManager.getInstance().isForeground();
		if (mCurrentState == StateMachine.DIFI_CONNECTING) {
			Logger.logE(
					comp,
					mod,
					"onFindSSID mCurrentState={},isForground={}",
					mCurrentState, isForground);
		} else {

			if (!isConnectedDifi()) {
				boolean autoConnect = false;
				// These supplicant states mean the radio is associated with, or handshaking with,
				// some network, so an auto-connect would interrupt it.
				switch (difiSupplicantState) {
				case ASSOCIATED:
				case COMPLETED:
				case FOUR_WAY_HANDSHAKE:
				case GROUP_HANDSHAKE:
					Logger.logV(
							comp,
							"log_net_connect",
							" current is connecting or connected other");
					break;

				default:
					autoConnect = true;
					break;
				}
				if (autoConnect) {
					if (isForground) {
						connectDifi();

						Logger.logV(comp, "log_net_connect",
								" auto connected difi");
						return;
					}
				}
			} else {
				Logger.logV(comp, "log_net_connect",
						" wifi connected,don't auto connect");
				if (mCurrentState == StateMachine.UNFIND_DIFI) {
					// 已连上difi但状态仍为未发现，直接触发认证
					mNetBusinessHandler.sendEmptyMessage(MSG_BUSINESS_AUTH);
					// The empty message carries no type, so the business handler treats it as a
					// normal auth through preAuth. Returning here skips the FIND_DIFI promotion
					// below.
					return;
				}
			}
			// Only the searching-like states are promoted to FIND_DIFI. States such as
			// DIFI_CONNECTED or AUTHED are left unchanged.
			switch (mCurrentState) {
			case SEARCHING_DIFI:
			case UNFIND_DIFI:
			case WIFI_OPENING:
				setCurrentStateMachine(StateMachine.FIND_DIFI);
				break;

			default:
				break;
			}

		}

	}

	/**
	 * Losing the signal drops any Difi-related state to UNFIND_DIFI. WIFI_OFF, WIFI_OPENING and
	 * UNFIND_DIFI stay as they are.
	 */
	private void onDisappear() {
		Logger.logV(comp, "log_net_connect",
				" difi onDisappear");
		isHaveDifiSignal = false;
		switch (mCurrentState) {
		case SEARCHING_DIFI:
		case FIND_DIFI:
		case DIFI_CONNECTING:
		case DIFI_CONNECTED:
		case AUTHING:
		case AUTHED:
		case AUTH_FAILED:
			setCurrentStateMachine(StateMachine.UNFIND_DIFI);
			break;

		default:
			break;
		}
	}

	public WifiManager mWifiMgr = null;
	public WifiTools mWifiTools = null;

	private void startAuth(String type) {
		// Serialises calls into DifiManager.startConnect. type is "normal" or "temporary".
		synchronized (this) {
			Logger.logI(comp, "log_auth_time", "startAuth type={}, start time={}",type,UtilHelper.longToTimeStr(System.currentTimeMillis(), "HH:mm:ss"));
			DifiManager.getInstans().startConnect(type);
		}

	}

	/**
	 * Runs on the business thread. When no wait is pending, it moves to AUTHING unless already
	 * AUTHED or AUTHING. When a resumed wait is pending (isAuthing true), that check is skipped,
	 * so the resumed auth proceeds although the state is already AUTHING.
	 */
	private void preAuth() {
		if (!isAuthing) {
			synchronized (mCurrentState) {
				if (mCurrentState == StateMachine.AUTHED
						|| mCurrentState == StateMachine.AUTHING) {
					Logger.logE(
							comp,
							"log_auth_time",
							" preAuth-> don't need reauth,current state={}",
							mCurrentState);
					return;
				}
				Logger.logI(comp, "log_auth_time", " preAuth-> begint time={}",UtilHelper.longToTimeStr(System.currentTimeMillis(), "HH:mm:ss"));
				setCurrentStateMachine(StateMachine.AUTHING);
			}
		}
		AcountManager.Login_State loginState = AcountManager.getInstance().getLoginState();
		// A user who never logged in fails immediately with unRegister. No account request is
		// started from here.
		if (loginState == AcountManager.Login_State.LOGIN_NONE) {
			setCurrentStateMachine(StateMachine.AUTH_FAILED,
					StateMachine.StateErrorCode.unRegister);

			Logger.logE(comp, "log_auth_time",
					" auth failed error:unRegister."
							);
			return;
		}
		AcountInfo acountInfo = AcountManager.getInstance().getAcountInfo();
		// With account info present, the wait ends and residualTime decides: for example, 120
		// starts a normal auth, while 0 or less fails with auth_failed_notime.
		if (acountInfo != null) {
			isAuthing = false;
			if (acountInfo.residualTime > 0) {
				startAuth("normal");
			} else {
				Logger.logI(comp, "log_auth_time",
						"preAuth->no internet time residualtime={}",
						acountInfo.residualTime);
				setCurrentStateMachine(StateMachine.AUTH_FAILED,
						StateMachine.StateErrorCode.auth_failed_notime);

			}

		} else {
			// With no account info yet, isAuthing stays set. mAccountObserver's what 10 callback
			// later calls normalAuth, which comes back here.
			isAuthing = true;
			Logger.logI(comp, "log_auth_time",
					"preAuth-> to getting user info begin...");
		}

	}

	/**
	 * A request is dropped whenever any auth message is still queued, whatever its type. For
	 * example, tempAuth while a queued normal auth waits is dropped, and the normal auth runs.
	 */
	private void sendAuthMessage(String type) {
		if (mNetBusinessHandler.hasMessages(MSG_BUSINESS_AUTH)) {
			Logger.logE(
					comp,
					"log_auth_time",
					"sendAuthMessage->don't need send auth message");
		} else {
			Message msg = mNetBusinessHandler.obtainMessage();
			msg.what = MSG_BUSINESS_AUTH;
			msg.obj = type;
			Logger.logI(comp, "log_auth_time",
					" sendAuthMessage-> type={}", type);
			mNetBusinessHandler.sendMessage(msg);
		}

	}

	/**
	 * Returns "UNKNOWN" unless getNetworkType reports Wi-Fi. In that case it returns the raw
	 * WifiInfo SSID, in whatever form the platform returns it.
	 */
	public String getSSid() {
		String retString = "UNKNOWN";
		int netType = getNetworkType();
		switch (netType) {
		case 1: {
			WifiInfo wifiInfo = mWifiMgr.getConnectionInfo();
			if (wifiInfo != null) {
				retString = wifiInfo.getSSID();
			}
		}
			break;
		}
		return retString;
	}

	/**
	 * 获取当前网络状态
	 * 
	 * @return 0 - 手机网络 1-wifi -1 - 无网络
	 */
	public int getNetworkType() {
		ConnectivityManager connectMgr = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		int m_NetworkType = -1;
		NetworkInfo mobileInfo = connectMgr.getNetworkInfo(
				ConnectivityManager.TYPE_MOBILE);
		NetworkInfo.State mMobile = mobileInfo != null ? mobileInfo.getState() : null;
		NetworkInfo wifiInfo = connectMgr.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State mWifi = wifiInfo != null ? wifiInfo.getState() : null;
		if (null != mMobile) {
			if (mMobile == NetworkInfo.State.CONNECTED || mMobile == NetworkInfo.State.CONNECTING) {
				m_NetworkType = 0;
			}
		}
		if (null != mWifi) {
			if (mWifi == NetworkInfo.State.CONNECTED || mWifi == NetworkInfo.State.CONNECTING) {
				m_NetworkType = 1;
			}
		}
		return m_NetworkType;
	}

	/**
	 * Connects to the last SSID found by checkDifiSignal as an open network. On failure the state
	 * is reset to searching. The second SEARCHING_DIFI set inside scanDifi is dropped as a
	 * duplicate.
	 */
	public boolean connectDifi() {
		boolean isSucess = mWifiTools.Connect(FIND_DIFI_SSID, null,
				WifiTools.WifiCipherType.WIFICIPHER_NOPASS);
		if (!isSucess) {
			Logger.logE(comp, "log_net_connect",
					"error:conect return false");

			setCurrentStateMachine(StateMachine.SEARCHING_DIFI);
			scanDifi();
		} else {
			Logger.logI(comp, "log_net_connect",
					"connect difi and start monitor isSucess");
			// The cached supplicant state is reset first, so a stale ASSOCIATED from an earlier
			// network cannot satisfy the check that runs 6000 ms later.
			difiSupplicantState = SupplicantState.DISCONNECTED;
			setCurrentStateMachine(StateMachine.DIFI_CONNECTING);
			mNetBusinessHandler.sendEmptyMessageDelayed(MSG_BUSINESS_CHECK_CONNECT_DIFI,6000);

		}
		return isSucess;
	}

	/**
	 * Requires both a Difi SSID and a fully connected TYPE_WIFI network. isDifiNetwork also
	 * accepts a connecting Wi-Fi through getNetworkType.
	 */
	public boolean isConnectedDifi() {
		boolean retValue = false;
		WifiInfo info = mWifiMgr.getConnectionInfo();
		String ssid = info != null ? info.getSSID() : null;
		if (DifiManager.isDifi(ssid)) {

			ConnectivityManager cm = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfc = cm
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (networkInfc != null && networkInfc.isConnected())
				retValue = true;

		}

		return retValue;
	}

	public boolean isDifiNetwork() {
		if (getNetworkType() == 1) {
			WifiInfo connectionInfo = mWifiMgr.getConnectionInfo();
			if (connectionInfo != null
					&& DifiManager.isDifi(connectionInfo.getSSID())) {
				return true;
			}
		}
		return false;
	}

	public boolean openWifiSwitch() {
		return mWifiTools.OpenWifi();
	}

	/**
	 * True only for an active, connected network whose type name is "MOBILE" while a default proxy
	 * host is set.
	 */
	public boolean isWapNetwork() {
		ConnectivityManager _connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = _connectivityManager.getActiveNetworkInfo();
		return (activeInfo != null
				&& activeInfo.isConnected()
				&& activeInfo.getTypeName().equalsIgnoreCase("MOBILE") && Proxy
					.getDefaultHost() != null);
	}

	public boolean isWifiConnected() {
		boolean retValue = false;
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo networkInfc = cm
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (networkInfc != null && networkInfc.isConnected())
				retValue = true;
		}
		return retValue;
	}

	/**
	 * True if either the mobile or the Wi-Fi network is connected. A missing NetworkInfo counts as
	 * not connected.
	 */
	public boolean isLinked() {
		ConnectivityManager m_ConnectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = m_ConnectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = m_ConnectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isMobile = false;
		boolean isWifi = false;
		if (info != null) {
			isMobile = info.isConnected();
		}
		if (wifi != null) {

			isWifi = wifi.isConnected();
		}
		boolean isNet = true;
		if (!isMobile && !isWifi) {
			Logger.logE(comp, "log_system_network",
					"isLinked-> network unconnect");
			isNet = false;
		}

		return isNet;

	}

	/**
	 * Calls ConnectivityManager.setMobileDataEnabled through reflection. A missing method or a
	 * failing call is printed and swallowed, and the caller is not told whether data was enabled.
	 */
	public void openPhoneNetwork() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		Class<?> classMgr;
		try {
			classMgr = connectivityManager.getClass();
			Class<?>[] argsClass = new Class[1];
			argsClass[0] = boolean.class;
			// 得到setMobileDataEnabled的方法
			Method method = classMgr.getMethod("setMobileDataEnabled",
					argsClass);
			method.invoke(connectivityManager, true);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocking HTTP GET to ClientManager's reachable URL, so it must run off the main thread. The
	 * connect and read timeouts are 10 s each. Any 2xx code counts: for example, 204 / 100 == 2
	 * gives true, and 302 gives false.
	 */
	public boolean isReachable() {
		boolean reachable = false;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(ClientManager.getInstance().getReachableUrl());
			urlConnection = (HttpURLConnection) url.openConnection();
			if (urlConnection == null)
				return false;

			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();

			int responseCode = urlConnection.getResponseCode();
			if (responseCode / 100 == 2) {
				reachable = true;
				Logger.logD(comp, "log_system_network", "isReachable = true");
			} else {
				Logger.logD(comp, "log_system_network", "isReachable = false code="
						+ responseCode);
				reachable = false;
			}
			urlConnection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			reachable = false;

			Logger.logD(comp, "log_system_network", "isReachable = false");
		}
		return reachable;
	}

	/**
	 * Unlike the one-argument overload, this never skips an unchanged state. The same state with a
	 * new errorCode is still posted, and the code is stored on the shared enum constant.
	 */
	public void setCurrentStateMachine(StateMachine mCurrentState,
			StateMachine.StateErrorCode errorCode) {

		Logger.logI(comp, "log_difi_network",
				" set state machine ={} errorCode={}", mCurrentState, errorCode);
		synchronized (mStateLock) {
			this.mCurrentState = mCurrentState;
			this.mCurrentState.errorCode = errorCode;
			Message msg = mNetBusinessHandler.obtainMessage();
			msg.what = MSG_BUSINESS_NOTIFY_NET;
			msg.obj = this.mCurrentState;
			mNetBusinessHandler.sendMessage(msg);
		}
	}

	/**
	 * Uses the cached scan results without starting a scan. It matches SSIDs that contain
	 * Consts.SSID_DIFI, while checkDifiSignal uses DifiManager.isDifi. Ends in FIND_DIFI,
	 * UNFIND_DIFI or WIFI_OFF.
	 */
	public void setDifiSignal() {

		Logger.logI(comp, "log_net_connect",
				" setDifiSignal->begin");

		if (mWifiMgr.isWifiEnabled()) {
			List<ScanResult> allScanResult = mWifiMgr.getScanResults();
			if (allScanResult != null && allScanResult.size() > 0) {
				for (ScanResult scanResult : allScanResult) {
					if (scanResult.SSID.contains(Consts.SSID_DIFI)) {
						setCurrentStateMachine(StateMachine.FIND_DIFI);
						return;
					}
				}
			}
			setCurrentStateMachine(StateMachine.UNFIND_DIFI);
		} else
			setCurrentStateMachine(StateMachine.WIFI_OFF);
	}

	/**
	 * The scan itself runs on the business thread. Its results come back through mWifiScanReceiver
	 * only while that receiver is registered.
	 */
	public void scanDifi() {
		mNetBusinessHandler.sendEmptyMessage(MSG_BUSINESS_CHECK_HAVE_DIFI);
		setCurrentStateMachine(StateMachine.SEARCHING_DIFI);
	}

	public StateMachine getCurrentStateMachine() {
		return mCurrentState;
	}

	/**
	 * what codes handled by mBusinessCallBack. The literal 322 in that callback is the id given to
	 * TaskGenerator in checkInternetOnDifi, so the task's response arrives on the same handler.
	 */
	public static final int MSG_BUSINESS_AUTH = 1;
	public static final int MSG_BUSINESS_CHECK = 2;

	public static final int MSG_BUSINESS_NOTIFY_NET = 3;
	protected static final int MSG_BUSINESS_CHECK_CONNECT_DIFI = 4;
	protected static final int MSG_BUSINESS_CHECK_HAVE_DIFI = 5;
	protected static final int MSG_BUSINESS_GET_FLOW = 6;
	protected static final int MSG_BUSINESS_CHECK_INTERNET_ONDIFI = 7;
	private HandlerThread mNetBusinessThread = new HandlerThread(
			"net_business_thread");
	public Handler mNetBusinessHandler = null;
	/**
	 * Guards assigning mCurrentState together with posting it, so the queued notifications follow
	 * the order of assignments.
	 */
	private final Object mStateLock = new Object();
	/**
	 * Null until init chooses the first state. It is then replaced only through the
	 * setCurrentStateMachine overloads.
	 */
	StateMachine mCurrentState;

	/**
	 * Receives the cumulative byte count computed by getFlow after each sample.
	 */
	public interface OnFlowChangeListener {
		void onFlowChange(long flow);
	}

	Context mContext = null;

	/**
	 * Registered in registerBroadcast for five actions. Each action is dispatched to one handler
	 * method, except supplicant changes, which are cached inline.
	 */
	class NetworkStatusReceiver extends BroadcastReceiver {



		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			Logger.logV(comp, "log_net_connect",
					"action={}", strAction);

			if (strAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				onReceiverWifiState(intent);
			} else if (strAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {// 网络状态改变
				onReceiveNetworkState(intent);
			} else if (strAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				networkChanged(intent);
			} else if (strAction.equals("difi_connect")) {
				onReceiveDifiConnected(intent);
			} else if (strAction
					.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
				// The cached supplicant state is read by onFindDifi, by the DISCONNECTED branch of
				// networkChanged and by the delayed connect check.
				SupplicantState difiSupplicantState = (SupplicantState) intent
						.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				NetworkManager.this.difiSupplicantState = difiSupplicantState;

				Logger.logV(comp, "log_net_connect",

						"supplicant state={}", difiSupplicantState);
			}
		}

		/**
		 * Only TYPE_WIFI events change the state. Other network types only trigger the account and
		 * push check and, for mobile in the foreground, a toast.
		 */
		private void networkChanged(Intent intent) {
			NetworkInfo netWorkInfo = (NetworkInfo) intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			NetworkInfo.DetailedState dState = netWorkInfo.getDetailedState();
			int netWorkType = netWorkInfo.getType();
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (netWorkType == ConnectivityManager.TYPE_WIFI) {

				Logger.logI(comp, "log_net_connect",
						"networkChanged state ={} type={}(0 is phone 1 is wifi)",
						dState, netWorkType);
				switch (dState) {
				case CONNECTING:
					break;
				case CONNECTED: {
					WifiInfo info = mWifiMgr.getConnectionInfo();
					String ssid = info.getSSID();
					Logger.logI(comp, "log_net_connect",
							"networkChanged type == wifi ssid={}", ssid);
					if (activeNetworkInfo == null) {
						Logger.logE(comp, "log_net_connect",
								" no active network");
						return;
					}

					// Every Wi-Fi connection retries login and push registration on the business
					// thread, whether or not it is Difi.
					mNetBusinessHandler.sendEmptyMessage(MSG_BUSINESS_CHECK);

					if (DifiManager.isDifi(ssid)) {
						// CONNECTIVITY_ACTION can repeat for one connection. The flag makes the
						// Difi setup below run once, until a disconnect, failure or CONNECTING
						// clears it.
						if (isDifiConnected) {
							Logger.logE(
									comp,
									"log_net_connect",
									"current is connected difi,don't set connected difi.mCurrentstate={}",
									mCurrentState);
							return;
						}
						isDifiConnected = true;
						setCurrentStateMachine(StateMachine.DIFI_CONNECTED);

						if (ClientManager.getInstance().getEntryActivity() != null) {
							Logger.logI(comp, "log_auth_time",
									"triggered by connected difi");
							normalAuth();
						} else {
							Logger.logI(comp, "log_auth_time",
									"client is forground ,not triggered auth");
						}

						// Sets the flow baseline: the stored total is restored and lastFlow is set
						// to the current counters. For example, stored 5000 and counters at
						// 1,000,000, then 1,200,000 a minute later, gives usedFlow 205,000.
						usedFlow = MyPreference.get4GFlow(mContext);
						lastFlow = TrafficStats.getTotalRxBytes()
								+ TrafficStats.getTotalTxBytes();
						Logger.logV(comp, "getFlow",
								"networkChanged->curFlow={},lastFlow={}",
								usedFlow, lastFlow);
						mNetBusinessHandler
								.sendEmptyMessage(MSG_BUSINESS_GET_FLOW);
						// Without an entry activity no auth was sent. Instead, the server is asked
						// whether this device is already online, and AUTHED may follow from that
						// answer.
						if (ClientManager.getInstance().getEntryActivity() == null) {
							mNetBusinessHandler
									.sendEmptyMessage(MSG_BUSINESS_CHECK_INTERNET_ONDIFI);
						}

						Logger.logV(
								comp,
								"log_net_connect",
								"unregisterScanBroadcast triggered from connected difi");
						unregisterScanBroadcast();
					} else {

						DifiManager.getInstans().closeConnect();
						Logger.logI(comp, "log_net_connect",
								"networkChanged->isDifi = false isDifiConnected={},isGettingDifiIp={}",isDifiConnected,isGettingDifiIP);
						// The state is re-evaluated only when leaving a Difi session. A plain
						// change between other networks just closes the Difi session and rescans.
						if (isDifiConnected || isGettingDifiIP) {
							isDifiConnected = false;
							isGettingDifiIP = false;

							setDifiSignal();
						}
						mWifiMgr.startScan();
					}
				}
					break;
				case SUSPENDED:
					break;
				case DISCONNECTED:
					Logger.logI(comp, "log_net_connect",
							"DISCONNECTED isDifiConnected={},isGettingDifiIp={}",isDifiConnected,isGettingDifiIP);
					mNetBusinessHandler
							.removeMessages(MSG_BUSINESS_GET_FLOW);
					Logger.logI(
							comp,
							"log_net_connect",
							"registerScanBroadcast triggered from disconnected from wifi");
					registerScanBroadcast();

					// Still associated or completed means the drop is treated as transient. The
					// Difi session is kept and the flags are not touched.
					if (difiSupplicantState == SupplicantState.ASSOCIATED
							|| difiSupplicantState == SupplicantState.COMPLETED) {
						Logger.logE(comp, "log_system_log",
								"DISCONNECTED is ignore difiSupplicantState={}",difiSupplicantState);
						return;
					}

					DifiManager.getInstans().closeConnect();
					if (isDifiConnected || isGettingDifiIP) {
						isDifiConnected = false;

						setDifiSignal();
					}
					break;
				case DISCONNECTING:
					break;
				case CAPTIVE_PORTAL_CHECK:
					break;
				case FAILED:
					setDifiSignal();
					break;
				default:
					break;
				}
			} else {
				// No active network means there is nothing to check. A mobile network that becomes
				// active in the foreground shows the bg_net_tips toast.
				if (activeNetworkInfo == null) {
					Logger.logE(comp, mod, " no active network");
					return;
				}
				mNetBusinessHandler.sendEmptyMessage(MSG_BUSINESS_CHECK);
				int activeNetworkType = activeNetworkInfo.getType();

				if (activeNetworkType == ConnectivityManager.TYPE_MOBILE) {
					boolean isForground = ClientManager.getInstance()
							.isForeground();
					if (isForground) {
						Resources res = mContext.getResources();
						String message = res.getString(R.string.bg_net_tips);
						MyToast.getToast(mContext, message).show();
					}

				}
			}
		}

		/**
		 * Handles NETWORK_STATE_CHANGED_ACTION. FAILED and DISCONNECTED leave an in-progress or
		 * completed Difi session through setDifiSignal.
		 */
		private void onReceiveNetworkState(Intent intent) {
			NetworkInfo networkInfo = (NetworkInfo) intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();
			Logger.logI(comp, "log_net_connect",
					"onReceiveNetworkState->detailedState:" + detailedState);
			switch (detailedState) {
			case FAILED: {
				if (isGettingDifiIP || isDifiConnected) {
					isGettingDifiIP = false;
					setDifiSignal();
				}

			}
				break;
			case DISCONNECTED:
				DifiManager.getInstans().closeConnect();

				Logger.logI(comp, "log_net_connect",
						"onReceiveNetworkState DISCONNECTED isDifiConnected={},isGettingDifiIp={}",isDifiConnected,isGettingDifiIP);
				if (isDifiConnected || isGettingDifiIP) {
					isDifiConnected = false;
					isGettingDifiIP = false;
					setDifiSignal();
				}
				break;
			case OBTAINING_IPADDR:
			case CONNECTING: {
				// Cleared so the CONNECTED branch of networkChanged runs again for this new
				// connection attempt.
				isDifiConnected = false;
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					WifiInfo info = mWifiMgr.getConnectionInfo();
					String ssid = info.getSSID();
					Logger.logI(comp, "log_net_connect",
							"detailedState={},ssid={}", detailedState, ssid);

					// A Difi SSID marks the IP phase as Difi and shows DIFI_CONNECTING. Any other
					// SSID re-evaluates the scan results instead.
					if (DifiManager.isDifi(ssid)) {

						isGettingDifiIP = true;
						setCurrentStateMachine(StateMachine.DIFI_CONNECTING);
					} else {

						isGettingDifiIP = false;
						setDifiSignal();

					}

				}

			}

				break;
			default:
				break;
			}
		}

		/**
		 * DISABLED gives WIFI_OFF and stops flow sampling. ENABLING gives WIFI_OPENING. ENABLED
		 * starts searching only after WIFI_OPENING, but always registers the scan receiver.
		 */
		private void onReceiverWifiState(Intent intent) {
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
			switch (wifiState) {
			case WifiManager.WIFI_STATE_DISABLED:{
				Logger.logI(comp, "log_net_connect", "wifi closed");
				isDifiConnected = false;
				isGettingDifiIP = false;
				
				setCurrentStateMachine(StateMachine.WIFI_OFF);
				
				
				mNetBusinessHandler
				.removeMessages(MSG_BUSINESS_GET_FLOW);
			}
				break;
			case WifiManager.WIFI_STATE_ENABLING:
				Logger.logI(comp, "log_net_connect", "wifi opening");
				setCurrentStateMachine(StateMachine.WIFI_OPENING);
				break;
			case WifiManager.WIFI_STATE_ENABLED:
				Logger.logI(comp, "log_net_connect", "wifi opened");
				if (mCurrentState == StateMachine.WIFI_OPENING) {
					// scanDifi sets SEARCHING_DIFI again, and the one-argument setter drops that
					// duplicate.
					setCurrentStateMachine(StateMachine.SEARCHING_DIFI);
					scanDifi();
				} else {
					Logger.logE(comp, "log_net_connect",
							"wifi opened, but last state is not opening");
				}
				
				Logger.logI(
						comp,
						"log_net_connect",
						"registerScanBroadcast triggered from wifi opened");
				registerScanBroadcast();
				break;
			default:
				break;
			}
		}

		/**
		 * Handles the auth result from DifiManager. Results of temporary auths, and results
		 * arriving when the state is not AUTHING, are ignored, so a late reply cannot override a
		 * newer state.
		 */
		private void onReceiveDifiConnected(Intent intent) {
			String type = intent.getStringExtra("requtest_type");
			if (type.equals("temporary") || mCurrentState != StateMachine.AUTHING) {
				Logger.logE(
						comp,
						"log_auth_time",
						"don't set netState after auth come back, because current state={},type={}",
						mCurrentState, type);
				return;
			}
			isAuthing = false;
			int netState = -1;
			netState = intent.getIntExtra("difi_intenet_result", -1);
			// Maps difi_intenet_result: 1 gives AUTHED, 2 gives auth_failed_using, 3 gives
			// auth_failed_notime, and 4 or 5 give auth_failed_server_error. Any other value only
			// logs, so the state stays AUTHING with isAuthing already cleared.
			switch (netState) {
			case 1:
				setCurrentStateMachine(StateMachine.AUTHED);
				break;
			case 2:
				setCurrentStateMachine(StateMachine.AUTH_FAILED,
						StateMachine.StateErrorCode.auth_failed_using);
				break;
			case 3: {
				Logger.logE(comp, "log_auth_time",
						"error:the result of auth(timeless) should not come back from this."
								);
				setCurrentStateMachine(StateMachine.AUTH_FAILED,
						StateMachine.StateErrorCode.auth_failed_notime);
			}
				break;
			case 4:
			case 5:
				setCurrentStateMachine(StateMachine.AUTH_FAILED,
						StateMachine.StateErrorCode.auth_failed_server_error);
				break;
			default: {
				Logger.logE(comp, "log_auth_time",
						" difi auth return other Error code");
			}
				break;
			}
			Logger.logI(comp, "log_auth_time",
					"auth result={},errorCode={}", mCurrentState,
					mCurrentState.errorCode);
		}
	}

	/**
	 * Queues a RequestGetInternetSateBean task through TaskManager. The reply is delivered to
	 * mNetBusinessHandler as what 322 and handled by processGetIntertFromDifi.
	 */
	private void checkInternetOnDifi() {
		Logger.logI(comp, "log_auth_time",
				"trigger from background connected difi time={}",
				UtilHelper.longToTimeStr(System.currentTimeMillis(), "HH:mm:ss"));
		Logger.logI(comp, "log_auth_time",
				"getInternetState start time={}",
				UtilHelper.longToTimeStr(System.currentTimeMillis(), "HH:mm:ss"));
		RequestBean getStateBean = new RequestGetInternetSateBean();
		List<RequestBean> listBeans = new ArrayList<RequestBean>();
		listBeans.add(getStateBean);
		TaskGenerator getStateTaskg = new TaskGenerator(mNetBusinessHandler,
				listBeans, 322);
		TaskManager.getInstance().addTask(getStateTaskg);
	}

	private void registerBroadcast() {
		// Kept in a field so unInit can unregister the same receiver instance.
		mBroadcastReceiver = new NetworkStatusReceiver();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		iFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		iFilter.addAction("difi_connect");
		iFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		// The auth result comes from this app alone; other apps may not send it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mBroadcastReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mBroadcastReceiver, iFilter);
		}
	}

	NetworkStatusReceiver mBroadcastReceiver = null;
	boolean isGettingDifiIP = false;

	/**
	 * Runs every business message on the net_business_thread, in posting order. Returning false
	 * lets the Handler's own handleMessage run afterwards.
	 */
	private Handler.Callback mBusinessCallBack = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_BUSINESS_AUTH: {
				String type = null;
				if (msg.obj != null) {
					type = (String) msg.obj;
				}
				// A null obj, as from sendEmptyMessage, counts as a normal auth. Only "temporary"
				// bypasses preAuth's login and residual-time checks.
				if (type != null && type.equals("temporary")) {
					startAuth("temporary");
				} else {
					preAuth();
				}
			}
				break;
			case MSG_BUSINESS_CHECK: {

				// Foreground here means an entry activity exists. Only LOGIN_NO triggers a login,
				// while LOGIN_NONE, which preAuth reports as unRegister, does not.
				boolean isForground = ClientManager.getInstance()
						.getEntryActivity() != null;
				if (AcountManager.getInstance().getLoginState() == AcountManager.Login_State.LOGIN_NO
						&& isForground) {
					Logger.logV(comp, "log_push",
							"is forground,trigerred login from check");
					AcountManager.getInstance().login();
				}

				if (!xgRegisterSucess) {
					registerXGpush();
				}
			}
				break;
			case MSG_BUSINESS_NOTIFY_NET:
				StateMachine status = (StateMachine) msg.obj;
				notifyNet(status);
				break;

			// Self-rescheduling: each sample on Difi queues the next one 60 s later. The chain
			// stops once isConnectedDifi is false or the message is removed.
			case MSG_BUSINESS_GET_FLOW:

				if (isConnectedDifi()) {
					getFlow();
					mNetBusinessHandler.sendEmptyMessageDelayed(
							MSG_BUSINESS_GET_FLOW, (long) 60 * 1000);
				} else {
					Logger.logE(comp, "getFlow",
							"handleMessage-> is not connectedDifi");
				}
				break;
			case 322:
				processGetIntertFromDifi(msg);
				break;
			case MSG_BUSINESS_CHECK_HAVE_DIFI:{
				mWifiMgr.startScan();
			}
				break;
				
			// Runs 6000 ms after connectDifi. If the supplicant is associated or completed the
			// connect is in progress and nothing changes. Otherwise setDifiSignal re-evaluates the
			// cached scan results.
			case MSG_BUSINESS_CHECK_CONNECT_DIFI:{
				Logger.logI(comp, "test", "check difiSupplicantState= {}",difiSupplicantState);
				switch (difiSupplicantState) {
				case ASSOCIATED:
				case COMPLETED:
					return false;

				default:
					break;
				}
				setDifiSignal();
			}
			break;
			case MSG_BUSINESS_CHECK_INTERNET_ONDIFI:
				checkInternetOnDifi();
				break;
			default:
				break;
			}
			return false;
		}

	};

	/**
	 * Reads "status" and "data" from the message bundle. Only status 0 with a first item whose
	 * mState is 0 and whose mTime differs from 300 sets AUTHED. Every other outcome leaves the
	 * state unchanged.
	 */
	private void processGetIntertFromDifi(Message msg) {
		Bundle bundle = msg.getData();
		final ResponseBaseBean responseData = bundle.getParcelable("data");
		int status = bundle.getInt("status");
		Logger.logI(comp, "log_auth_time", "getInternetState end time={}",
				UtilHelper.longToTimeStr(System.currentTimeMillis(), "HH:mm:ss"));
		Logger.logI(comp, "log_auth_time",
				"getInternetState end status={}(0 is sucess),responseData={}",
				status, responseData == null ? "null" : "not null");
		if (status == 0) {
			boolean isError = false;
			final int TIMEOUT = 300;
			if (responseData == null || responseData.mListData.size() <= 0) {

				isError = true;
			} else {

				ResponseGetInternetStateBean resultString = (ResponseGetInternetStateBean) responseData.mListData
						.get(0);
				String state = resultString.mState + "";
				if (state.equals("0") && resultString.mTime != TIMEOUT) {
					Logger.logI(comp, "log_auth_time",
							"process_WHAT_GET_INTERNET_STATE->internet connected,don't need reauth"
									);
					setCurrentStateMachine(StateMachine.AUTHED);

				}
			}
			if (isError) {
				Logger.logE(comp, "log_http",
						"processGetIntertFromDifi->  responseData error");

			}

		}
	}

	/**
	 * The service is bound lazily. Until onServiceConnected stores it, calls bind again, and the
	 * connection callback shows the state that is current at that moment.
	 */
	private void showNotification() {
		Logger.logI(comp, "log_difi_notification",
				"showNotification->triggered by netnotify");
		if (happyBusService == null) {
			// 服务未绑定时先绑定，连接成功后再显示通知
			mContext.bindService(new Intent(mContext, HappyBusService.class),
					serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			happyBusService.showNotifacation(mCurrentState);
		}
	}

	/**
	 * The PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, so intents for the same
	 * activity share one PendingIntent, and the latest entry_flag replaces earlier extras.
	 */
	private void showNotifacation(String title, String content,
			Class<?> openActivity, int nofityId, int entry_flag) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(title);
		builder.setContentText(content);
		Intent intent = new Intent(mContext, openActivity);
		intent.putExtra("entry_flag", entry_flag);
		PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(pIntent);
		builder.setAutoCancel(true);
		NotificationManager manager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(nofityId, builder.build());
	}

	/**
	 * lastFlow is the counter value at the previous sample. usedFlow is the running total
	 * persisted through MyPreference.
	 */
	private long lastFlow;
	private long usedFlow;

	/**
	 * TrafficStats totals cover every interface on the device, so the delta counts all traffic
	 * since the last sample. Each sample is saved immediately and pushed to the listener.
	 */
	private void getFlow() {
		long curFlow = TrafficStats.getTotalRxBytes()
				+ TrafficStats.getTotalTxBytes();
		usedFlow += curFlow - lastFlow;

		Logger.logI(comp, "getFlow",
				"getFlow-> lastFlow={},curFlow = {},useFlow={}", lastFlow,
				curFlow, usedFlow);
		lastFlow = curFlow;
		MyPreference.set4GFlow(mContext, usedFlow);
		if (mOnFlowChangeListener != null) {
			mOnFlowChangeListener.onFlowChange(usedFlow);
		} else {
			Logger.logV(comp, "getFlow->", "mOnFlowChangeListener == null");
		}
	}

	/**
	 * Completes registerXGpush: success keeps the flag set, and failure clears it, so the next
	 * MSG_BUSINESS_CHECK registers again.
	 */
	XGIOperateCallback xgiOperateCallback = new XGIOperateCallback() {
		@Override
		public void onSuccess(Object data, int flag) {
			xgRegisterSucess = true;
			Logger.logI(comp, "log_push",
					"register xgpush sucess token={}",
					XGPushConfig.getToken(mContext));

		}

		@Override
		public void onFail(Object data, int errCode, String msg) {
			Logger.logI(comp, "log_push", "register faild");
			xgRegisterSucess = false;
		}
	};

	boolean xgRegisterSucess = false;

	/**
	 * Stores the bound service and shows the notification at once with the current state. A
	 * disconnect clears it, so showNotification binds again next time.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.logI(comp, "log_difi_notification",
					"serviceConnection->onServiceDisconnected");
			happyBusService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.logI(comp, "log_difi_notification",
					"serviceConnection->onServiceConnected->mCurrentState={}",
					mCurrentState);
			HappyBusService.LocalBinder binder = (HappyBusService.LocalBinder) service;
			NetworkManager.this.happyBusService = binder.getService();
			happyBusService.showNotifacation(mCurrentState);
		}
	};

	/**
	 * Starts as DISCONNECTED, so before the first supplicant broadcast onFindDifi allows
	 * auto-connect and the delayed connect check re-evaluates the scan results.
	 */
	SupplicantState difiSupplicantState = SupplicantState.DISCONNECTED;
	HappyBusService happyBusService = null;
	/**
	 * Last Difi SSID found by checkDifiSignal. It is empty until a scan has matched.
	 */
	public String FIND_DIFI_SSID = "";
	OnFlowChangeListener mOnFlowChangeListener = null;

	private NetworkManager(Context context) {
		this.mContext = context;
		init();
	}

	/**
	 * Both entry points only queue a message. The auth itself runs later on the business thread,
	 * and it is dropped if another auth is already queued.
	 */
	public void normalAuth() {
		sendAuthMessage("normal");

	}

	public void tempAuth() {
		sendAuthMessage("temporary");
	}

	public void setOnFlowChangeListener(OnFlowChangeListener listener) {
		mOnFlowChangeListener = listener;
	}

	/**
	 * Detaches the account observer and the status receiver registered in init. The singleton
	 * stays in place, so getInstance keeps returning this instance afterwards.
	 */
	public void unInit() {

		Logger.logI(comp, "unInit", "");
		AcountManager.getInstance().deleteObserver(mAccountObserver);
		mContext.unregisterReceiver(mBroadcastReceiver);
		mBroadcastReceiver = null;
	}
}
