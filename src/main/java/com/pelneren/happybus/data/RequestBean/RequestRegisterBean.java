/*
 * Turns a phone number, password, system id and verification code into a register post body; the
 * password is stored only as its StringHelper.getMD5Key digest.
 */
package com.pelneren.happybus.data.RequestBean;

import com.pelneren.happybus.data.PostData;
import com.pelneren.happybus.system.Settings;
import com.pelneren.trace.Logger;
import com.pelneren.util.StringHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册用户
 *
 */
public class RequestRegisterBean implements RequestBean {

	private String strUserTeleNum="";
	private String strUserPassword="";
	/**
	 * This Settings.PACKAGE_NAME_FOR_SYSTEM_ID default is always overwritten by the constructor's
	 * system id argument, even when that argument is null.
	 */
	private String strSystemId=Settings.PACKAGE_NAME_FOR_SYSTEM_ID;
	private String strVcode="";
	
	public RequestRegisterBean(String pStrUserTeleNum, String pStrPassword, String pStrSystemId, String pStrVcode){
		strUserTeleNum = pStrUserTeleNum;
		strUserPassword = StringHelper.getMD5Key(pStrPassword);
		Logger.logD("RequestRegisterBean", "RequestRegisterBean","password hashed");

		strSystemId = pStrSystemId;
		strVcode = pStrVcode;
	}
	
	@Override
	public String getRequestBody() {
		JSONObject object = new JSONObject();
		try {
			object.put("user", strUserTeleNum);
			object.put("password", strUserPassword);
			object.put("system-id", strSystemId);
			object.put("vcode", strVcode);
		} catch (JSONException e) {
			// A JSONException is printed, and the body is still returned with the keys put so far.
			e.printStackTrace();
		}
		return new PostData("register",1,object).toString();
	}

	@Override
	public String getRequestUrl() {
		return null;
	}
}
