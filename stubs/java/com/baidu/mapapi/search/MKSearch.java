/*
 * Stand-in for the Baidu map SDK (v2) search class MKSearch, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * poiSearchNearBy answers from the stand-in server's seed data, so both know the same stops: the
 * "stop <id> <lat> <lng> <name>" lines (WGS84) of bus.txt in the directory the system property
 * "stubserver.seed" names (default stubs/server/seed under the working directory). The places
 * are the bus stops (公交站), so a stop matches that keyword or a keyword in its name; the stops
 * within the radius of the point (Baidu coordinates) come back nearest first through
 * onGetPoiResult on the main looper, error 0. With none the answer is error 100 (nothing found)
 * and when the data can't be read error 2 (network), the SDK's codes.
 */
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class MKSearch {
	private static final String BUS_STOP = "公交站";
	private static final int ERROR_NONE = 0;
	private static final int ERROR_NETWORK = 2;
	private static final int ERROR_NOT_FOUND = 100;
	/** The result type; the app doesn't read it. */
	private static final int TYPE_POI_LIST = 0;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile MKSearchListener mListener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		mListener = listener;
		return true;
	}

	/** Releases the listener; a search still under way then answers no one. */
	public void destory() {
		mListener = null;
	}

	/** Returns 0 when the search is sent, -1 without a listener to answer. */
	public int poiSearchNearBy(String key, GeoPoint point, int radius) {
		if (mListener == null) {
			return -1;
		}
		MKPoiResult result = null;
		int error;
		try {
			ArrayList<MKPoiInfo> found = new ArrayList<MKPoiInfo>();
			final Map<MKPoiInfo, Double> distances = new HashMap<MKPoiInfo, Double>();
			String dir = System.getProperty("stubserver.seed", "stubs/server/seed");
			for (String line : Files.readAllLines(Paths.get(dir, "bus.txt"), StandardCharsets.UTF_8)) {
				String[] f = line.trim().split("\\s+");
				if (f.length < 5 || !f[0].equals("stop") || !(key.equals(BUS_STOP) || f[4].contains(key))) {
					continue;
				}
				GeoPoint stop = CoordinateConvert.fromWgs84ToBaidu(new GeoPoint(
						(int) (Double.parseDouble(f[2]) * 1E6), (int) (Double.parseDouble(f[3]) * 1E6)));
				double distance = DistanceUtil.getDistance(point, stop);
				if (distance <= radius) {
					MKPoiInfo info = new MKPoiInfo();
					info.name = f[4];
					found.add(info);
					distances.put(info, distance);
				}
			}
			if (found.isEmpty()) {
				error = ERROR_NOT_FOUND;
			} else {
				Collections.sort(found, new Comparator<MKPoiInfo>() {
					@Override
					public int compare(MKPoiInfo a, MKPoiInfo b) {
						return Double.compare(distances.get(a), distances.get(b));
					}
				});
				result = new MKPoiResult(found);
				error = ERROR_NONE;
			}
		} catch (IOException e) {
			error = ERROR_NETWORK;
		}
		final MKPoiResult answer = result;
		final int answerError = error;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				MKSearchListener listener = mListener;
				if (listener != null) {
					listener.onGetPoiResult(answer, TYPE_POI_LIST, answerError);
				}
			}
		});
		return 0;
	}
}
