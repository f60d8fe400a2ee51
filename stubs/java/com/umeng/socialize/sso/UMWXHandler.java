/*
 * Stand-in for the Umeng social SDK class UMWXHandler, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * WeChat's share settings: the app id, the title and the link.
 */
package com.umeng.socialize.sso;

public class UMWXHandler {
	final String appId;
	String title;
	String contentUrl;

	public UMWXHandler(String appId) {
		this.appId = appId;
	}

	public UMWXHandler setWXTitle(String title) {
		this.title = title;
		return this;
	}

	public UMWXHandler setContentURL(String contentUrl) {
		this.contentUrl = contentUrl;
		return this;
	}
}
