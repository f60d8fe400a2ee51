/*
 * Holds one snapshot record (a qualified string, an image string and the image size), mapped to a
 * database table through the field annotations and passed between Android components as a
 * Parcelable. The Parcel constructor reads the three values in the same order writeToParcel writes
 * them, and CREATOR is what Android calls to rebuild instances.
 */
package com.pelneren.happybus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelneren.ormdb.annotation.DBField;
import com.pelneren.ormdb.annotation.DBTable;

@DBTable(name = "table_snapshot")
public class Snapshot implements Parcelable{

	@DBField(name="snapshot_qualified")
	String qualified;
	@DBField(name="snapshot_image")
	String image;
	@DBField(name="snapshot_image_size")
	long imageSize;
	
	

	public Snapshot() {
	}
	
	/**
	 * Reads must stay in the order qualified, image, imageSize to match writeToParcel, because
	 * reordering either side shifts every later value into the wrong field.
	 */
	public Snapshot(Parcel source)
	{
		setQualified(source.readString());
		setImage(source.readString());
		setImageSize(source.readLong());
	}

	public String getImage() {
		return image;
	}

	public long getImageSize() {
		return imageSize;
	}

	public String getQualified() {
		return qualified;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setImageSize(long imageSize) {
		this.imageSize = imageSize;
	}

	public void setQualified(String qualified) {
		this.qualified = qualified;
	}

	public static final Creator<Snapshot> CREATOR = new Creator<Snapshot>() {

		@Override
		public Snapshot[] newArray(int size) {
			return new Snapshot[size];
		}

		@Override
		public Snapshot createFromParcel(Parcel source) {
			return new Snapshot(source);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(qualified);
		dest.writeString(image);
		dest.writeLong(imageSize);
	}
	
	
	
	
}
