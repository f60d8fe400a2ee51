/*
 * Stand-in for the Baidu map SDK (v2) interface MKMapViewListener, which can't be had: the SDK is
 * not served by any registry and its current versions no longer carry this API.
 * The app only declares fields of this type and never sets one.
 */
package com.baidu.mapapi.map;

public interface MKMapViewListener {
}
