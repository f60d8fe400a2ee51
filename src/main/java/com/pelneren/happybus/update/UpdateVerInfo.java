/*
 * Carries one server version record from ClientUpdate to ClientUpdateService inside an Intent
 * extra; equals decides whether the service treats a new request as the same download.
 */
package com.pelneren.happybus.update;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class UpdateVerInfo implements Parcelable {
	public String version;
	public String apkUrl;
	public String description;
	public boolean isForceUpdate;

	@Override
	public boolean equals(Object o) {
		boolean equals=false;
		if(o instanceof UpdateVerInfo){
			UpdateVerInfo info=(UpdateVerInfo)o;
			if(TextUtils.equals(info.apkUrl, apkUrl)&&TextUtils.equals(info.version, version)&&info.isForceUpdate==isForceUpdate){
				equals=true;
			}
		}
		return equals;
	}


	public UpdateVerInfo() {
	}

	/**
	 * Reads fields in the order writeToParcel writes them; changing one order without the other
	 * misaligns every field.
	 */
	public UpdateVerInfo(Parcel in) {
		this.version = in.readString();
		this.apkUrl = in.readString();
		this.description = in.readString();
		this.isForceUpdate = (Boolean) (in.readValue(getClass()
				.getClassLoader()));

	}


	public static final Creator<UpdateVerInfo> CREATOR = new Creator<UpdateVerInfo>() {
		public UpdateVerInfo createFromParcel(Parcel in) {
			return new UpdateVerInfo(in);
		}

		public UpdateVerInfo[] newArray(int size) {
			return new UpdateVerInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(version);
		out.writeString(apkUrl);
		out.writeString(description);
		out.writeValue(isForceUpdate);
	}

	/**
	 * A constant keeps equal objects hashing alike, since equals ignores description.
	 */
	@Override
	public int hashCode() {
		return 999;
	}
}
