/*
 * Stand-in for the Baidu location SDK class LocationClientOption, which can't be had: the SDK is
 * not served by any registry and its current versions no longer carry this API.
 * Only the coordinate type and the scan span change what the stand-in client does.
 */
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Battery_Saving
	}

	boolean openGps;
	LocationMode locationMode;
	String coorType;
	String addrType;
	/** Milliseconds between fixes while started; under 1000 means a single fix, as in the SDK. */
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setLocationMode(LocationMode mode) {
		this.locationMode = mode;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
