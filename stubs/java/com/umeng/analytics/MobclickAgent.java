/*
 * Stand-in for the Umeng analytics SDK class MobclickAgent, which can't be had: the SDK is not
 * served by any registry and its current versions no longer carry this API.
 * Nothing is sent anywhere: each event, and each page resume and pause, is recorded in EVENTS.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
	/** One recorded event: its id and its attributes (for "onResume"/"onPause", the page's class). */
	public static class Event {
		public final String id;
		public final Map<String, String> attributes;

		Event(String id, Map<String, String> attributes) {
			this.id = id;
			this.attributes = attributes;
		}
	}

	public static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<Event>());
	static boolean debugMode;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
		EVENTS.add(new Event(eventId, new HashMap<String, String>(attributes)));
	}

	public static void onResume(Context context) {
		EVENTS.add(new Event("onResume", Collections.singletonMap("page", context.getClass().getName())));
	}

	public static void onPause(Context context) {
		EVENTS.add(new Event("onPause", Collections.singletonMap("page", context.getClass().getName())));
	}
}
