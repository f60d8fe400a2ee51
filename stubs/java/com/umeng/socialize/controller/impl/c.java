/*
 * Stand-in for the Umeng social SDK's obfuscated class com.umeng.socialize.controller.impl.c,
 * which can't be had: the SDK is not served by any registry and its current versions no longer
 * carry this API.
 * SettingActivity clears its static field c_4 each time it opens; the stand-in keeps nothing
 * there, so clearing it changes nothing.
 */
package com.umeng.socialize.controller.impl;

public class c {
	public static Object c_4;
}
