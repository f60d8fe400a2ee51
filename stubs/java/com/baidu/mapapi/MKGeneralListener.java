/*
 * Stand-in for the Baidu map SDK (v2) interface MKGeneralListener, which can't be had: the SDK is
 * not served by any registry and its current versions no longer carry this API.
 */
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	/** 0 when the key is accepted, an error code otherwise. */
	void onGetPermissionState(int iError);
}
