/*
 * Turns a phone number, password and system id into a get_token post body with no URL.
 */
package com.pelneren.happybus.data.RequestBean;

import com.pelneren.happybus.data.PostData;
import com.pelneren.trace.Logger;
import com.pelneren.util.StringHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取用户登录令牌 提供用户名和密码获取令牌
 *
 */
public class RequestGetTokenBean implements RequestBean {

	private String strUserTeleNum = "";
	private String strUserPassword = "";
	private String strSystemId = "";

	public RequestGetTokenBean(String pStrUserTeleNum, String pStrPassword,
			String pStrSystemId) {
		strUserTeleNum = pStrUserTeleNum;
		// The password is hashed here rather than in getRequestBody, so repeated calls reuse one
		// digest and the plain password is never kept in a field.
		strUserPassword = StringHelper.getMD5Key(pStrPassword);
		Logger.logD("RequestGetTokenBean", "RequestGetTokenBean","password hashed");

		strSystemId = pStrSystemId;
	}

	@Override
	public String getRequestBody() {
		JSONObject object = new JSONObject();
		try {
			object.put("user", strUserTeleNum);
			object.put("password", strUserPassword);
			object.put("system-id", strSystemId);
		} catch (JSONException e) {
			// A JSONException is only printed; the body is still returned.
			e.printStackTrace();
		}
		return new PostData("get_token", 1, object).toString();
	}

	@Override
	public String getRequestUrl() {
		return null;
	}
}
