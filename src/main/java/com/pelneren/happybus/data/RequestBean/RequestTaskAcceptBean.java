/*
 * Builds a task_accept post body from a task id and a task type; no URL.
 */
package com.pelneren.happybus.data.RequestBean;

import com.pelneren.happybus.data.PostData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接受任务的请求
 * 
 * @param fields
 *            :
 *            <p>
 *            long id: 任务的id号
 *            </p>
 */
public class RequestTaskAcceptBean implements RequestBean {
	private long iId;	
	private int iType;
	
	public RequestTaskAcceptBean(long pId,int pType) {
		iId = pId;
		iType = pType;
	}

	@Override
	public String getRequestBody() {
		JSONObject object = new JSONObject();
		try {
			// The id is a long and the type an int, and both are written as JSON numbers, so id 42
			// with type 1 gives {"id":42,"type":1}.
			object.put("id", iId);
			object.put("type", iType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new PostData("task_accept", 1, object).toString();
	}

	@Override
	public String getRequestUrl() {
		return null;
	}
}
