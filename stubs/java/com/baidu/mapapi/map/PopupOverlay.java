/*
 * Stand-in for the Baidu map SDK (v2) class PopupOverlay, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * Showing the popup puts it on the map's overlays with its bitmaps and point; hiding takes it off.
 */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PopupOverlay extends Overlay {
	private final MapView mMapView;
	Bitmap[] bitmaps;
	GeoPoint point;
	int yOffset;

	public PopupOverlay(MapView mapView, PopupClickListener listener) {
		mMapView = mapView;
	}

	public void showPopup(Bitmap[] bitmaps, GeoPoint point, int yOffset) {
		this.bitmaps = bitmaps;
		this.point = point;
		this.yOffset = yOffset;
		if (!mMapView.getOverlays().contains(this)) {
			mMapView.getOverlays().add(this);
		}
		mMapView.refresh();
	}

	public void hidePop() {
		mMapView.getOverlays().remove(this);
		mMapView.refresh();
	}
}
