/*
 * Stand-in for the Baidu map SDK (v2) search class MKTransitRouteResult, which can't be had: the
 * SDK is not served by any registry and its current versions no longer carry this API.
 * The app names the type only in a listener callback this stand-in never makes, so it has no
 * members.
 */
package com.baidu.mapapi.search;

public class MKTransitRouteResult {
}
