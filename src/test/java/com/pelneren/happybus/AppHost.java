package com.pelneren.happybus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.pelneren.happybus.activity.MainActivity;
import com.pelneren.happybus.service.HappyBusService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The phone's part for tests and the start command: the stand-in server running, a connected
 * network, storage mounted, HappyBusService bindable, and the launcher starting MainActivity.
 */
public final class AppHost {
	private AppHost() {
	}

	/** Brings the phone up: server, storage and a connected Wi-Fi network (not the bus's). */
	public static Application phone() {
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		network(ConnectivityManager.TYPE_WIFI, true);
		ServiceController<HappyBusService> service = Robolectric.buildService(HappyBusService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HappyBusService.class),
				service.get().new LocalBinder());
		return app;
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
}
