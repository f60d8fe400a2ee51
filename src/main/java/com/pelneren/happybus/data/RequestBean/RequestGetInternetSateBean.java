/*
 * Asks for the Internet connection state by the URL RequestHelper.SERVER_DIFI_BASE plus
 * "getInternetState"; it posts nothing, so getRequestBody returns null.
 */
package com.pelneren.happybus.data.RequestBean;

import com.pelneren.happybus.util.RequestHelper;

/**
 * 获取Internet连接状态
 *
 */
public class RequestGetInternetSateBean implements RequestBean {

	public RequestGetInternetSateBean(){
	}
	
	@Override
	public String getRequestBody() {
		return null;
	}

	@Override
	public String getRequestUrl() {
		return RequestHelper.SERVER_DIFI_BASE + "getInternetState";
	}
}
