/*
 * Base for response parsers. The constructor reads the whole stream into a JSONObject and logs it
 * with the calling class name; any failure is logged, not thrown, and may leave json null. paser
 * fills the shared ResponseBaseBean from the header, then calls the subclass's paserResults, which
 * reads json and result.
 */
package com.pelneren.happybus.Parser;

import android.annotation.SuppressLint;

import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;
import com.pelneren.happybus.util.UtilHelper;
import com.pelneren.trace.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ShowToast")
public abstract class BaseResParser implements ResponsePaserResultInterface {
	public static final String TAG = "BaseResParser";

	ResponseBaseBean result;
	JSONObject json;

	public BaseResParser(InputStream _in) {
		try {
			String strResponse = UtilHelper.inputstreamToString(_in);
			Logger.logD(TAG, "log_http", "response strResponse={}", strResponse);
			json = new JSONObject(strResponse);
			// json is already set here, so a missing "state" key only skips the stack-trace log
			// below.
			Logger.logI(TAG, "", "response json:" + json.getString("state"));

			// the stack trace names the calling parser class
			Exception e = new Exception("xxx");
			// Frame 0 is this constructor, so frame 1 is the subclass constructor that called
			// super.
			Logger.logI("BaseResParser :", "", e.getStackTrace()[1].getClassName() + "net interface return "
					+ e.getStackTrace()[1].getClassName() + " respons:\n" + json.toString());
		} catch (Exception e) {
			Logger.logI("BaseResParser :", "", "error:" + e.toString());
		}
		// Created outside the try, so result is never null even when parsing failed.
		result = new ResponseBaseBean();

	}

	private void parseHeader() {

		try {
			// mListQueue is only assigned when "ts" exists; a bad queue entry leaves
			// mStrModifiedTime set and the queue unassigned.
			if (json != null && json.has("ts")) {
				result.mStrModifiedTime = json.getString("ts");
				Logger.logI(TAG, "", "parserHeader result ts is: " + result.mStrModifiedTime);
				List<String> _queueList = new ArrayList<String>();
				if (json.has("queue")) {
					JSONArray arr = json.getJSONArray("queue");
					int i = 0;
					while (i < arr.length()) {
						_queueList.add(arr.getString(i++));
					}

				}
				result.mListQueue = _queueList;
			}
		} catch (Exception e) {
			Logger.logI("parseHeader :", "", "error:" + e.toString());
		}

	}

	/**
	 * Header first, so paserResults sees the header fields already filled.
	 */
	public ResponseBaseBean paser() {
		parseHeader();
		paserResults();
		return result;
	}

}
