package com.pelneren.happybus.util;

import org.apache.http.Header;

/**
 * Headers that describe how a request body is packed. ExecuterGenerator sends its body as plain
 * bytes, neither zipped nor encrypted, so there is nothing to announce.
 */
public class DataZipAndEncode {

	public static Header[] getZipEncodeHeader() {
		return new Header[0];
	}
}
