/*
 * Describes one direction of a bus line: ids, end stops, stop count, timetable strings and a list
 * of strings for nearby cars. It copies itself through a Parcel, with writeToParcel and the Parcel
 * constructor using the same field order and the string list last. CREATOR rebuilds instances from
 * a Parcel.
 */
package com.pelneren.happybus.data.ResponseBean.bus;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ResponseBusLineInfoBean implements Parcelable{
	
	public int mIDirection;//方向（0：表示按照介绍，一个正向，反向在第一站点搜下；1：表示正向；2：反向；）
	
	public String mStrLineId;//线路id
	
	public String mStrLineNO;//线路编号
	
	public String mStrLineName;//线路名
	
	public String mStrStartStopName;//该方向起始站
	
	public String mStrEndStopName;//该方向结束站
	
	public int mIStopNum;//站点总数
	
	public String mStrFirstTime;//第一班车发车时间
	
	public String mStrLastTime;//最后一班车发车时间
	
	public String mStrDepartTime;//发车时间间隔（分）
	
	/**
	 * Created at declaration, so it already exists when the Parcel constructor body runs.
	 */
	public List<String> mListNearCarlist=new ArrayList<String>();
	
	public ResponseBusLineInfoBean(){
		
	}

	@Override
	public String toString() {
		// Only a null name becomes "". An empty name is returned as is, unlike the stop bean.
		return mStrLineName != null ? mStrLineName : "";
	}
	
	protected ResponseBusLineInfoBean(Parcel in) {
		mIDirection = in.readInt();
		mStrLineId = in.readString();
		mStrLineNO = in.readString();
		mStrLineName = in.readString();
		mStrStartStopName = in.readString();
		mStrEndStopName = in.readString();
		mIStopNum = in.readInt();
		mStrFirstTime = in.readString();
		mStrLastTime = in.readString();
		mStrDepartTime = in.readString();
		
		// The field initialiser has already run, so this check passes and readStringList fills
		// that list in place rather than returning a new one.
		if(mListNearCarlist!=null){
			in.readStringList(mListNearCarlist);
		}
	}
	
	@Override
	public int describeContents() {
		
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mIDirection);
		dest.writeString(mStrLineId);
		dest.writeString(mStrLineNO);
		dest.writeString(mStrLineName);
		dest.writeString(mStrStartStopName);
		dest.writeString(mStrEndStopName);
		dest.writeInt(mIStopNum);
		dest.writeString(mStrFirstTime);
		dest.writeString(mStrLastTime);
		dest.writeString(mStrDepartTime);
		dest.writeStringList(mListNearCarlist);
	}
	
	
	public static final Creator<ResponseBusLineInfoBean> CREATOR = new Creator<ResponseBusLineInfoBean>() {
		@Override
		public ResponseBusLineInfoBean createFromParcel(Parcel in) {
			return new ResponseBusLineInfoBean(in);
		}

		@Override
		public ResponseBusLineInfoBean[] newArray(int size) {
			return new ResponseBusLineInfoBean[size];
		}
	};
}
