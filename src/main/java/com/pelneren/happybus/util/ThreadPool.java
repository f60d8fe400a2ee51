package com.pelneren.happybus.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared pool for background work. Threads are added as needed, so a long-running task (such as
 * AppSTask's monitor) never holds up the others.
 */
public class ThreadPool {

	static volatile ThreadPool instance = null;

	private final ExecutorService mExecutor = Executors.newCachedThreadPool();

	public static ThreadPool getInstance() {
		if (instance == null) {
			synchronized (ThreadPool.class) {
				if (instance == null) {
					instance = new ThreadPool();
				}
			}
		}
		return instance;
	}

	public void submitTask(Runnable task) {
		mExecutor.submit(task);
	}
}
