/*
 * Stand-in for the Baidu map SDK (v2) search class MKPoiInfo, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * One place a search found.
 */
package com.baidu.mapapi.search;

public class MKPoiInfo {
	public String name;
}
