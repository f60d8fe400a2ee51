/*
 * Requests the DiFi id by the URL RequestHelper.SERVER_DIFI_BASE plus "getDiFiId"; there is no
 * body.
 */
package com.pelneren.happybus.data.RequestBean;

import com.pelneren.happybus.util.RequestHelper;

/**
 * 获取difi ID号
 */
public class RequestGetDifiIdBean implements RequestBean {

	public RequestGetDifiIdBean(){
	}
	
	@Override
	public String getRequestBody() {
		return null;
	}

	@Override
	public String getRequestUrl() {
		return RequestHelper.SERVER_DIFI_BASE + "getDiFiId";
	}
}
