package com.pelneren.happybus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelneren.happybus.activity.MainActivity;
import com.pelneren.happybus.log.ActionLog;
import com.pelneren.happybus.service.HappyBusService;
import com.pelneren.happybus.system.AcountManager;
import com.pelneren.happybus.system.AppManager;
import com.pelneren.happybus.system.BusManager;
import com.pelneren.happybus.system.ClientManager;
import com.pelneren.happybus.system.DataManager;
import com.pelneren.happybus.system.DifiManager;
import com.pelneren.happybus.system.MediaManager;
import com.pelneren.happybus.system.NetworkManager;
import com.pelneren.happybus.system.Settings;
import com.pelneren.happybus.system.stask.STaskManager;
import com.pelneren.happybus.util.ThreadHandler;
import com.pelneren.ormdb.DBManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The phone's part for tests and the start command: the stand-in server running, a connected
 * network, storage mounted, HappyBusService bindable, and the launcher starting MainActivity.
 */
public final class AppHost {
	private AppHost() {
	}

	/**
	 * Brings the phone up for a new process of the app: server (reset), storage and a connected Wi-Fi
	 * network (not the bus's). Frames come only as the looper's clock moves on, so the home page's
	 * endless animations don't hold the looper.
	 */
	public static Application phone() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<HappyBusService> service = Robolectric.buildService(HappyBusService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HappyBusService.class),
				service.get().new LocalBinder());
		newProcess();
		ShadowChoreographer.setPaused(true);
		StubServer.start();
		StubServer.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		network(ConnectivityManager.TYPE_WIFI, true);
		return app;
	}

	/**
	 * What a new start of the app's process does: its singletons and open databases start empty (their
	 * files stay), and the old process's threads stop.
	 */
	public static void newProcess() {
		NetworkManager net = ReflectionHelpers.getStaticField(NetworkManager.class, "instance");
		if (net != null) {
			ReflectionHelpers.<HandlerThread>getField(net, "mNetBusinessThread").quit();
		}
		ThreadHandler handler = ReflectionHelpers.getStaticField(ThreadHandler.class, "instans");
		if (handler != null) {
			ReflectionHelpers.<HandlerThread>getField(handler, "mHandlerThread").quit();
		}
		STaskManager tasks = ReflectionHelpers.getStaticField(STaskManager.class, "instance");
		if (tasks != null) {
			tasks.deleteObservers();
			tasks.closeSTaskMonitor();
		}
		for (Class<?> c : new Class<?>[] { NetworkManager.class, AcountManager.class, ClientManager.class,
				AppManager.class, DataManager.class, MediaManager.class, STaskManager.class, BusManager.class }) {
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
		for (Class<?> c : new Class<?>[] { DifiManager.class, Settings.class, ActionLog.class, ThreadHandler.class }) {
			ReflectionHelpers.setStaticField(c, "instans", null);
		}
		ReflectionHelpers.<Map<?, ?>>getStaticField(DBManager.class, "mDBMgrs").clear();
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	/** The phone's active network: its type (ConnectivityManager.TYPE_*) and whether it is connected. */
	public static void network(int type, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0,
				true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
		shadowOf(cm).setNetworkInfo(type, info);
	}

	/** What the launcher does: MainActivity with ACTION_MAIN + CATEGORY_LAUNCHER, resumed and visible. */
	public static ActivityController<MainActivity> launch(Intent extras) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		if (extras != null) {
			intent.putExtras(extras);
		}
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** Lets the main looper run for the given time, with background work reaching it. */
	public static void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (long t = 0; t < millis; t += 100) {
			main.idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(Math.max(0, Math.min(20, end - System.currentTimeMillis())));
			} catch (InterruptedException e) {
				return;
			}
		}
		main.idle();
	}

	/**
	 * Lets the app run until the condition holds, the main looper's clock going about as fast as the
	 * real one so that server replies and background threads reach it; fails after a minute.
	 */
	public static void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			run(100);
			try {
				Thread.sleep(80);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Whether the view, after the next frame's layout, lies whole within the window, where the user can see and tap it. */
	public static boolean onScreen(View v) {
		run(100);
		Rect seen = new Rect();
		return v.isShown() && v.getGlobalVisibleRect(seen) && seen.width() == v.getWidth() && seen.height() == v.getHeight();
	}
}
