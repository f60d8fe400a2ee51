/*
 * Stand-in for the Umeng social SDK class UMSocialService, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * The share panel and the platforms' sign-in are not rebuilt: openShare shares on the first
 * platform the config offers and, on the main looper, calls each registered SnsPostListener's
 * onStart and then onComplete(platform, 200, entity), 200 being the SDK's success code.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.UMediaObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UMSocialService {
	private static final int STATUS_SUCCESS = 200;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<SnsPostListener> mListeners = new CopyOnWriteArrayList<SnsPostListener>();
	private final Map<SHARE_MEDIA, String> mAppWebSites = new EnumMap<SHARE_MEDIA, String>(SHARE_MEDIA.class);
	private final List<UMediaObject> mMedia = new ArrayList<UMediaObject>();
	private SocializeConfig mConfig = new SocializeConfig();
	private String mShareContent;

	UMSocialService() {
	}

	public SocializeConfig getConfig() {
		return mConfig;
	}

	public void setConfig(SocializeConfig config) {
		mConfig = config;
	}

	public void registerListener(SnsPostListener listener) {
		mListeners.add(listener);
	}

	public void unregisterListener(SnsPostListener listener) {
		mListeners.remove(listener);
	}

	public void setShareContent(String content) {
		mShareContent = content;
	}

	public void setShareMedia(UMediaObject media) {
		mMedia.add(media);
	}

	public void setAppWebSite(SHARE_MEDIA platform, String url) {
		mAppWebSites.put(platform, url);
	}

	/** With no platform on the panel there is nothing to share on, and no listener is called. */
	public void openShare(Activity activity, boolean forceStaticPanel) {
		SHARE_MEDIA[] platforms = mConfig.getPlatforms();
		if (platforms.length == 0) {
			return;
		}
		final SHARE_MEDIA platform = platforms[0];
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (SnsPostListener listener : mListeners) {
					listener.onStart();
				}
				SocializeEntity entity = new SocializeEntity();
				for (SnsPostListener listener : mListeners) {
					listener.onComplete(platform, STATUS_SUCCESS, entity);
				}
			}
		});
	}
}
