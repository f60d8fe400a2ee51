/*
 * Stand-in for the Baidu map SDK (v2) search class MKPoiResult, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * The places of one search, nearest first.
 */
package com.baidu.mapapi.search;

import java.util.ArrayList;

public class MKPoiResult {
	private final ArrayList<MKPoiInfo> mPois;

	MKPoiResult(ArrayList<MKPoiInfo> pois) {
		mPois = pois;
	}

	public ArrayList<MKPoiInfo> getAllPoi() {
		return mPois;
	}
}
