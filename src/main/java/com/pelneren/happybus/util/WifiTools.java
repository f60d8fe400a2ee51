/*
 * Wraps a WifiManager to switch Wi-Fi on, save and join a network by SSID, password and cipher
 * type, disconnect, and read the signal level and MAC address. Connect builds a configuration
 * through CreateWifiInfo, which first deletes any saved network with the same SSID; it then adds
 * the configuration and looks the SSID up again in the saved list to find the id to enable. Saved
 * SSIDs are compared in their double-quoted form throughout.
 */
package com.pelneren.happybus.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.pelneren.trace.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

public class WifiTools {

	WifiManager mWifiMnager;
	ScheduledExecutorService signalPool = Executors.newScheduledThreadPool(1);
	Future<?> signalFutre;
	int lastLevel;
	/**
	 * calculateSignalLevel with 4 levels returns 0 to 3, which getConnectWifiLevel passes on.
	 */
	public final int MAX_WIFI_LEVEL = 4;
	String monitorSSID = "";
	OnWifiLisentner monitorListener;

	public static enum WifiCipherType {
		/**
		 * WIFICIPHER_INVALID or a null type makes CreateWifiInfo return null, so Connect returns
		 * false.
		 */
		WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS, WIFICIPHER_INVALID
	}

	public static interface OnWifiLisentner {
		public void onFindSSID(String SSID, boolean newSSID);

		public void onRssiChanged(int rssi);

		public void onDisappear();
	}

	public WifiTools(WifiManager mWifiMnager) {
		super();

		this.mWifiMnager = mWifiMnager;
	}

	public boolean OpenWifi() {
		if (!mWifiMnager.isWifiEnabled()) {
			// Returns the result of the enable request, or true without a call when Wi-Fi is
			// already on.
			return mWifiMnager.setWifiEnabled(true);
		}
		return true;
	}

	public boolean Connect(String SSID, String Password, WifiCipherType Type) {
		WifiConfiguration wifiConfig = this.CreateWifiInfo(SSID, Password, Type);
		if (wifiConfig != null) {
			mWifiMnager.addNetwork(wifiConfig);
			// The id assigned by addNetwork is recovered by finding the quoted SSID in this list;
			// a null list yields false.
			List<WifiConfiguration> list = mWifiMnager.getConfiguredNetworks();
			if (list == null) {
				Logger.logE("WifiTools", "Connect", "CreateWifiInfo list== null", "");
				return false;
			}
			for (WifiConfiguration i : list) {
				if (i.SSID != null && i.SSID.equals("\"" + SSID + "\"")) {
					// Passing true asks the system to disable other networks so that it tries this
					// one.
					return mWifiMnager.enableNetwork(i.networkId, true);
				}

			}
		} else {
			Logger.logE("WifiTools", "Connect", "CreateWifiInfo wificonfig== null",
					"");
		}
		return false;
	}

	private WifiConfiguration CreateWifiInfo(String SSID, String Password,
			WifiCipherType Type) {
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration expects the SSID wrapped in double quotes, e.g. Home becomes "Home"
		// with the quotes included.
		config.SSID = "\"" + SSID + "\"";
		WifiConfiguration tempConfig = this.IsExsits(SSID);
		if (tempConfig != null) {
			// The old saved entry is removed before the type is checked, so even an INVALID type
			// drops it.
			mWifiMnager.removeNetwork(tempConfig.networkId);
		}

		if (Type == WifiCipherType.WIFICIPHER_NOPASS) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (Type == WifiCipherType.WIFICIPHER_WEP) {
			// A quoted WEP key is taken as an ASCII string and placed in slot 0, which
			// wepTxKeyIndex then selects.
			String passwordStr = "\"" + Password + "\"";
			config.wepKeys[0] = passwordStr;
			config.hiddenSSID = true;
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.WEP40);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.WEP104);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
		} else if (Type == WifiCipherType.WIFICIPHER_WPA) {
			// A quoted pre-shared key is taken as a passphrase; TKIP and CCMP are both allowed as
			// group and pairwise ciphers.
			config.preSharedKey = "\"" + Password + "\"";
			config.hiddenSSID = true;
			config.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.status = WifiConfiguration.Status.ENABLED;

		} else {
			return null;
		}
		return config;

	}

	/**
	 * 检查该WIFI 是否已保存过
	 * 
	 * @param SSID
	 *            WIFI名称
	 * @return 已保存的配置，不存在时为null
	 */
	private WifiConfiguration IsExsits(String SSID) {
		List<WifiConfiguration> existingConfigs = mWifiMnager
				.getConfiguredNetworks();
		if (existingConfigs != null) {
			for (WifiConfiguration existingConfig : existingConfigs) {
				if (existingConfig.SSID != null
						&& existingConfig.SSID.equals("\"" + SSID + "\"")) {
					return existingConfig;
				}
			}
		}
		return null;
	}

	/**
	 * Same lookup as IsExsits, but public.
	 */
	public WifiConfiguration isConfig(String SSID) {
		List<WifiConfiguration> existingConfigs = mWifiMnager
				.getConfiguredNetworks();
		List<WifiConfiguration> wifiConfiguredNetWorks = existingConfigs;
		// WIFI关闭时配置列表为null
		if (wifiConfiguredNetWorks == null) {
			return null;
		}
		Iterator<WifiConfiguration> it = wifiConfiguredNetWorks.iterator();
		while (it.hasNext()) {
			WifiConfiguration cfg = it.next();
			if (cfg.SSID != null && cfg.SSID.equals("\"" + SSID + "\"")) {
				return cfg;
			}
		}
		return null;
	}

	public int getNetWordId() {
		// Returns 0 when no connection info is available; otherwise whatever id the platform
		// reports.
		WifiInfo wifiInfo = mWifiMnager.getConnectionInfo();
		// 得到连接的ID
		return (wifiInfo == null) ? 0 : wifiInfo.getNetworkId();
	}

	public void disConnectionCurrentWifi() {
		int netId = getNetWordId();
		// Disabling the network first keeps the system from rejoining it right after disconnect.
		mWifiMnager.disableNetwork(netId);
		mWifiMnager.disconnect();
	}

	/**
	 * 计算信号强度
	 * 
	 * @return 0~3
	 */
	public int getConnectWifiLevel() {
		WifiInfo info = mWifiMnager.getConnectionInfo();
		if (info != null) {
			// Also returns 0 when no connection info is available.
			return WifiManager.calculateSignalLevel(info.getRssi(),
					MAX_WIFI_LEVEL);
		}
		return 0;
	}

	public static String getMacAddress(Context ctx) {
		WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// Empty string when the manager has no connection info.
		return wifiInfo !=null?wifiInfo.getMacAddress():"";
	}

}
