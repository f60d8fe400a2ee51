/*
 * Stand-in for the Baidu map SDK (v2) interface PopupClickListener, which can't be had: the SDK is
 * not served by any registry and its current versions no longer carry this API.
 * The app passes null where one is taken.
 */
package com.baidu.mapapi.map;

public interface PopupClickListener {
}
