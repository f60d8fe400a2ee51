/*
 * Holds a status-light code and three int counters from a flow response; parcelAttribute appends
 * all four as ints after the base fields.
 */
package com.pelneren.happybus.data.ResponseBean;

import android.os.Parcel;

public class ResponseGetFlowBean extends ResponseBaseBean {
	/**
	 * 当前灯的颜色
	 * 网络状态灯, 1:蓝,2:绿,3:橙,4:紫,5:橙闪,6:粉
	 */
	public int mIState;

	/**
	 * 流量
	 */
	public int mI4G;

	/**
	 * 时间
	 */
	public int mITime;

	/**
	 * 流量
	 */
	public int mILAN;

	@Override
	public void parcelAttribute(Parcel in, int flags) {
		// Readers must take the four ints in this order: state, 4G, time, LAN.
		in.writeInt(mIState);
		in.writeInt(mI4G);
		in.writeInt(mITime);
		in.writeInt(mILAN);
	}

}
