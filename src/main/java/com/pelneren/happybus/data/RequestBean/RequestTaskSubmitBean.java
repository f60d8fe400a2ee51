/*
 * Reports progress on a task as a task_submit post body carrying its id, type, state and step; no
 * URL.
 */
package com.pelneren.happybus.data.RequestBean;

import com.pelneren.happybus.data.PostData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务步骤的上传
 * 
 * @param fields
 *            : id: 任务的id号 type: 任务的类型 state: 当前的状态 step: 当前处理的步骤
 * 
 */
public class RequestTaskSubmitBean implements RequestBean {
	private long iId;	
	private int iType;
	private int iState;
	private int iStep;
	
	public RequestTaskSubmitBean(long pId, int pType, int pState, int pStep) {
		iId = pId;
		iType = pType;
		iState = pState;
		iStep = pStep;
	}

	@Override
	public String getRequestBody() {
		JSONObject object = new JSONObject();
		try {
			// All four values are written as JSON numbers, so id 7, type 2, state 1 and step 3 set
			// the keys id, type, state and step to 7, 2, 1 and 3.
			object.put("id", iId);
			object.put("type", iType);
			object.put("state", iState);
			object.put("step", iStep);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new PostData("task_submit", 1, object).toString();
	}

	@Override
	public String getRequestUrl() {
		return null;
	}
}
