/*
 * Response holding a list of line beans. parcelAttribute writes the list in one writeList call,
 * which records each element's class before its Parcelable data.
 */
package com.pelneren.happybus.data.ResponseBean.bus;

import android.os.Parcel;

import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;

import java.util.ArrayList;
import java.util.List;

public class ResponseBusNearByLineBean extends ResponseBaseBean{
	
	public List<ResponseBusLineInfoBean> mListNearByLineBean = new ArrayList<ResponseBusLineInfoBean>();


	@Override
	public void parcelAttribute(Parcel dest, int flags) {
		dest.writeList(mListNearByLineBean);	
	}

}
