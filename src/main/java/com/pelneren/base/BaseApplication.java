package com.pelneren.base;

import android.app.Application;

/**
 * Keeps the application object, set in onCreate, for code that needs a context without having one.
 */
public class BaseApplication extends Application {
	private static BaseApplication instans;

	public static BaseApplication getInstans() {
		return instans;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instans = this;
	}
}
