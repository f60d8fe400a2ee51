/*
 * Stand-in for the Umeng social SDK enum RequestType, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 */
package com.umeng.socialize.controller;

public enum RequestType {
	SOCIAL
}
