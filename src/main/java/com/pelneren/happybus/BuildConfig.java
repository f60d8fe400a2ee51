package com.pelneren.happybus;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
