/*
 * Asks for the current connection's flow total by the URL RequestHelper.SERVER_DIFI_BASE plus
 * "getFlow", with a null body.
 */
package com.pelneren.happybus.data.RequestBean;

import com.pelneren.happybus.util.RequestHelper;

/**
 * 获取当前连接的流量总量
 *
 */
public class RequestGetFlowBean implements RequestBean {

	public RequestGetFlowBean(){
	}
	
	@Override
	public String getRequestBody() {
		return null;
	}

	@Override
	public String getRequestUrl() {
		return RequestHelper.SERVER_DIFI_BASE + "getFlow";
	}
}
