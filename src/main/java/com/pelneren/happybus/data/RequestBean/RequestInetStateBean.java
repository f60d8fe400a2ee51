/*
 * Builds the inet_state query as a posted body with a null payload; it has no URL.
 */
package com.pelneren.happybus.data.RequestBean;

import com.pelneren.happybus.data.PostData;

/**
 * 上网状态查询
 *
 * @param fileds
 *            : 无参数
 */
public class RequestInetStateBean implements RequestBean {

	public RequestInetStateBean() {
	}

	@Override
	public String getRequestBody() {
		return new PostData("inet_state", 1, null).toString();
	}

	@Override
	public String getRequestUrl() {
		return null;
	}
}
