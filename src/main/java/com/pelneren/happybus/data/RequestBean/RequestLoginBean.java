/*
 * Collects the user, token, network, channel, OS and device details for login and nests them into
 * a login post body; the URL is null. The constructor sets every field except the OS name, which
 * stays "android".
 */
package com.pelneren.happybus.data.RequestBean;

import com.pelneren.happybus.data.PostData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录接口
 *
 * @param fields
 *            : string user：用户手机号 string token：token值 Object
 *            network: string-type 网络类型 difi,wlan,mobile string-ap
 *            当前ap long channel Object os string name 操作系统类型 string version
 *            操作系统版本 Object dev string model 手机型号 string imei
 *
 */
public class RequestLoginBean implements RequestBean {
	/**
	 * Values callers can pass as the network type; the constructor still accepts any string for
	 * it.
	 */
	public static String NETWORK_LOGIN_TYPE_DIFI = "difi";
	public static String NETWORK_LOGIN_TYPE_WLAN = "wlan";
	public static String NETWORK_LOGIN_TYPE_MOBILE = "mobile";

	private String strUserTeleNum = "";
	private String strToken = "";
	private String strType = "";
	private String strAP = "";
	/**
	 * The 1314 default is always replaced by the constructor's channel argument, so it never
	 * reaches the body.
	 */
	private long lChannel = 1314;
	private String strOs_Name = "android";
	private String strOs_Version = "";
	private String strModel = "";
	private String strImei = "";

	public RequestLoginBean(String pStrUserTeleNum, String pStrToken, String pStrType, String pStrAP, long pChannel, String pOs_Version, String pModel, String pImei) {
		strUserTeleNum = pStrUserTeleNum;
		strToken = pStrToken;
		strType = pStrType;
		strAP = pStrAP;
		lChannel = pChannel;
		strOs_Version = pOs_Version;
		strModel = pModel;
		strImei = pImei;
	}

	@Override
	public String getRequestBody() {
		JSONObject object = new JSONObject();
		try {
			object.put("user", strUserTeleNum);
			object.put("token", strToken);
			//network
			JSONObject networkObject = new JSONObject();
			networkObject.put("type", strType);
			networkObject.put("ap", strAP);
			object.put("network", networkObject);
			object.put("channel", lChannel);
			//os
			JSONObject osObject = new JSONObject();
			osObject.put("name", strOs_Name);
			osObject.put("version", strOs_Version);
			object.put("os", osObject);
			//device info
			JSONObject devObject = new JSONObject();
			devObject.put("model", strModel);
			devObject.put("imei", strImei);
			object.put("dev", devObject);
		} catch (JSONException e) {
			// If any put fails, the trace is printed and the partly built object, possibly without
			// its nested parts, is still sent.
			e.printStackTrace();
		}
		return new PostData("login", 1, object).toString();
	}

	@Override
	public String getRequestUrl() {
		return null;
	}
}
