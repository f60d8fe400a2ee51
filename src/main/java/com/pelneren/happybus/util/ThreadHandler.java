/*
 * Keeps one lazily created background HandlerThread behind a double-checked, volatile singleton;
 * each getThreadHandler call returns a new Handler on that thread's looper, so all such handlers
 * run their messages one at a time on it.
 */
package com.pelneren.happybus.util;

import android.os.Handler;
import android.os.HandlerThread;

public class ThreadHandler {

	HandlerThread mHandlerThread;
	static volatile ThreadHandler instans = null;

	public static ThreadHandler getInstans() {
		if (instans == null) {
			synchronized (ThreadHandler.class) {
				if (instans == null) {
					instans = new ThreadHandler();
				}
			}
		}
		return instans;
	}

	public ThreadHandler() {
		mHandlerThread = new HandlerThread("my_handler_thread");
		mHandlerThread.start();
	}

	public Handler getThreadHandler(final Handler.Callback ca) {
		return new Handler(mHandlerThread.getLooper(), ca);
	}
}
