/*
 * Builds a share_courser post body carrying a sharing way and who it is shared with; no URL.
 */
package com.pelneren.happybus.data.RequestBean;

import com.pelneren.happybus.data.PostData;
import com.pelneren.trace.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课表分享接口
 *
 */
public class RequestShareCourseBean implements RequestBean {

	/**
	 * Both fields default to null; a null value passed in is dropped from the JSON object by
	 * org.json.
	 */
	private String way = null;
	private String who = null;
	
	private static final String TAG = null;
	
	public RequestShareCourseBean(String way,String who){
		this.way = way;
		this.who = who;
		
	}
	@Override
	public String getRequestBody() {
		JSONObject object = new JSONObject();
		try {
			/**
			 * way :分享的方式
			 * who :分享的人员
			 */
			object.put("way", way);
			object.put("who", who);
		} catch (JSONException e) {
			// A failure is logged through Logger.logE and also printed, and the body is still
			// returned.
			Logger.logE(TAG, "share_courcer","getRequestBody-> exception {}",e.toString());
			e.printStackTrace();
		}
		return new PostData("share_courser",1,object).toString();
	}

	@Override
	public String getRequestUrl() {
		return null;
	}
}
