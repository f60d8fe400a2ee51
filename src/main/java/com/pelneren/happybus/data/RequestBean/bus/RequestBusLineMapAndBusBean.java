/*
 * Builds the GET URL that asks for one bus line's map and buses in a given direction.
 * getRequestUrl joins RequestHelper.BUS_LINE_MAP_BUS with lineNo, direction and cityId, and
 * getRequestBody returns null, so the request has no body.
 */
package com.pelneren.happybus.data.RequestBean.bus;

import com.pelneren.happybus.data.RequestBean.RequestBean;
import com.pelneren.happybus.system.BusManager;
import com.pelneren.happybus.util.RequestHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RequestBusLineMapAndBusBean implements RequestBean {
	public int mIDirection;
	public String mStrLineNO;
	
	public RequestBusLineMapAndBusBean(String strLineNO, int direction) {
		this.mStrLineNO = strLineNO;
		this.mIDirection = direction;
	}
	
	@Override
	public String getRequestUrl() {
		// The line number is URL-encoded as UTF-8; the city id is taken from BusManager when the URL
		// is built, not at construction.
		String strRequest = RequestHelper.BUS_LINE_MAP_BUS 
				+ "lineNo=" + encodeParam(mStrLineNO)
				+ "&direction=" + mIDirection
				+ "&cityId=" + BusManager.CityId 
				+ "&s=IOS&v=1.3&sign=YOUR_SIGN_A";
		
		return strRequest;
	}
	
	@Override
	public String getRequestBody() {
		return null;
	}

	/**
	 * String.valueOf turns a null line number into the text "null" before encoding, so building
	 * the URL does not throw; a value such as "K 8" is sent as "K+8".
	 */
	private static String encodeParam(String value) {
		String text = String.valueOf(value);
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java platforms must support UTF-8, so this fallback, which returns the text
			// unencoded, is not expected to run.
			return text;
		}
	}

}
