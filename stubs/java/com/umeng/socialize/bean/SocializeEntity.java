/*
 * Stand-in for the Umeng social SDK class SocializeEntity, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * The app only receives it in SnsPostListener.onComplete and reads nothing from it.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {
}
