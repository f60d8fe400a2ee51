/*
 * Describes the ban query purely as a URL, RequestHelper.SERVER_DIFI_BASE plus "ban"; the body is
 * null.
 */
package com.pelneren.happybus.data.RequestBean;

import com.pelneren.happybus.util.RequestHelper;

/**
 * 封停个人帐户情况查询
 *
 */
public class RequestBanBean implements RequestBean {

	public RequestBanBean(){
	}
	
	@Override
	public String getRequestBody() {
		return null;
	}

	@Override
	public String getRequestUrl() {
		return RequestHelper.SERVER_DIFI_BASE + "ban";
	}
}
