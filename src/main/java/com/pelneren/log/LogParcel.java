package com.pelneren.log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values written in order and read back in the same order. getData gives them as one JSON array
 * on one line (newlines inside strings are escaped), e.g. [1500000001,"ss","Download",null,0].
 */
public class LogParcel {
	private JSONArray	mData	= new JSONArray();
	private int			mPos	= 0;

	public String getData() {
		return mData.toString();
	}

	public void setData(String data) {
		try {
			mData = new JSONArray(data);
		} catch (JSONException e) {
			e.printStackTrace();
			mData = new JSONArray();
		}
		mPos = 0;
	}

	public void writeInt(int v) {
		mData.put(v);
	}

	public int readInt() {
		return mData.optInt(mPos++);
	}

	public void writeLong(long v) {
		mData.put(v);
	}

	public long readLong() {
		return mData.optLong(mPos++);
	}

	public void writeString(String v) {
		mData.put(v == null ? JSONObject.NULL : v);
	}

	public String readString() {
		int i = mPos++;
		return mData.isNull(i) ? null : mData.optString(i);
	}
}
