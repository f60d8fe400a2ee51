/*
 * Holds the phone number, system id and old and new passwords, then turns them into a
 * change_password post body; no URL is supplied.
 */
package com.pelneren.happybus.data.RequestBean;

import com.pelneren.happybus.data.PostData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改账户密码
 * 将原用户账户的密码进行更改
 *
 */
public class RequestChangePasswordBean implements RequestBean {

	private String strUserTeleNum="";
	private String strSystemId="";
	private String strOldPassword="";
	private String strNewPassword="";
	
	public RequestChangePasswordBean(String pStrUserTeleNum, String pStrSystemId, String pStrOldPassword, String pStrNewPassword){
		strUserTeleNum = pStrUserTeleNum;
		strSystemId = pStrSystemId;
		strOldPassword = pStrOldPassword;
		strNewPassword = pStrNewPassword;
	}
	
	@Override
	public String getRequestBody() {
		// A null field value is left out of the object, since org.json drops a key that is put
		// with null.
		JSONObject object = new JSONObject();
		try {
			/**
			 * user 用户名，用户的手机号码
			 * system-id 通行证系统来源编号
			 * old_password 旧的密码
			 * new_password 新的密码
			 */
			object.put("user", strUserTeleNum);
			object.put("system-id", strSystemId);
			// Both passwords go into the body exactly as passed to the constructor; this class
			// does no hashing.
			object.put("old_password", strOldPassword);
			object.put("new_password", strNewPassword);
		} catch (JSONException e) {
			// A JSONException is only printed; the body is still built from whatever keys were put
			// before it.
			e.printStackTrace();
		}
		return new PostData("change_password", 1, object).toString();
	}

	@Override
	public String getRequestUrl() {
		return null;
	}
}
