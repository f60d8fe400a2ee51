/*
 * Builds the JSON body of a request once, in the constructor, and hands it out through toString.
 * One form wraps a list of invocation objects with a timestamp and, when asked for and available,
 * the logged-in account and session. The other form is a flat object of method, version and args.
 */
package com.pelneren.happybus.data;

import com.pelneren.happybus.system.AcountManager;
import com.pelneren.happybus.util.UtilHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostData{
	
	String dataString;
	
	/** 业务数据的json post,结构为{"ts":"yyyy-MM-dd HH:mm:ss","user":...,"session":...,"invokes":[{
            "name":...,
            "method":...,
            "id":...,
            "data":{...}
          }]
          }
          
	 * @param list 每一个字串为name，method，id，data组成的json
	 *  
	 * @see JSONObject
	 */
	public PostData(List<String> list, boolean attachSession) {
		// The map is a HashMap, so the order of keys in the output is not fixed.
		Map<String,Object> data=new HashMap<String,Object>();
		//timestamp
		data.put("ts", UtilHelper.longToTimeStr(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
		// User and session are added only when the caller asks for them and a session exists;
		// otherwise the body carries only ts and invokes.
		if(attachSession && AcountManager.getInstance().getSession()!=null){
			data.put("user", AcountManager.getInstance().getAcountNum());
			data.put("session", AcountManager.getInstance().getSession());
		}
		
		JSONArray invokeArray=new JSONArray();
		try {
			int i=0;
			// Each string must parse as a JSON object; the first malformed one throws and ends the
			// loop, so the entries before it stay, later ones are dropped, and the body is still
			// produced.
			for(String temp:list){
				invokeArray.put(i++, new JSONObject(temp));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		data.put("invokes", invokeArray);
		// The body is serialised here, so ts records when the object was built, not when it is
		// sent.
		dataString = new JSONObject(data).toString();
	}
	
	/** 服务器管理功能的json post,结构为{"method":"logout","version":1,"args":[]}
	 * @see JSONObject
	 * */
	public PostData(String method,int version, Object args) {
		Map<String,Object> data=new HashMap<String,Object>();
		data.put("method", method);
		data.put("version", version);
		data.put("args", args);	//数组或者map、list
		JSONObject obj = new JSONObject(data);
		JSONArray array = new JSONArray();
		try {
			array.put(0, obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		dataString = new JSONObject(data).toString();
	}

	@Override
	public String toString() {
		return dataString;
	}
}
