/*
 * Drives NetworkManager's state machine through the bus Wi-Fi flow by sending the broadcasts and
 * scan results a phone would, then reads the outcome three ways: the home page texts, the
 * notification with id 11, and the requests the server logged. NetworkManager, AcountManager,
 * Settings and the server are shared singletons, so tearDown starts a new process after every
 * test. Calls follow the phone's order: launchHome starts MainActivity, loggedIn creates the
 * account and signs in, offerBusWifi feeds a scan, and joinBusWifi works only after the app has
 * enabled a network. await keeps the looper moving between each step and its check.
 */
package com.pelneren.happybus.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelneren.happybus.AppHost;
import com.pelneren.happybus.R;
import com.pelneren.happybus.StubServer;
import com.pelneren.happybus.activity.MainActivity;
import com.pelneren.happybus.activity.TaskActivity;
import com.pelneren.happybus.service.HappyBusService;
import com.pelneren.happybus.util.MyPreference;
import com.pelneren.util.StringHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * The bus Wi-Fi jobs (J9–J12) from the home page against the stand-in server's Wi-Fi box and
 * courser. The test plays the phone: Wi-Fi on, the scan result, joining the network the app
 * enabled, and the broadcasts a phone sends.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
	/**
	 * The account used by the signed-in tests; loggedIn registers it on the server under the MD5
	 * key of PASSWORD.
	 */
	static final String USER = "13800000010", PASSWORD = "secret10";
	Application app;
	WifiManager wifi;
	/**
	 * Set by launchHome; the test that runs with no screen open never sets it.
	 */
	ActivityController<MainActivity> main;

	@Before
	public void setUp() {
		app = AppHost.phone();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		Settings.getInstans().setIsUsed(app);
	}

	@After
	public void tearDown() {
		// the network thread's delayed checks would otherwise run on into the next test
		AppHost.newProcess();
		ShadowTrafficStats.setTotalRxBytes(-1);	// Robolectric keeps them: back to "unsupported"
		ShadowTrafficStats.setTotalTxBytes(-1);
	}

	// ---------------------------------------------------------------- the phone's part

	void launchHome() {
		if (wifi.isWifiEnabled()) {
			// the phone's sticky Wi-Fi state, which a receiver gets as it registers (Robolectric hands
			// it over at once, so "disabled" would reach NetworkManager before it has its thread)
			app.sendStickyBroadcast(wifiStateIntent(WifiManager.WIFI_STATE_ENABLED));
		}
		main = AppHost.launch(null);
		// Waits until the home page's tips view exists.
		await(() -> main.get().findViewById(R.id.id_home_net_tips) != null, true);
	}

	void loggedIn(long secondsLeft) {
		// Creates the account with secondsLeft of internet time, logs in through the app and waits
		// for LOGIN_YES; for example, 2 * 86400 is two days.
		StubServer.addAccount(USER, StringHelper.getMD5Key(PASSWORD));
		StubServer.setInternetTime(USER, secondsLeft);
		AcountManager.getInstance().login(USER, PASSWORD);
		assertEquals(AcountManager.Login_State.LOGIN_YES,
				await(() -> AcountManager.getInstance().getLoginState(), AcountManager.Login_State.LOGIN_YES));
	}

	void wifiState(int state) {
		// WifiManager's enabled flag follows the state (true for ENABLING and ENABLED), so a query
		// agrees with the broadcast; sticky, so a receiver registered later still gets the last
		// state.
		wifi.setWifiEnabled(state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING);
		app.sendStickyBroadcast(wifiStateIntent(state));
	}

	static Intent wifiStateIntent(int state) {
		return new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state);
	}

	void offerBusWifi() {
		// The only scan result: an open network (capabilities [ESS]) named HappyBus at -50 dBm on
		// 2412 MHz.
		ScanResult bus = ShadowScanResult.newInstance("HappyBus", "02:11:22:33:44:55", "[ESS]", -50, 2412);
		shadowOf(wifi).setScanResults(Collections.singletonList(bus));
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	/** Joins the network the app enabled: supplicant completed, getting an address, connected. */
	void joinBusWifi() {
		// The app must already have added and enabled a configuration; Android stores SSIDs in
		// quotes, hence the escaped quotes.
		assertEquals("\"HappyBus\"", shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).SSID);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HappyBus");
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wifi).setConnectionInfo(info);
		// Same order as a phone: supplicant completed, then obtaining an address, a 200 ms pause,
		// the active network marked as Wi-Fi, and last the connectivity broadcast with CONNECTED.
		app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, wifiInfo(NetworkInfo.DetailedState.OBTAINING_IPADDR)));
		AppHost.run(200);
		AppHost.network(ConnectivityManager.TYPE_WIFI, true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifiInfo(NetworkInfo.DetailedState.CONNECTED)));
	}

	static NetworkInfo wifiInfo(NetworkInfo.DetailedState state) {
		// CONNECTED maps to the coarse CONNECTED state; any other detailed state is reported as
		// CONNECTING.
		NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
				state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.CONNECTING);
		// The type name is set by field, because the factory takes only the type number.
		ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		return info;
	}

	/** What the system does with each startService the app made: hands the intent to the service. */
	void deliverStartedServices() {
		// Robolectric only records startService calls, so each one is handed to the service
		// instance that NetworkManager holds; intents for other services are drained and dropped.
		HappyBusService service = NetworkManager.getInstance().happyBusService;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.getComponent().getClassName().equals(HappyBusService.class.getName())) {
				service.onStartCommand(i, 0, 1);
			}
		}
		AppHost.run(200);
	}

	/** Lets the app run until value gives expected (or 10 s of the app's time pass); returns the last value. */
	static <T> T await(Supplier<T> value, T expected) {
		T v = value.get();
		// At most 100 rounds of 100 ms; returns at the first equal value, and otherwise the
		// caller's assertEquals reports the last value.
		for (int i = 0; i < 100 && !expected.equals(v); i++) {
			AppHost.run(100);
			v = value.get();
		}
		return v;
	}

	// ---------------------------------------------------------------- what the user sees

	String text(int id) {
		return ((TextView) main.get().findViewById(id)).getText().toString();
	}

	String homeTips() {
		return text(R.id.id_home_net_tips);
	}

	String homeInfo() {
		// Null while the info panel is hidden, so an await on it keeps waiting until the panel
		// shows the expected text.
		return main.get().findViewById(R.id.id_home_layout_infoview).getVisibility() == View.VISIBLE
				? text(R.id.id_home_info_content) : null;
	}

	/** The network-state notification's title, or "" when none is shown. */
	String notificationTitle() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// 11 is the id under which the app posts its network-state notification.
		Notification n = shadowOf(nm).getNotification(11);
		if (n == null) {
			return "";
		}
		// The RemoteViews are inflated into a throwaway FrameLayout to read the title.
		return ((TextView) n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.id_notification_title))
				.getText().toString();
	}

	void tapNetImage() {
		main.get().findViewById(R.id.id_home_net_image).performClick();
	}

	/** The bus Wi-Fi offered, tapped on the home page and joined. */
	void joinFromHome() {
		// Expects Wi-Fi already on at launch: waits for the found tip, taps, waits for
		// DIFI_CONNECTING, then joins.
		offerBusWifi();
		await(this::homeTips, app.getString(R.string.home_find_bus_wifi));
		tapNetImage();
		await(() -> NetworkManager.getInstance().getCurrentStateMachine(), StateMachine.DIFI_CONNECTING);
		joinBusWifi();
	}

	static boolean online() {
		// Asks the server whether USER's internet access is open.
		return (Boolean) StubServer.call("isOnline", USER);
	}

	static int inetRequests() {
		int n = 0;
		for (String r : StubServer.requests()) {
			n += r.endsWith("inet_request") ? 1 : 0;
		}
		return n;
	}

	List<String> boxAndInetRequests() {
		List<String> seen = new ArrayList<String>();
		for (String r : StubServer.requests()) {
			// Box calls are GETs under /i/; the internet grant is matched by the end of its path.
			if (r.startsWith("GET /i/") || r.contains("inet_request")) {
				seen.add(r);
			}
		}
		return seen;
	}

	// ---------------------------------------------------------------- J9

	@Test
	public void findAndJoinBusWifiFromHomePage() {
		// Wi-Fi off and mobile data on: the home page should offer to turn Wi-Fi on and post no
		// notification yet.
		wifi.setWifiEnabled(false);
		AppHost.network(ConnectivityManager.TYPE_MOBILE, true);
		launchHome();
		NetworkManager net = NetworkManager.getInstance();
		assertEquals(app.getString(R.string.home_open_wifi), await(this::homeTips, app.getString(R.string.home_open_wifi)));
		assertEquals(StateMachine.WIFI_OFF, net.getCurrentStateMachine());
		assertEquals("", notificationTitle());

		tapNetImage();
		// The tap itself turns Wi-Fi on; the test then plays the system's ENABLING and ENABLED
		// broadcasts.
		assertTrue(wifi.isWifiEnabled());
		wifiState(WifiManager.WIFI_STATE_ENABLING);
		assertEquals(StateMachine.WIFI_OPENING, await(net::getCurrentStateMachine, StateMachine.WIFI_OPENING));
		wifiState(WifiManager.WIFI_STATE_ENABLED);
		String searching = app.getString(R.string.home_searching_bus_wifi);
		assertEquals(searching, await(this::homeTips, searching));
		assertEquals(StateMachine.SEARCHING_DIFI, net.getCurrentStateMachine());
		// Searching posts no notification; the first one appears once the bus network is found.
		assertEquals("", notificationTitle());

		offerBusWifi();
		String found = app.getString(R.string.home_find_bus_wifi);
		assertEquals(found, await(this::homeTips, found));
		assertEquals(app.getString(R.string.notify_title_find_difi), notificationTitle());

		tapNetImage();
		String connecting = app.getString(R.string.home_connecting_bus_wifi);
		assertEquals(connecting, await(this::homeTips, connecting));
		assertEquals(app.getString(R.string.notify_title_connecting_difi), notificationTitle());

		// no account on this phone: connected, and asked to log in
		joinBusWifi();
		String unlogin = app.getString(R.string.home_authfailed_unlogin);
		assertEquals(unlogin, await(this::homeInfo, unlogin));
		assertEquals(app.getString(R.string.home_button_login), text(R.id.id_home_info_button_right));
		assertTrue(AppHost.onScreen(main.get().findViewById(R.id.id_home_info_button_right)));
		// Connected to the box even without an account.
		assertTrue(net.isConnectedDifi());
		assertEquals(app.getString(R.string.notify_title_connected_difi), notificationTitle());
	}

	// ---------------------------------------------------------------- J10

	@Test
	public void accountWithTimeUnlocksInternet() {
		launchHome();
		loggedIn(2 * 86400);
		// the app in front: it joins the bus Wi-Fi by itself once the scan finds it
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(app, MainActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
		offerBusWifi();
		// The app enabled the network by itself, with no tap on the home page.
		await(() -> shadowOf(wifi).getLastEnabledNetwork() != null, true);
		joinBusWifi();

		String authed = app.getString(R.string.home_authed);
		assertEquals(authed, await(this::homeInfo, authed));
		assertEquals(StateMachine.AUTHED, NetworkManager.getInstance().getCurrentStateMachine());
		assertEquals(app.getString(R.string.notify_title_authed), notificationTitle());
		assertTrue(online());
		List<String> seen = boxAndInetRequests();
		// Exactly four calls in this order: internet state, box id, the internet grant, then
		// startConnect.
		assertEquals(4, seen.size());
		assertTrue(seen.get(0).startsWith("GET /i/getInternetState"));
		assertTrue(seen.get(1).startsWith("GET /i/getDiFiId"));
		assertTrue(seen.get(2).endsWith("inet_request"));
		assertTrue(seen.get(3).startsWith("GET /i/startConnect"));
	}

	@Test
	public void noTimeLeftIsRefusedAndTaskGetsTemporaryUnlock() {
		launchHome();
		// Zero seconds of internet time left.
		loggedIn(0);
		joinFromHome();
		String noTime = app.getString(R.string.home_authfailed_notime);
		assertEquals(noTime, await(this::homeInfo, noTime));
		assertEquals(app.getString(R.string.home_button_getmoretime), text(R.id.id_home_info_button_right));
		assertEquals(StateMachine.StateErrorCode.auth_failed_notime,
				NetworkManager.getInstance().getCurrentStateMachine().errorCode);
		// Refused before any box or grant call is made, so the server sees none of them.
		assertTrue(boxAndInetRequests().isEmpty());
		assertFalse(online());
		assertTrue(AppHost.onScreen(main.get().findViewById(R.id.id_home_info_button_right)));
		main.get().findViewById(R.id.id_home_info_button_right).performClick();
		// The right button leads to the task screen.
		assertEquals(TaskActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// a task asks for its 300 s, as MyTaskFragment does
		final List<Intent> results = new ArrayList<Intent>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, new IntentFilter("difi_connect"));
		// tempAuth reports its outcome by a broadcast on difi_connect, which the receiver above
		// collects.
		NetworkManager.getInstance().tempAuth();
		assertEquals(1, (int) await(results::size, 1));
		assertEquals(DifiManager.DIFI_INTENET_SUCCESS, results.get(0).getIntExtra(DifiManager.DIFI_INTENET_RESULT, -1));
		assertEquals(DifiManager.DIFI_NET_TYPE_TMP, results.get(0).getStringExtra(DifiManager.REQUTEST_INTERNET_TYPE));
		assertTrue(online());
		// The server clock moves 301 s, one second past the 300 s a task grants, and access is
		// closed again.
		StubServer.advanceClock(301 * 1000L);
		assertFalse(online());
	}

	@Test
	public void accountInUseElsewhereShowsItsError() {
		launchHome();
		loggedIn(86400);
		// Another MAC already holds an open connection for this account.
		StubServer.call("openConnection", USER, "0a:0b:0c:0d:0e:0f", false);
		joinFromHome();
		String using = app.getString(R.string.home_authfailed_account_using);
		assertEquals(using, await(this::homeInfo, using));
		assertEquals(app.getString(R.string.notify_title_authfailed), notificationTitle());
		assertEquals(app.getString(R.string.home_button_retry), text(R.id.id_home_info_button_mid));
		assertTrue(AppHost.onScreen(main.get().findViewById(R.id.id_home_info_button_mid)));
		main.get().findViewById(R.id.id_home_info_button_mid).performClick();
		// Retry sends a second grant request, which the server refuses in the same way.
		assertEquals(2, (int) await(() -> inetRequests(), 2));
		assertEquals(using, await(this::homeInfo, using));
	}

	// ---------------------------------------------------------------- J11

	@Test
	public void flowIsSampledEveryMinuteWhileScreenOn() {
		launchHome();
		loggedIn(86400);
		// At join the counters read 5000 received and 0 sent; these become the baseline.
		ShadowTrafficStats.setTotalRxBytes(5000);
		ShadowTrafficStats.setTotalTxBytes(0);
		joinFromHome();
		await(() -> NetworkManager.getInstance().getCurrentStateMachine(), StateMachine.AUTHED);

		// Worked: (5000 + 2 MiB + 1 MiB) minus the 5000-byte baseline is 3 MiB, shown as 3M after
		// the minute's sample and saved as 3 * 1024 * 1024.
		ShadowTrafficStats.setTotalRxBytes(5000 + 2 * 1024 * 1024);
		ShadowTrafficStats.setTotalTxBytes(1024 * 1024);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		String flow = app.getString(R.string.str_home_flow_tips) + "3M";
		assertEquals(flow, await(() -> text(R.id.id_home_flow), flow));
		assertEquals(3 * 1024 * 1024, MyPreference.get4GFlow(app));

		// screen off: no sampling
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		AppHost.run(200);
		// Sent bytes rise to 2 MiB while the screen is off; the minute passes, but the shown value
		// stays 3M.
		ShadowTrafficStats.setTotalTxBytes(2 * 1024 * 1024);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		AppHost.run(500);
		assertEquals(flow, text(R.id.id_home_flow));
		// screen on again: sampled at once
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// 2 MiB received plus 2 MiB sent over the baseline gives 4M.
		String more = app.getString(R.string.str_home_flow_tips) + "4M";
		assertEquals(more, await(() -> text(R.id.id_home_flow), more));
	}

	@Test
	public void backgroundRejoinFindsInternetStillOpen() {
		launchHome();
		loggedIn(86400);
		joinFromHome();
		await(() -> NetworkManager.getInstance().getCurrentStateMachine(), StateMachine.AUTHED);
		// The home screen is destroyed, so the rejoin happens with no activity open.
		main.pause().stop().destroy();
		// Requests so far, so that the rejoin's calls can be counted on their own.
		int before = boxAndInetRequests().size();

		// the phone drops the bus Wi-Fi and joins it again by itself
		app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED));
		AppHost.network(ConnectivityManager.TYPE_WIFI, false);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifiInfo(NetworkInfo.DetailedState.DISCONNECTED)));
		// Losing the connection moves the state back to FIND_DIFI.
		assertEquals(StateMachine.FIND_DIFI, await(() -> NetworkManager.getInstance().getCurrentStateMachine(), StateMachine.FIND_DIFI));
		joinBusWifi();

		assertEquals(StateMachine.AUTHED, await(() -> NetworkManager.getInstance().getCurrentStateMachine(), StateMachine.AUTHED));
		assertEquals(app.getString(R.string.notify_title_authed), notificationTitle());
		List<String> seen = boxAndInetRequests();
		// Only one new call, the internet-state query; the state still reaches AUTHED without a
		// new grant request.
		assertEquals(before + 1, seen.size());
		assertTrue(seen.get(before).startsWith("GET /i/getInternetState"));
	}

	// ---------------------------------------------------------------- J12

	@Test
	public void findDifiNotificationWaitsTwoMinutesWithNoScreenOpen() {
		// Wi-Fi is on, and no activity is launched in this test.
		app.sendStickyBroadcast(wifiStateIntent(WifiManager.WIFI_STATE_ENABLED));
		NetworkManager net = NetworkManager.getInstance();	// as HappyBusService.onCreate starts it
		offerBusWifi();
		assertEquals(StateMachine.FIND_DIFI, await(net::getCurrentStateMachine, StateMachine.FIND_DIFI));
		// Half a second after the network is found there is still no notification; it appears only
		// after 120 s of looper time.
		AppHost.run(500);
		assertEquals("", notificationTitle());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		String found = app.getString(R.string.notify_title_find_difi);
		assertEquals(found, await(this::notificationTitle, found));
	}

	@Test
	public void notificationOpensAppAndSettingsSwitchHidesIt() throws Exception {
		launchHome();
		offerBusWifi();
		String found = app.getString(R.string.notify_title_find_difi);
		assertEquals(found, await(this::notificationTitle, found));

		// a tap while the app is not in front opens it
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's tap intent goes to the service; delivering it makes the service start
		// MainActivity with ACTION_MAIN.
		shadowOf(nm).getNotification(11).contentIntent.send();
		deliverStartedServices();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertNotNull(opened);
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, opened.getAction());

		// the settings switch off hides it and keeps it hidden as the state moves on
		Settings.getInstans().setShowDeskTool(false);
		// The setting change arrives as a started-service intent, and the notification changes
		// only once that intent is delivered.
		deliverStartedServices();
		assertEquals("", notificationTitle());
		tapNetImage();
		await(() -> NetworkManager.getInstance().getCurrentStateMachine(), StateMachine.DIFI_CONNECTING);
		AppHost.run(300);
		assertEquals("", notificationTitle());
		// on again: the current state is shown
		Settings.getInstans().setShowDeskTool(true);
		deliverStartedServices();
		assertEquals(app.getString(R.string.notify_title_connecting_difi), notificationTitle());
	}
}
