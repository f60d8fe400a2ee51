/*
 * Stand-in for the Baidu location SDK class BDLocation, which can't be had: the SDK is not served
 * by any registry and its current versions no longer carry this API.
 * One fix, in the coordinates the client asked for.
 */
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;

	BDLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
