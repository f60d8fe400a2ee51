/*
 * Packs device details into a device post body: model, channel, IMSI and IMEI at the top level,
 * and the OS name and version in a nested os object.
 */
package com.pelneren.happybus.data.RequestBean;

import com.pelneren.happybus.data.PostData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传设备信息
 * 
 * @param model：设备型号
 *            ,string类型
 * @param channel
 *            ：int类型
 * @param imsi：
 *            string类型
 * @param imei：
 *            string类型
 * @param os.name
 *            ：string类型
 * @param os.version
 *            :string类型
 * 
 */
public class RequestDeviceBean implements RequestBean {
	private String strModel = "";
	/**
	 * The channel is an int, so it is written as a JSON number, not a string.
	 */
	private int iChannel;
	private String strImsi = "";
	private String strImei = "";
	private String strName = "";
	private String strVersion = "";
	
	public RequestDeviceBean(String model, int channel, String imsi, String imei, String os_name, String os_version) {
		strModel = model;
		iChannel = channel;
		strImsi = imsi;
		strImei = imei;
		strName = os_name;
		strVersion = os_version;
	}
	
	@Override
	public String getRequestBody() {
		JSONObject object = new JSONObject();
		try {
			object.put("model", strModel);
			object.put("channel", iChannel);
			object.put("imsi", strImsi);
			object.put("imei", strImei);
			// Nesting gives a payload such as
			// {"model":…,"channel":3,…,"os":{"name":"android","version":"9"}}.
			JSONObject osObject = new JSONObject();
			osObject.put("name", strName);
			osObject.put("version", strVersion);
			object.put("os", osObject);
		} catch (JSONException e) {
			// On JSONException the trace is printed, and the partly filled object is still posted.
			e.printStackTrace();
		}
		return new PostData("device", 1, object).toString();
	}

	@Override
	public String getRequestUrl() {
		return null;
	}
}
