/*
 * Common base for server responses, made Android Parcelable. It carries the method name, server
 * time, version, error code and message, plus a string queue and a data list. writeToParcel writes
 * the shared fields and then calls parcelAttribute, which subclasses override to append their own
 * fields. The Parcel constructor, reached through CREATOR, reads back only the shared fields, in
 * the same order.
 */
package com.pelneren.happybus.data.ResponseBean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ResponseBaseBean implements Parcelable{
	public String mStrMethodName;
	/**
	 * 服务器返回时间
	 */
	public String mStrModifiedTime;
	/**
	 * 版本号
	 */
	public int mIVersion;
	 /**
	  * 错误编号
	  */
	public int mIErrorCode;
	 /**
	  * 错误消息
	  */
	public String mStrMessage = "";
 	public List<String> mListQueue;
	/**
	 * 数据集
	 */
	public List<?> mListData;
	

	public ResponseBaseBean(){
		mListData = new ArrayList<Object>();;
	}
	/**
	 * Reads must follow writeToParcel's order exactly: two strings, two ints, a string, then the
	 * list. The list read last replaces whatever mListQueue held.
	 */
	protected ResponseBaseBean(Parcel in) {
		mStrMethodName = in.readString();
		mStrModifiedTime = in.readString();
		mIVersion = in.readInt();
		mIErrorCode = in.readInt();
		mStrMessage = in.readString();
		if(mListQueue == null){
			mListQueue = new ArrayList<String>();
		}
		mListData = new ArrayList<Object>();
		mListQueue = in.readArrayList(String.class.getClassLoader());
		
	}

	public static final Creator<ResponseBaseBean> CREATOR = new Creator<ResponseBaseBean>() {
		@Override
		public ResponseBaseBean createFromParcel(Parcel in) {
			return new ResponseBaseBean(in);
		}

		@Override
		public ResponseBaseBean[] newArray(int size) {
			return new ResponseBaseBean[size];
		}
	};

	/**
	 * Returns 0 because no file descriptors are written.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * 子类实现这个方法
	 * @param dest
	 * @param flags
	 */
	public void parcelAttribute(Parcel dest, int flags){
		
	}

	/**
	 * mListData is not written, so after a round trip through CREATOR it comes back as an empty
	 * list.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mStrMethodName);
		dest.writeString(mStrModifiedTime);
		dest.writeInt(mIVersion);
		dest.writeInt(mIErrorCode);
		dest.writeString(mStrMessage);
		dest.writeList(mListQueue);
		parcelAttribute(dest, flags);
	}
	

}
