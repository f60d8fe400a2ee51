/*
 * Builds the logout request as a posted body with a null payload and no URL; it needs no input.
 */
package com.pelneren.happybus.data.RequestBean;

import com.pelneren.happybus.data.PostData;

/**
 * 退出登录请求
 * 表示退出登录状态
 * @param fields：无需传递参数
 *
 */
public class RequestLogoutBean implements RequestBean {

	public RequestLogoutBean(){
	}
	
	@Override
	public String getRequestBody() {
		return new PostData("logout", 1, null).toString();
	}

	@Override
	public String getRequestUrl() {
		return null;
	}
}
