package com.pelneren.happybus.data.ResponseBean;

import android.os.Parcel;

/**
 * Wraps one ResponseTaskBean, written with Parcel.writeValue after the base fields.
 */
public class ResponseShareCourceBean extends ResponseBaseBean {
	public ResponseTaskBean mBeanTask;
	@Override
	public void parcelAttribute(Parcel in, int flags) {
		in.writeValue(mBeanTask);
	}

}
