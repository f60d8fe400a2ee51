/*
 * Stand-in for the Umeng social SDK class UMImage, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * An image to share, from the app's drawable resources.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage implements UMediaObject {
	final int resId;

	public UMImage(Context context, int resId) {
		this.resId = resId;
	}
}
