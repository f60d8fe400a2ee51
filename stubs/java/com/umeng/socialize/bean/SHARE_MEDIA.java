/*
 * Stand-in for the Umeng social SDK enum SHARE_MEDIA, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * The platforms the app offers on its share panel.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE, SINA, QZONE, QQ, SMS
}
