/*
 * Holds one stop on a bus line and copies it through a Parcel. writeToParcel writes id, name,
 * number, order, longitude and latitude, and the Parcel constructor, reached through CREATOR,
 * reads them back in that same order.
 */
package com.pelneren.happybus.data.ResponseBean.bus;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ResponseBuStopInfoBean implements Parcelable {

	public String mStrStopId;// 站id
	public String mStrStopName;// 站name
	public String mStrStopNo;// 站编号
	public int mIStopOrder;// 该站在线路上的序号
	/// 经纬度用于地图的定位
	public double mDJindu;// 经度
	public double mDWeidu;// 纬度

	public ResponseBuStopInfoBean() {
	}

	@Override
	public String toString() {
		return TextUtils.isEmpty(mStrStopName) ? "" : mStrStopName;
	}

	/**
	 * The reads must match writeToParcel's order exactly, because swapping two reads of the same
	 * type would silently swap their values.
	 */
	protected ResponseBuStopInfoBean(Parcel in) {
		mStrStopId = in.readString();
		mStrStopName = in.readString();
		mStrStopNo = in.readString();
		mIStopOrder = in.readInt();
		mDJindu = in.readDouble();
		mDWeidu = in.readDouble();
	}

	public static final Creator<ResponseBuStopInfoBean> CREATOR = new Creator<ResponseBuStopInfoBean>() {
		@Override
		public ResponseBuStopInfoBean createFromParcel(Parcel in) {
			return new ResponseBuStopInfoBean(in);
		}

		@Override
		public ResponseBuStopInfoBean[] newArray(int size) {
			return new ResponseBuStopInfoBean[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(mStrStopId);
		dest.writeString(mStrStopName);
		dest.writeString(mStrStopNo);
		dest.writeInt(mIStopOrder);
		dest.writeDouble(mDJindu);
		dest.writeDouble(mDWeidu);
	}
}
