/*
 * Stand-in for the Baidu map SDK (v2) class MapController, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * Moves the stand-in MapView's centre and zoom; there is no animation to run.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	/** The zoom levels of the v2 map. */
	private static final int MIN_ZOOM = 3;
	private static final int MAX_ZOOM = 19;

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.center = point;
		mMapView.refresh();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** Returns the zoom level set, clamped to the map's range. */
	public int setZoom(int zoom) {
		mMapView.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		mMapView.refresh();
		return mMapView.zoom;
	}

	public void enableClick(boolean enable) {
		mMapView.clickEnabled = enable;
	}
}
