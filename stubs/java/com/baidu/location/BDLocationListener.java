/*
 * Stand-in for the Baidu location SDK interface BDLocationListener, which can't be had: the SDK
 * is not served by any registry and its current versions no longer carry this API.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation location);
}
