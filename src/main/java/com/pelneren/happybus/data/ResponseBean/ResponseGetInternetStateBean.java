/*
 * Holds a status-light code, the remaining seconds and a 4G signal value. Before they are filled,
 * mState is -1 and the others are 0. All three are parcelled as ints.
 */
package com.pelneren.happybus.data.ResponseBean;

import android.os.Parcel;

public class ResponseGetInternetStateBean extends ResponseBaseBean {
	/**
	 * 当前灯的颜色
	 * 网络状态灯, 1:蓝,2:绿,3:橙,4:紫,5:橙闪,6:粉
	 */
	public int mState = -1;
	/**
	 * 剩余时长(秒)
	 */
	public int mTime = 0;
	
	public int m4Gsignal = 0;
	
	@Override
	public void parcelAttribute(Parcel in, int flags) {
		in.writeInt(mState);
		in.writeInt(mTime);
		in.writeInt(m4Gsignal);
	}

}
