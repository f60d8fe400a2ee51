/*
 * Stand-in for the Baidu map SDK (v2) class GeoPoint, which can't be had: the SDK is not served
 * by any registry and its current versions no longer carry this API.
 * A point in integer microdegrees (latitude, longitude).
 */
package com.baidu.platform.comapi.basestruct;

public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
