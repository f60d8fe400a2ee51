/*
 * Stand-in for the Baidu map SDK (v2) class OverlayItem, which can't be had: the SDK is not served
 * by any registry and its current versions no longer carry this API.
 * A marked point; without its own marker it is drawn with its overlay's default marker.
 */
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class OverlayItem {
	final GeoPoint point;
	final String title;
	final String snippet;
	Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}
}
