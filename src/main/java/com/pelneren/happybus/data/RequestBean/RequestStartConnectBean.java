/*
 * Encodes the start-connect request entirely in the URL and leaves the body null. The user and
 * iscn values are appended as query parameters to RequestHelper.SERVER_DIFI_BASE plus
 * "startConnect", so user 138 and iscn 1 give base + "startConnect?user=138&iscn=1".
 */
package com.pelneren.happybus.data.RequestBean;

import com.pelneren.happybus.util.RequestHelper;

/**
 * 设备主动请求上网
 *
 */
public class RequestStartConnectBean implements RequestBean {

	private String strUserTeleNum="";
	private String strIscn="";
	
	public RequestStartConnectBean(String pStrUserTeleNum, String pStrIscn){
		strUserTeleNum = pStrUserTeleNum;
		strIscn = pStrIscn;
	}
	
	@Override
	public String getRequestBody() {
		return null;
	}

	@Override
	public String getRequestUrl() {
		return RequestHelper.SERVER_DIFI_BASE + "startConnect?user=" + strUserTeleNum + "&iscn=" + strIscn;
	}
}
