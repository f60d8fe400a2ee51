/*
 * Stand-in for the Baidu map SDK (v2) class Ground, which can't be had: the SDK is not served by
 * any registry and its current versions no longer carry this API.
 * The app only names the type (a ground image it never creates).
 */
package com.baidu.mapapi.map;

public class Ground {
}
