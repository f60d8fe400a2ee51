/*
 * Stand-in for the Umeng social SDK interface UMediaObject, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * What UMSocialService.setShareMedia takes: an image or a platform's share content.
 */
package com.umeng.socialize.media;

public interface UMediaObject {
}
