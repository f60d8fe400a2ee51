/*
 * Stand-in for the Baidu map SDK (v2) class GroundOverlay, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * The app never adds a ground (image laid on the map), so there is never one to remove.
 */
package com.baidu.mapapi.map;

public class GroundOverlay extends Overlay {

	public GroundOverlay(MapView mapView) {
	}

	/** Returns whether the ground was on this overlay; none ever is. */
	public boolean removeGround(Ground ground) {
		return false;
	}
}
