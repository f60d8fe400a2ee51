/*
 * Builds the GET URL for a nearby-lines query from the jingdu and weidu strings given at
 * construction, plus BusManager.CityId read at call time; getRequestBody returns null, so no body
 * is sent.
 */
package com.pelneren.happybus.data.RequestBean.bus;

import com.pelneren.happybus.data.RequestBean.RequestBean;
import com.pelneren.happybus.system.BusManager;
import com.pelneren.happybus.util.RequestHelper;

public class RequestBusGetNearByLinesBean implements RequestBean {
	public String mStrJingdu;
	public String mStrWeidu;
	
	public RequestBusGetNearByLinesBean(String strJingdu, String strWeidu) {
		this.mStrJingdu = strJingdu;
		this.mStrWeidu = strWeidu;
	}
	@Override
	public String getRequestUrl() {
		// Both strings are appended without URL encoding, so callers must pass query-safe text.
		String strRequest = RequestHelper.BUS_GET_NEARBY_LINES
				+ "jingdu=" + mStrJingdu 
				+ "&weidu=" + mStrWeidu 
				+ "&cityId=" + BusManager.CityId
				+ "&showMore=0&s=IOS&v=1.3&sign=YOUR_SIGN_A"; 

		
		return strRequest;
	}
	@Override
	public String getRequestBody() {
		return null;
	}

}
