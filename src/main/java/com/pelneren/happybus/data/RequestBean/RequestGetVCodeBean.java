/*
 * Builds a get_vcode post body holding the target phone number and a use string chosen by the
 * caller; no URL.
 */
package com.pelneren.happybus.data.RequestBean;

import com.pelneren.happybus.data.PostData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取验证码
 */
public class RequestGetVCodeBean implements RequestBean {

	private String strUserTeleNum = "";
	/**
	 * The use value is passed straight through under the "use" key; no set of allowed values is
	 * checked here.
	 */
	private String strFunctionUse;
	
	public RequestGetVCodeBean(String pStrUserTeleNum, String pStrFunctionUse){
		strUserTeleNum = pStrUserTeleNum;
		strFunctionUse = pStrFunctionUse;
	}
	
	@Override
	public String getRequestBody() {
		JSONObject object = new JSONObject();
		try {
			object.put("use", strFunctionUse);
			object.put("number", strUserTeleNum);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new PostData("get_vcode", 1, object).toString();
	}

	@Override
	public String getRequestUrl() {
		return null;
	}
}
