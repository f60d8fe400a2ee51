package com.pelneren.happybus.data.ResponseBean;

import android.os.Parcel;

/**
 * Holds the iscn card number with time, bandwidth and 4G flow figures; parcelAttribute appends one
 * string and then three ints after the base fields.
 */
public class ResponseInetRequestBean extends ResponseBaseBean {
	/**
	 * iscn卡号
	 */
	public String mStrIscn;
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
		in.writeString(mStrIscn);
		in.writeInt(mITime);
		in.writeInt(mIBindWidth);
		in.writeInt(mIFlow_4G);
	}

}
