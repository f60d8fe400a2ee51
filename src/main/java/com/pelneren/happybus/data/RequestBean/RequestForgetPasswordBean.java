/*
 * Builds a forget_password post body whose payload is the bare phone-number string rather than a
 * JSON object; no URL.
 */
package com.pelneren.happybus.data.RequestBean;

import com.pelneren.happybus.data.PostData;

/**
 * 密码重置
 *
 */
public class RequestForgetPasswordBean implements RequestBean {

	private String strUserTeleNum="";
	
	public RequestForgetPasswordBean(String pStrUserTeleNum){
		strUserTeleNum = pStrUserTeleNum;
	}
	
	@Override
	public String getRequestBody() {
		return new PostData("forget_password",1,strUserTeleNum).toString();
	}

	@Override
	public String getRequestUrl() {
		return null;
	}
}
