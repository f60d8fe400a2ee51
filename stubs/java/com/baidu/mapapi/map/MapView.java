/*
 * Stand-in for the Baidu map SDK (v2) class MapView, which can't be had: the SDK is not served by
 * any registry and its current versions no longer carry this API.
 * A plain View with no map drawn: it keeps the centre, the zoom level and the overlays, saves and
 * restores centre and zoom with the activity, and turns a tap (when clicks are enabled) into the
 * overlays' onTap calls, placing points with the Web Mercator projection at the zoom level
 * (256 px tiles, the centre in the middle of the view; markers anchored at their bottom centre).
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private static final String KEY_LAT = "baidu_map_center_lat";
	private static final String KEY_LNG = "baidu_map_center_lng";
	private static final String KEY_ZOOM = "baidu_map_zoom";

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 12;
	boolean clickEnabled;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public void refresh() {
		invalidate();
	}

	public void destroy() {
		mOverlays.clear();
	}

	/** Nothing is rendered, so there is nothing to pause. */
	public void onPause() {
	}

	public void onResume() {
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(KEY_LAT, center.getLatitudeE6());
		outState.putInt(KEY_LNG, center.getLongitudeE6());
		outState.putInt(KEY_ZOOM, zoom);
	}

	public void onRestoreInstanceState(Bundle savedState) {
		if (savedState != null && savedState.containsKey(KEY_ZOOM)) {
			center = new GeoPoint(savedState.getInt(KEY_LAT), savedState.getInt(KEY_LNG));
			zoom = savedState.getInt(KEY_ZOOM);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!clickEnabled) {
			return super.onTouchEvent(event);
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			dispatchTap(event.getX(), event.getY());
		}
		return true;
	}

	/** Items first, topmost overlay first; then the plain map tap until an overlay takes it. */
	private void dispatchTap(float x, float y) {
		List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i) instanceof ItemizedOverlay) {
				ItemizedOverlay<?> overlay = (ItemizedOverlay<?>) overlays.get(i);
				List<? extends OverlayItem> items = overlay.items();
				for (int k = items.size() - 1; k >= 0; k--) {
					if (hits(items.get(k), overlay.defaultMarker, x, y) && overlay.onTap(k)) {
						return;
					}
				}
			}
		}
		GeoPoint point = fromPixels(x, y);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i) instanceof ItemizedOverlay
					&& ((ItemizedOverlay<?>) overlays.get(i)).onTap(point, this)) {
				return;
			}
		}
	}

	private boolean hits(OverlayItem item, Drawable defaultMarker, float x, float y) {
		Drawable marker = item.marker != null ? item.marker : defaultMarker;
		int w = marker != null ? marker.getIntrinsicWidth() : 0;
		int h = marker != null ? marker.getIntrinsicHeight() : 0;
		double[] p = toPixels(item.point);
		return x >= p[0] - w / 2.0 && x <= p[0] + w / 2.0 && y >= p[1] - h && y <= p[1];
	}

	private double worldSize() {
		return 256 * Math.pow(2, zoom);
	}

	private static double mercatorX(int lngE6) {
		return (lngE6 / 1E6 + 180) / 360;
	}

	private static double mercatorY(int latE6) {
		double sin = Math.sin(Math.toRadians(latE6 / 1E6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private double[] toPixels(GeoPoint point) {
		double size = worldSize();
		return new double[] {
				getWidth() / 2.0 + (mercatorX(point.getLongitudeE6()) - mercatorX(center.getLongitudeE6())) * size,
				getHeight() / 2.0 + (mercatorY(point.getLatitudeE6()) - mercatorY(center.getLatitudeE6())) * size };
	}

	private GeoPoint fromPixels(float x, float y) {
		double size = worldSize();
		double mx = mercatorX(center.getLongitudeE6()) + (x - getWidth() / 2.0) / size;
		double my = mercatorY(center.getLatitudeE6()) + (y - getHeight() / 2.0) / size;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
		return new GeoPoint((int) (lat * 1E6), (int) ((mx * 360 - 180) * 1E6));
	}
}
