/*
 * Adds one result string, parcelled after the shared base fields.
 */
package com.pelneren.happybus.data.ResponseBean;

import android.os.Parcel;

public class ResponseForgetPasswordBean extends ResponseBaseBean {
	public String mStrResult;

	@Override
	public void parcelAttribute(Parcel in, int flags) {
		in.writeString(mStrResult);
	}

}
