/*
 * Holds a token string and its expiry text, both parcelled as strings, token first, after the base
 * fields.
 */
package com.pelneren.happybus.data.ResponseBean;

import android.os.Parcel;

public class ResponseGetTokenBean extends ResponseBaseBean {
	/**
	 * 有效地的token
	 */
	public String mStrToken;

	/**
	 * token有效期至
	 */
	public String mStrExpire;

	@Override
	public void parcelAttribute(Parcel in, int flags) {
		in.writeString(mStrToken);
		in.writeString(mStrExpire);
	}

}
