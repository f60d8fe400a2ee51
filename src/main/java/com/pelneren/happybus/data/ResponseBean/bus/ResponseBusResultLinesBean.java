/*
 * Response carrying a list of line beans. parcelAttribute writes only that list, so a reader needs
 * a class loader that can find ResponseBusLineInfoBean.
 */
package com.pelneren.happybus.data.ResponseBean.bus;

import android.os.Parcel;

import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;

import java.util.ArrayList;
import java.util.List;

public class ResponseBusResultLinesBean extends ResponseBaseBean {
	public List<ResponseBusLineInfoBean> mListNearByLineBean = new ArrayList<ResponseBusLineInfoBean>();

	@Override
	public void parcelAttribute(Parcel dest, int flags) {
		dest.writeList(mListNearByLineBean);
	}

}
