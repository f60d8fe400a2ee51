package com.pelneren.happybus.data.ResponseBean.bus;

import android.os.Parcel;

import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;

import java.util.ArrayList;
import java.util.List;

public class ResponseBusLineMapAndBusBean extends ResponseBaseBean {

	public ResponseBusLineInfoBean mBeanBusLineInfo;
	
	public List<ResponseRunningBusInfoBean> mListRunningBusInfo = new ArrayList<ResponseRunningBusInfoBean>();

	public List<ResponseBuStopInfoBean> mListStopInBusLine = new ArrayList<ResponseBuStopInfoBean>();

	

	/**
	 * Writes the running-bus list, the stop list, then the line info. A reader must take them in
	 * that order.
	 */
	@Override
	public void parcelAttribute(Parcel dest, int flags) {
		dest.writeList(mListRunningBusInfo);
		dest.writeList(mListStopInBusLine);
		dest.writeParcelable(mBeanBusLineInfo, flags);
	}

}
