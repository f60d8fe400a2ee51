/*
 * Adds the mStrDifiId string, parcelled after the shared base fields.
 */
package com.pelneren.happybus.data.ResponseBean;

import android.os.Parcel;

public class ResponseGetDifiIdBean extends ResponseBaseBean {
	public String mStrDifiId;

	@Override
	public void parcelAttribute(Parcel in, int flags) {
		in.writeString(mStrDifiId);
	}

}
