/*
 * Captures a MAC, DiFi id, request type, time, bandwidth and 4G flow and turns them into an
 * inet_request post body; no URL.
 */
package com.pelneren.happybus.data.RequestBean;

import com.pelneren.happybus.data.PostData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备主动请求上网
 *
 * @param fields : type  request的类型
 *               bandwidth  当前的网速
 *               flow - 4G：当前4G消耗流量
 */
public class RequestInetRequestBean implements RequestBean {

	private String strMac = "";
	private String strDifi_Id = "";
	private String strType = "";
	/**
	 * Time, bandwidth and 4G flow are ints and go out as JSON numbers under "time", "bandwidth"
	 * and "flow-4G".
	 */
	private int iTime;
	private int iBandWidth;
	private int iFlow_4G;
	
	public RequestInetRequestBean(String mac,String difi_id,String type, int time, int bandWidth, int flow_4G){
		strMac = mac;
		strDifi_Id = difi_id;
		strType = type;
		iTime = time;
		iBandWidth = bandWidth;
		iFlow_4G = flow_4G;
	}
	
	@Override
	public String getRequestBody() {
		JSONObject object = new JSONObject();
		try {
			object.put("mac", strMac);
			// A null string argument is dropped from the object, since org.json removes a key that
			// is put with null.
			object.put("difi-id", strDifi_Id);
			object.put("type", strType);
			object.put("time", iTime);
			object.put("bandwidth", iBandWidth);
			object.put("flow-4G", iFlow_4G);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new PostData("inet_request", 1, object).toString();
	}

	@Override
	public String getRequestUrl() {
		return null;
	}
}
