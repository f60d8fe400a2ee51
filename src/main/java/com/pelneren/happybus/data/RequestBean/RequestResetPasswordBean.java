/*
 * Builds a reset_password post body from a phone number, a new password, a verification code and a
 * system id; no URL.
 */
package com.pelneren.happybus.data.RequestBean;

import com.pelneren.happybus.data.PostData;
import com.pelneren.trace.Logger;
import com.pelneren.util.StringHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重新设置密码(密码忘记之后)
 * 通过手机验证，重新设置密码
 *
 */
public class RequestResetPasswordBean implements RequestBean {

	private String strUserTeleNum="";
	private String strUserNewPassword="";
	private String strVcode="";
	private String strSystemId="";
	
	public RequestResetPasswordBean(String pStrUserTeleNum, String pStrUserNewPassword, String pStrVcode, String pStrSystemId){
		strUserTeleNum = pStrUserTeleNum;
		// Only the digest of the new password is kept; it is made once here, so each
		// getRequestBody call sends the same value.
		strUserNewPassword = StringHelper.getMD5Key(pStrUserNewPassword);
		Logger.logD("RequestResetPasswordBean", "RequestResetPasswordBean","password hashed");

		strVcode = pStrVcode;
		strSystemId = pStrSystemId;
	}
	
	@Override
	public String getRequestBody() {
		JSONObject object = new JSONObject();
		try {
			object.put("user", strUserTeleNum);
			// The hashed new password goes under the key "password", the same key the register
			// body uses.
			object.put("password", strUserNewPassword);
			object.put("system-id", strSystemId);
			object.put("vcode", strVcode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new PostData("reset_password",1,object).toString();
	}

	@Override
	public String getRequestUrl() {
		return null;
	}
}
