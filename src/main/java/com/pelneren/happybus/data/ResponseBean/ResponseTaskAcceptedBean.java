package com.pelneren.happybus.data.ResponseBean;

import android.os.Parcel;

import java.util.List;

/**
 * Holds a list of ResponseTaskBean entries, parcelled with writeList after the shared base fields.
 */
public class ResponseTaskAcceptedBean extends ResponseBaseBean {
	public List<ResponseTaskBean> mListTasks;
	@Override
	public void parcelAttribute(Parcel in, int flags) {
		in.writeList(mListTasks);
	}

}
