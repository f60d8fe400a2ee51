/*
 * Stand-in for the Umeng social SDK class QQShareContent, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * The text, title, image and link shared on QQ.
 */
package com.umeng.socialize.media;

public class QQShareContent implements UMediaObject {
	String shareContent;
	String title;
	UMImage shareImage;
	String targetUrl;

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setShareImage(UMImage shareImage) {
		this.shareImage = shareImage;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}
}
