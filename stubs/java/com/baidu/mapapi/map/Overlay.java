/*
 * Stand-in for the Baidu map SDK (v2) class Overlay, which can't be had: the SDK is not served by
 * any registry and its current versions no longer carry this API.
 * The base of everything MapView.getOverlays() holds.
 */
package com.baidu.mapapi.map;

public abstract class Overlay {
}
