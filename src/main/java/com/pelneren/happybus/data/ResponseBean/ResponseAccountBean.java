/*
 * Holds account details from a server response, and through parcelAttribute appends them after
 * ResponseBaseBean's shared fields when the object is written to a Parcel.
 */
package com.pelneren.happybus.data.ResponseBean;

import android.os.Parcel;

public class ResponseAccountBean extends ResponseBaseBean {
	/**
	 * 0:停用，1：启用
	 */
	public int mIState;
	 /**
	  * 包月过期日期
	  */
	public String mStrExpire;
	 /**
	  * 包时算法：剩余时长(秒)
	  */
	public int mITime;
	 /**
	  * 包时状态下的带宽
	  */
	public int mIBandWidth;
	 /**
	  * 包月时4G流量(字节)
	  */
	public int mIFlow_4G;
	 /**
	  * 积分
	  */
	public int mBounty=0;
	/**
	 * Writes an int, a string, then four ints in field order; any reader must take them back in
	 * this order.
	 */
	@Override
	public void parcelAttribute(Parcel dest, int flags) {
		dest.writeInt(mIState);
		dest.writeString(mStrExpire);
		dest.writeInt(mITime);
		dest.writeInt(mIBandWidth);
		dest.writeInt(mIFlow_4G);
		dest.writeInt(mBounty);
	}

}
