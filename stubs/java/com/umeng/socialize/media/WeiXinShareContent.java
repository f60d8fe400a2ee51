/*
 * Stand-in for the Umeng social SDK class WeiXinShareContent, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * The text shared with a WeChat friend.
 */
package com.umeng.socialize.media;

public class WeiXinShareContent implements UMediaObject {
	final String shareContent;

	public WeiXinShareContent(String shareContent) {
		this.shareContent = shareContent;
	}
}
