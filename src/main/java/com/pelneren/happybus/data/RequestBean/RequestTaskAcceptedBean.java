/*
 * Requests the list of accepted tasks as a task_accepted post body with a null payload and no URL.
 */
package com.pelneren.happybus.data.RequestBean;

import com.pelneren.happybus.data.PostData;

/**
 * 察看已接任务的列表(待完成的任务列表)
 * 
 * @param fields
 *            :无需参数
 */
public class RequestTaskAcceptedBean implements RequestBean {

	public RequestTaskAcceptedBean() {
	}

	@Override
	public String getRequestBody() {
		return new PostData("task_accepted", 1, null).toString();
	}

	@Override
	public String getRequestUrl() {
		return null;
	}
}
