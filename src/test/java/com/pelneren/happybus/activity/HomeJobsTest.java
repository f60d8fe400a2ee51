/*
 * Robolectric tests that run the home page's jobs (notice banner, sharing, feedback, client
 * updates, about and exit, push clicks) from their screens against the stub server. Each test
 * starts the app through home() or loggedInHome(), taps views, and waits with AppHost.until for
 * the stub server or the main looper to answer. Results are read from Robolectric shadows (started
 * activities and services, dialogs, toasts, notifications) and from the request lines in
 * StubServer.requests(). setUp empties static state in the analytics, feedback and share SDK
 * classes and the update service, so one test's records never reach another's assertions.
 */
package com.pelneren.happybus.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelneren.happybus.AppHost;
import com.pelneren.happybus.R;
import com.pelneren.happybus.StubServer;
import com.pelneren.happybus.system.AcountManager;
import com.pelneren.happybus.system.ClientManager;
import com.pelneren.happybus.system.Settings;
import com.pelneren.happybus.update.ClientUpdate;
import com.pelneren.happybus.update.ClientUpdateService;
import com.pelneren.happybus.view.ClientUpdateDialog;
import com.pelneren.happybus.view.ClientUpdateProgressDialog;
import com.pelneren.happybus.view.TaskBubbleView;
import com.pelneren.util.StringHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.socialize.controller.UMServiceFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Issue 13 (J26–J31): the home notice banner, sharing for internet time, feedback, client
 * updates, about and exit, and push clicks, each from its screen against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
	static final String USER = "13800000013", PASSWORD = "secret13";
	/**
	 * The request line each update check leaves in StubServer.requests(); home() counts it to know
	 * when a start's check has been made.
	 */
	static final String VER_TXT = "GET /courser/client/ver.txt";
	Application app;

	@Before
	public void setUp() throws Exception {
		app = AppHost.phone();
		// These SDK classes keep static state that outlives a single test, so it is emptied here
		// before each one.
		ReflectionHelpers.<Map<?, ?>>getStaticField(UMServiceFactory.class, "SERVICES").clear();
		// A static flag that an earlier test's download may have left set; it is cleared so every
		// test starts with no download running.
		ClientUpdateService.isDownloading = false;
		StubServer.addAccount(USER, StringHelper.getMD5Key(PASSWORD));
		Settings.getInstans().setIsUsed(app);
		// EVENTS and OPENED are the lists the assertions read, so they must hold only this test's
		// entries.
		MobclickAgent.EVENTS.clear();
		FeedbackAgent.OPENED.clear();
	}

	/** J26: the banner shows the first notice; a tap goes where its action says. */
	@Test
	public void noticeBannerShowsNoticeAndTapGoesWhereItsActionSays() throws Exception {
		MainActivity main = loggedInHome().get();
		TaskBubbleView bubble = main.findViewById(R.id.task_bubble_vew);
		TextView notice = bubble.findViewById(R.id.notic_text);
		// The banner shows only once its notice fetch has answered, so the test waits for it to
		// become visible.
		AppHost.until(() -> bubble.getVisibility() == View.VISIBLE);
		assertEquals("做任务，赢取免费上网时间！", notice.getText().toString());
		notice.performClick();
		assertEquals(TaskActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.GONE, bubble.getVisibility());

		ViewPager pager = main.findViewById(R.id.main_pager);
		// Each id is lower than the one before, so each new row comes first and becomes the
		// banner's notice. "video" selects main page 1 and "game" page 2.
		tapNotice(bubble, 0, "video", "");
		assertEquals(1, pager.getCurrentItem());
		tapNotice(bubble, -1, "game", "org.example.puzzle");
		assertEquals(2, pager.getCurrentItem());
		ViewPager resources = main.findViewById(R.id.resource_fragment_pager);
		assertEquals(0, resources.getCurrentItem());
		// "app" moves the resource pager inside the main pager from page 0 to page 1.
		tapNotice(bubble, -2, "app", "");
		assertEquals(1, resources.getCurrentItem());
		tapNotice(bubble, -3, "www", "127.0.0.1/notice");
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1/notice", browser.getDataString());
		// Each tap records an analytics event with an "action" attribute; the first tap's "task"
		// plus the four tapNotice calls give five entries, in order.
		List<String> actions = new ArrayList<>();
		for (MobclickAgent.Event e : MobclickAgent.EVENTS) {
			if (e.attributes != null && e.attributes.containsKey("action")) actions.add(e.attributes.get("action"));
		}
		assertEquals(Arrays.asList("task", "video", "game", "app", "www"), actions);
	}

	/** A new notice that comes first (a lower id) is published; the banner fetches it and it is tapped. */
	static void tapNotice(TaskBubbleView bubble, int id, String action, String param) throws InterruptedException {
		String text = "公告 " + action;
		// The row's fields are tab-separated in the order id, text, action, param.
		StubServer.call("addRow", "notices", "notice", id + "\t" + text + "\t" + action + "\t" + param);
		// Fetching again directly makes the banner pick up the new row without a restart.
		bubble.fetchNotice();
		TextView notice = bubble.findViewById(R.id.notic_text);
		// Waiting for this exact text makes sure the new notice, and not the previous one, is the
		// one clicked.
		AppHost.until(() -> bubble.getVisibility() == View.VISIBLE && notice.getText().toString().equals(text));
		notice.performClick();
		// Gives the click's navigation and analytics event time to finish before the caller
		// asserts.
		AppHost.run(200);
	}

	/** J27: a share from settings is reported to the server; its message shows; the time is refreshed. */
	@Test
	public void shareFromSettingsEarnsInternetTime() throws Exception {
		MainActivity main = loggedInHome().get();
		long before = AcountManager.getInstance().getAccount().residualTime;
		SettingActivity settings = openSettings(main);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.id_setting_share_gift).getVisibility());
		settings.findViewById(R.id.setting_share).performClick();
		AppHost.until(() -> toasts().contains("分享成功，获赠1天免费上网时间"));
		// A gift of one day is 86400 seconds, and up to 60 seconds less is accepted: with before =
		// 1000, any value from 87340 passes.
		AppHost.until(() -> AcountManager.getInstance().getAccount().residualTime >= before + 86400 - 60);
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.id_setting_share_gift).getVisibility());
		List<String> requests = StubServer.requests();
		int shared = requests.indexOf("POST /courser/invoke share_courser");
		// share_courser must come before the last account request, which shows the time was
		// refreshed after the share was reported.
		assertTrue(shared >= 0 && shared < requests.lastIndexOf("POST /courser/invoke account"));

		// the reward is had once: a second share is only a share
		settings.findViewById(R.id.setting_share).performClick();
		AppHost.until(() -> toasts().contains("分享成功"));
		// The count stays at 1, so the second share sends no share_courser request.
		assertEquals(1, count("POST /courser/invoke share_courser"));
	}

	/** J28: feedback opens through the feedback SDK. */
	@Test
	public void feedbackOpensFromSettings() throws Exception {
		SettingActivity settings = openSettings(home().get());
		settings.findViewById(R.id.id_setting_feedback).performClick();
		// OPENED records the class of each activity that opened feedback.
		assertEquals(Arrays.asList(SettingActivity.class.getName()), FeedbackAgent.OPENED);
	}

	/** J29: a newer version is offered at start; "ignore" remembers it and the next start stays quiet. */
	@Test
	public void newerVersionOfferedAtStartAndIgnoreRemembered() throws Exception {
		// The arguments are the new version, its notes and the versions forced to update; the
		// empty array, unlike the {"1.0"} of the forced tests, leaves this version 1.0 free to
		// ignore 1.1.
		StubServer.call("setClientVersion", "1.1", "修复若干问题", new String[0]);
		home();
		AppHost.until(() -> ShadowDialog.getLatestDialog() instanceof ClientUpdateDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("最新版本: 1.1", ((TextView) dialog.findViewById(R.id.client_update_version)).getText().toString());
		dialog.findViewById(R.id.client_btn_ignore).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(ClientUpdate.isIgnore(app, "1.1"));

		// home() waits for the second start's check to be made, so an unchanged dialog count means
		// it offered nothing.
		int shown = ShadowDialog.getShownDialogs().size();
		home();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	/** J29: "update" downloads the rest of a partly downloaded file, shows progress and installs it. */
	@Test
	public void updateResumesDownloadAndInstalls() throws Exception {
		StubServer.call("setClientVersion", "1.1", "修复若干问题", new String[0]);
		// The full file is fetched straight from the stub server, both to seed a partial download
		// and to compare with the installed file.
		byte[] apk = get(StubServer.start() + "/courser/client/com.pelneren.happybus_1.1.apk");
		home();
		AppHost.until(() -> ShadowDialog.getLatestDialog() instanceof ClientUpdateDialog);
		File dir = new File(ClientManager.getInstance().getApkDir());
		dir.mkdirs();
		// The first 10000 bytes are stored under the .tmp name; the finished file must still equal
		// the whole download, so only the rest may be appended.
		try (FileOutputStream part = new FileOutputStream(new File(dir, "update_1.1.apk.tmp"))) {
			part.write(apk, 0, 10000);
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.client_btn_update).performClick();

		runUpdateService();
		Intent[] install = new Intent[1];
		// The one-element array lets the lambda keep the intent it pops, since
		// getNextStartedActivity removes each intent it returns.
		AppHost.until(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		File file = new File(dir, "update_1.1.apk");
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// Both paths are made canonical, so two spellings of the same file still compare equal.
		assertEquals(file.getCanonicalFile(), new File(install[0].getData().getPath()).getCanonicalFile());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 908 is there once the download ends and is gone 1500 ms later.
		assertNotNull(shadowOf(nm).getNotification(908));
		AppHost.run(1500);
		assertNull(shadowOf(nm).getNotification(908));
	}

	/** J29: a forced version has no "ignore"; refusing it closes the app. */
	@Test
	public void forcedVersionCannotBeIgnoredAndRefusingCloses() throws Exception {
		StubServer.call("setClientVersion", "1.1", "重要更新", new String[] {"1.0"});
		MainActivity main = home().get();
		AppHost.until(() -> ShadowDialog.getLatestDialog() instanceof ClientUpdateDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.client_btn_ignore).getVisibility());
		// Back on the dialog stands for refusing the forced update.
		dialog.onBackPressed();
		AppHost.run(100);
		assertTrue(main.isFinishing());
	}

	/** J29: a forced update downloads under a progress dialog fed by the service's broadcasts, then closes the app. */
	@Test
	public void forcedUpdateShowsProgressInstallsAndCloses() throws Exception {
		StubServer.call("setClientVersion", "1.1", "重要更新", new String[] {"1.0"});
		MainActivity main = home().get();
		AppHost.until(() -> ShadowDialog.getLatestDialog() instanceof ClientUpdateDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.client_btn_update).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ClientUpdateProgressDialog);
		runUpdateService();
		AppHost.until(main::isFinishing);
		// The progress bar, fed by the service's broadcasts, must have reached 100 by the time the
		// app closes.
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.update_dlg_progressbar)).getProgress());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	/** J29: from settings the check runs on demand, says when there is nothing newer, else offers it. */
	@Test
	public void checkFromSettingsOnDemand() throws Exception {
		SettingActivity settings = openSettings(home().get());
		settings.findViewById(R.id.setting_update_view).performClick();
		AppHost.until(() -> toasts().contains("当前已是最新版本"));
		StubServer.call("setClientVersion", "1.1", "修复若干问题", new String[0]);
		settings.findViewById(R.id.setting_update_view).performClick();
		AppHost.until(() -> ShadowDialog.getLatestDialog() instanceof ClientUpdateDialog);
		assertEquals("最新版本: 1.1", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.client_update_version))
				.getText().toString());
	}

	/** J30: the about dialog shows the version; exit from settings (refusing a forced update) closes the app. */
	@Test
	public void aboutShowsVersionAndExitFromSettingsCloses() throws Exception {
		ActivityController<MainActivity> home = home();
		SettingActivity settings = openSettings(home.get());
		settings.findViewById(R.id.setting_about).performClick();
		TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.client_version);
		assertEquals("当前版本号：1.0", version.getText().toString());
		ShadowDialog.getLatestDialog().dismiss();

		StubServer.call("setClientVersion", "1.1", "重要更新", new String[] {"1.0"});
		settings.findViewById(R.id.setting_update_view).performClick();
		AppHost.until(() -> ShadowDialog.getLatestDialog() instanceof ClientUpdateDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.client_btn_update).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ClientUpdateProgressDialog);
		// Cancelling the forced download starts MainActivity with an exit intent; handing it to
		// the running home through newIntent makes it finish.
		progress.findViewById(R.id.update_dlg_cancle).performClick();
		Intent exit = shadowOf(settings).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
		home.newIntent(exit);
		assertTrue(home.get().isFinishing());
	}

	/** J31: a push click opens the tab its action names. */
	@Test
	public void pushClickOpensTheTabItsActionNames() throws Exception {
		MainActivity main = home().get();
		// The push SDK's extra carries the custom JSON whose "action" names the tab to open.
		Intent click = new Intent(app, NotifyActivity.class).putExtra("xg_push_custom_content", "{\"action\":\"video\"}");
		NotifyActivity notify = Robolectric.buildActivity(NotifyActivity.class, click).setup().get();
		assertTrue(notify.isFinishing());
		Intent entry = shadowOf(notify).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), entry.getComponent().getClassName());
		// NotifyActivity finishes at once and forwards the push to MainActivity as entry_flag 6.
		assertEquals(6, entry.getIntExtra("entry_flag", -1));
		AppHost.run(200);
		// "video" opens main page 1, as the banner's "video" notice does.
		assertEquals(1, ((ViewPager) main.findViewById(R.id.main_pager)).getCurrentItem());
	}

	// ---------------------------------------------------------------- helpers

	/** The launcher starts the app; returns once the start's update check has been made. */
	ActivityController<MainActivity> home() throws InterruptedException {
		// Counted before the launch, so a check left by an earlier start cannot satisfy the wait.
		int checks = count(VER_TXT);
		ActivityController<MainActivity> main = AppHost.launch(null);
		AppHost.until(() -> count(VER_TXT) > checks);
		// Lets the answer to the check be handled, for example an update dialog shown, before the
		// caller looks.
		AppHost.run(300);
		return main;
	}

	ActivityController<MainActivity> loggedInHome() throws InterruptedException {
		ActivityController<MainActivity> main = home();
		AcountManager.getInstance().login(USER, PASSWORD);
		// Waits for the account info itself rather than the login state, so callers can read
		// residualTime at once.
		AppHost.until(() -> AcountManager.getInstance().getAcountInfo() != null);
		return main;
	}

	/** The home page's settings button. */
	static SettingActivity openSettings(MainActivity main) {
		main.findViewById(R.id.id_home_setting).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
	}

	/** The system starting ClientUpdateService as the app asked (activities started before are set aside). */
	void runUpdateService() {
		// Started services are popped in order until ClientUpdateService's start intent is found;
		// the others are dropped.
		Intent start;
		do {
			start = shadowOf(app).getNextStartedService();
		} while (!ClientUpdateService.class.getName().equals(start.getComponent().getClassName()));
		// Drains intents started earlier so the next getNextStartedActivity returns only what the
		// service starts, such as the install intent.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		// Creates the service and delivers its start intent with flags 0 and start id 1, as the
		// system would.
		Robolectric.buildService(ClientUpdateService.class, start).create().startCommand(0, 1);
	}

	/**
	 * Counts exact matches of a request line among all the stub server has logged.
	 */
	static int count(String request) {
		int n = 0;
		for (String r : StubServer.requests()) {
			if (r.equals(request)) n++;
		}
		return n;
	}

	static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Toasts use a custom view, so the text is read from its toast_text view in the order they
	 * were shown.
	 */
	static List<String> toasts() {
		List<String> texts = new ArrayList<>();
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			texts.add(((TextView) t.getView().findViewById(R.id.toast_text)).getText().toString());
		}
		return texts;
	}
}
