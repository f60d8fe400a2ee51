package com.pelneren.happybus.data.ResponseBean;

import android.os.Parcel;

/**
 * Holds one connection-state code, whose values are listed below, parcelled as a single int after
 * the shared base fields.
 */
public class ResponseStartConnectOrBanBean extends ResponseBaseBean {
	/**
	 * 1:正常状态，2:包时超时，3:使用4G流量， 9:没有插入iscn卡
	 */
	public int mIState;
	@Override
	public void parcelAttribute(Parcel in, int flags) {
		in.writeInt(mIState);
	}

}
