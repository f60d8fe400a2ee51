/*
 * Carries one running bus's state relative to a target stop and copies it through a Parcel.
 * writeToParcel and the Parcel constructor handle the five fields in the same order: int, int,
 * float, int, string.
 */
package com.pelneren.happybus.data.ResponseBean.bus;

import android.os.Parcel;
import android.os.Parcelable;

public class ResponseRunningBusInfoBean implements Parcelable{

	public int mIArrived;// 是否到站（0：还没有；1：到站）

	public int mIBusNum;// 车牌号

	public float mFBusDistance;// 离目标站距离

	public int mIOrder;// 依次（所以client只要筛选出mOrder相同的，就能判断该车辆到站，那么判断该车辆到哪一站也能得出）

	public String mStrStopId;// 目标站id

	public ResponseRunningBusInfoBean() {

	}

	/**
	 * Each read must use the type written at the same position, since reading mFBusDistance as an
	 * int would shift every following field.
	 */
	protected ResponseRunningBusInfoBean(Parcel in) {
		mIArrived = in.readInt();
		mIBusNum = in.readInt();
		mFBusDistance = in.readFloat();
		mIOrder = in.readInt();
		mStrStopId = in.readString();
	}

	public static final Creator<ResponseRunningBusInfoBean> CREATOR = new Creator<ResponseRunningBusInfoBean>() {
		@Override
		public ResponseRunningBusInfoBean createFromParcel(Parcel in) {
			return new ResponseRunningBusInfoBean(in);
		}

		@Override
		public ResponseRunningBusInfoBean[] newArray(int size) {
			return new ResponseRunningBusInfoBean[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mIArrived);
		dest.writeInt(mIBusNum);
		dest.writeFloat(mFBusDistance);
		dest.writeInt(mIOrder);
		dest.writeString(mStrStopId);
	}
}
