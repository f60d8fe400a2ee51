/*
 * Response pairing a list of stop beans with a list of line beans. parcelAttribute writes the
 * stops and then the lines. The Parcel constructor, after super(in), reads them back in that order
 * with readArrayList, passing each bean class's loader so the Parcelable elements can be
 * recreated.
 */
package com.pelneren.happybus.data.ResponseBean.bus;

import android.os.Parcel;

import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;

import java.util.ArrayList;
import java.util.List;

public class ResponseBusResultStopsBean extends ResponseBaseBean {

	public List<ResponseBuStopInfoBean> mListResultStopsBean = new ArrayList<ResponseBuStopInfoBean>();

	public ArrayList<ResponseBusLineInfoBean> mListResultLineBean = new ArrayList<ResponseBusLineInfoBean>();

	public ResponseBusResultStopsBean() {
	}

	protected ResponseBusResultStopsBean(Parcel in) {
		super(in);
		// readArrayList returns a new list, which replaces the one made by the field initialiser.
		mListResultStopsBean = in.readArrayList(ResponseBuStopInfoBean.class.getClassLoader());
		mListResultLineBean = in.readArrayList(ResponseBusLineInfoBean.class.getClassLoader());
	}

	public static final Creator<ResponseBusResultStopsBean> CREATOR = new Creator<ResponseBusResultStopsBean>() {
		@Override
		public ResponseBusResultStopsBean createFromParcel(Parcel in) {
			return new ResponseBusResultStopsBean(in);
		}

		@Override
		public ResponseBusResultStopsBean[] newArray(int size) {
			return new ResponseBusResultStopsBean[size];
		}
	};

	@Override
	public void parcelAttribute(Parcel dest, int flags) {
		dest.writeList(mListResultStopsBean);
		dest.writeList(mListResultLineBean);
	}

}
