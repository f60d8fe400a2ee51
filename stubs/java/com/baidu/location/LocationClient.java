/*
 * Stand-in for the Baidu location SDK class LocationClient, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * The phone's position is the system property "happybus.location" ("lat,lng" in WGS84 degrees,
 * read at every fix; default 30.2741,120.1551, in Hangzhou near the stand-in server's bus stops).
 * A fix goes to the registered listeners on the main looper on requestLocation and then every
 * scan span (if 1000 ms or more) while started, converted to Baidu coordinates when the option
 * asks for "bd09ll". requestLocation returns the SDK's codes: 0 sent, 1 not started, 2 no listener.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
	private static final String LOCATION_PROPERTY = "happybus.location";
	private static final String DEFAULT_LOCATION = "30.2741,120.1551";

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;

	private final Runnable mScan = new Runnable() {
		@Override
		public void run() {
			report();
			scheduleScan();
		}
	};

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public LocationClientOption getLocOption() {
		return mOption;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public boolean isStarted() {
		return mStarted;
	}

	public void start() {
		if (!mStarted) {
			mStarted = true;
			scheduleScan();
		}
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mScan);
	}

	public int requestLocation() {
		if (!mStarted) {
			return 1;
		}
		if (mListeners.isEmpty()) {
			return 2;
		}
		// the fix is taken now and the scan cycle (with the option's current span) restarts from it
		mHandler.removeCallbacks(mScan);
		mHandler.post(mScan);
		return 0;
	}

	private void scheduleScan() {
		mHandler.removeCallbacks(mScan);
		if (mStarted && mOption.scanSpan >= 1000) {
			mHandler.postDelayed(mScan, mOption.scanSpan);
		}
	}

	private void report() {
		String[] latLng = System.getProperty(LOCATION_PROPERTY, DEFAULT_LOCATION).split(",");
		double lat = Double.parseDouble(latLng[0].trim());
		double lng = Double.parseDouble(latLng[1].trim());
		if ("bd09ll".equals(mOption.coorType)) {
			GeoPoint bd = CoordinateConvert.fromWgs84ToBaidu(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)));
			lat = bd.getLatitudeE6() / 1E6;
			lng = bd.getLongitudeE6() / 1E6;
		}
		BDLocation location = new BDLocation(lat, lng);
		for (BDLocationListener listener : mListeners) {
			listener.onReceiveLocation(location);
		}
	}
}
