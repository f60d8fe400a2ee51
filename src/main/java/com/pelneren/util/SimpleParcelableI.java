package com.pelneren.util;

/**
 * An object stored as bytes through SimpleParcel; readFromParcel must read exactly what
 * writeToParcel wrote, in the same order.
 */
public interface SimpleParcelableI {
	void writeToParcel(SimpleParcel parcel);

	void readFromParcel(SimpleParcel parcel);
}
