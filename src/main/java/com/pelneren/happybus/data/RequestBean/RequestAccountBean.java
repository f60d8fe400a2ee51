/*
 * Builds the account query as a posted body that names the account action with a null payload; it
 * supplies no URL.
 */
package com.pelneren.happybus.data.RequestBean;

import com.pelneren.happybus.data.PostData;

/**
 * 帐户信息查询
 * 提供帐户信息的查询功能
 *
 * @param field: 无参数
 *
 */
public class RequestAccountBean implements RequestBean {

	public RequestAccountBean(){
	}
	
	@Override
	public String getRequestBody() {
		return new PostData("account", 1, null).toString();
	}

	@Override
	public String getRequestUrl() {
		return null;
	}
}
