package com.pelneren.happybus;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Tests' handle on the stand-in back end (stubs/server, class stubserver.StubServer). The server is
 * loaded through the system class loader, so one instance (and one load of sqlite-jdbc's native
 * library) serves the whole JVM, whatever Robolectric sandbox the calling test runs in. Values
 * passed and returned are JDK types; see stubserver.StubServer for every call.
 */
public final class StubServer {
	private StubServer() {
	}

	/** Starts the server once per JVM; returns its base URL, http://127.0.0.1:7077. */
	public static String start() {
		return (String) call("ensureStarted");
	}

	/** Calls a public static method of stubserver.StubServer, e.g. call("advanceClock", 60000L). */
	public static Object call(String name, Object... args) {
		try {
			Class<?> server = Class.forName("stubserver.StubServer", true, ClassLoader.getSystemClassLoader());
			for (Method m : server.getMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					return m.invoke(null, args);
				}
			}
			throw new NoSuchMethodException(name);
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server call " + name + " failed", e);
		}
	}

	public static void reset() {
		call("reset");
	}

	public static String lastVcode(String number) {
		return (String) call("lastVcode", number);
	}

	public static void addAccount(String user, String passwordMd5) {
		call("addAccount", user, passwordMd5);
	}

	public static void setInternetTime(String user, long seconds) {
		call("setInternetTime", user, seconds);
	}

	public static long internetTime(String user) {
		return (Long) call("internetTime", user);
	}

	public static void advanceClock(long millis) {
		call("advanceClock", millis);
	}

	@SuppressWarnings("unchecked")
	public static List<String> requests() {
		return (List<String>) call("requests");
	}

	@SuppressWarnings("unchecked")
	public static List<byte[]> receivedLogs() {
		return (List<byte[]>) call("receivedLogs");
	}
}
