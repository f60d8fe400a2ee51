/*
 * Stand-in for the Baidu map SDK (v2) search class MKRoute, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * The app only declares a field of this type, so it has no members.
 */
package com.baidu.mapapi.search;

public class MKRoute {
}
