package com.pelneren.happybus.data.ResponseBean;

import android.os.Parcel;

/**
 * Holds the pause time as text plus time, bandwidth and 4G flow totals; parcelAttribute appends
 * the string first, then three ints, after the shared fields.
 */
public class ResponseInetStateBean extends ResponseBaseBean {
	/**
	 * 点击暂停时间
	 */
	public String mStrStopped;
	/**
	 *  时长总数
	 */
	public int mITime;
	/**
	 * 带宽
	 */
	public int mIBindWidth;
	/**
	 * 将今天和没有用完的都考虑在内 
	 */
	public int mIFlow_4G;

	@Override
	public void parcelAttribute(Parcel in, int flags) {
		in.writeString(mStrStopped);
		in.writeInt(mITime);
		in.writeInt(mIBindWidth);
		in.writeInt(mIFlow_4G);
	}

}
