package com.pelneren.happybus.data.ResponseBean;

import android.os.Parcel;

/**
 * Adds no fields, so only the shared base fields are parcelled.
 */
public class ResponseRegisterBean extends ResponseBaseBean {

	@Override
	public void parcelAttribute(Parcel in, int flags) {

	}
}
