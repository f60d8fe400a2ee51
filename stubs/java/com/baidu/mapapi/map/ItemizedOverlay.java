/*
 * Stand-in for the Baidu map SDK (v2) class ItemizedOverlay, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * Keeps its items in the order added; MapView hands it the taps: onTap(index) for a tap on an
 * item's marker, onTap(point, mapView) for a tap elsewhere.
 */
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	final Drawable defaultMarker;
	private final ArrayList<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		this.defaultMarker = defaultMarker;
	}

	public void addItem(Item item) {
		mItems.add(item);
	}

	public ArrayList<Item> getAllItem() {
		return new ArrayList<Item>(mItems);
	}

	/** Returns whether there was anything to remove. */
	public boolean removeAll() {
		boolean had = !mItems.isEmpty();
		mItems.clear();
		return had;
	}

	/** A tap on the marker of the item at index; true when handled. */
	protected boolean onTap(int index) {
		return false;
	}

	/** A tap on the map outside this overlay's markers; true when handled. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}

	ArrayList<Item> items() {
		return mItems;
	}
}
