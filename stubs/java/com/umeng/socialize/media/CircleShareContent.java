/*
 * Stand-in for the Umeng social SDK class CircleShareContent, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * The image, title and text shared on WeChat Moments.
 */
package com.umeng.socialize.media;

public class CircleShareContent implements UMediaObject {
	final UMImage image;
	String title;
	String shareContent;

	public CircleShareContent(UMImage image) {
		this.image = image;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}
}
