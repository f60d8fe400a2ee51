/*
 * Tests the resource tab of MainActivity: the game and app lists filled from StubServer,
 * AppInfoActivity and ScreenShotActivity, and the download, pause, resume, install, update, delete
 * and failure paths of AppManager's downloads. resourceTab launches MainActivity and waits for the
 * game list; subTab switches between games, apps and downloads; openInfo taps a list row and
 * builds the details activity from the intent it started. install plays the installer by adding a
 * package with a launcher activity to the shadow package manager and can send the matching
 * broadcast. While a test holds the lock that server() returns, StubServer answers nothing, which
 * lets the download tests catch a download part way.
 */
package com.pelneren.happybus.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelneren.base.BaseView;
import com.pelneren.happybus.AppHost;
import com.pelneren.happybus.R;
import com.pelneren.happybus.StubServer;
import com.pelneren.happybus.activity.AppInfoActivity;
import com.pelneren.happybus.activity.MainActivity;
import com.pelneren.happybus.activity.ScreenShotActivity;
import com.pelneren.happybus.data.App;
import com.pelneren.happybus.data.AppStatus;
import com.pelneren.happybus.message.AppStateReceiver;
import com.pelneren.happybus.system.AppManager;
import com.pelneren.happybus.system.ClientManager;
import com.pelneren.happybus.system.Settings;
import com.umeng.analytics.MobclickAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** J17–J19: the resource tab's game and app lists, an app's details, and its download, install and run. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
	Application app;
	/**
	 * The current MainActivity controller, kept so a test can destroy it and launch again.
	 */
	ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		app = AppHost.phone();
		Settings.getInstans().setIsUsed(app);
	}

	@Test
	public void gameAndAppListsShowTheServersRowsAndANewListTagsTheTab() throws Exception {
		MainActivity activity = resourceTab();
		assertEquals(new HashSet<>(Arrays.asList("拼图大师", "极速飞车")), texts(activity, R.id.game_fragment_view, R.id.game_item_name));
		subTab(activity, 1);
		AppHost.until(() -> !texts(activity, R.id.app_fragment_view, R.id.game_item_name).isEmpty());
		assertEquals(new HashSet<>(Arrays.asList("天气早知道", "随手记")), texts(activity, R.id.app_fragment_view, R.id.game_item_name));
		// the list just fetched is not new
		final int[] answer = {-1};
		AppManager.getInstance().hasNewApps(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answer[0] = msg.arg1;
			}
		});
		AppHost.until(() -> answer[0] != -1);
		assertEquals(2, answer[0]);

		// A chess row is added, and after a relaunch the fetched list differs from the stored one:
		// the resource tab's tag shows, then hides once that page opens.
		StubServer.call("addRow", "games", "table_app", "org.example.chess\t${BASE}/courser/games/icon/org.example.chess.png\t象棋"
				+ "\t楚河汉界，一决高下。\t1.0\t${BASE}/courser/games/apk/org.example.chess_1.0.apk\t${SIZE:appinfo_apk_url}\t1"
				+ "\t${BASE}/courser/games/snap/org.example.chess_1.png\t0\t5");
		main.pause().stop().destroy();
		main = AppHost.launch(null);
		MainActivity again = main.get();
		// Waits until the tab bar has a child at the resource index and that child's tag is
		// visible.
		AppHost.until(() -> again.findViewById(R.id.main_tab_bar_view) != null
				&& ((ViewGroup) again.findViewById(R.id.main_tab_bar_view)).getChildCount() > MainActivity.POSION_RES_PAGE
				&& mainTabTag(again).getVisibility() == View.VISIBLE);
		again.setCurrentPage(MainActivity.POSION_RES_PAGE);
		AppHost.until(() -> !texts(again, R.id.game_fragment_view, R.id.game_item_name).isEmpty());
		assertEquals(View.GONE, mainTabTag(again).getVisibility());
		assertEquals(new HashSet<>(Arrays.asList("拼图大师", "极速飞车", "象棋")), texts(again, R.id.game_fragment_view, R.id.game_item_name));
	}

	@Test
	public void appDetailsAndScreenshotsOpen() throws Exception {
		AppInfoActivity info = openInfo(resourceTab(), R.id.game_fragment_view, "拼图大师").get();
		assertEquals("拼图大师", text(info, R.id.app_info_name));
		assertTrue(text(info, R.id.app_info_type_size).contains("版本：1.2"));
		assertEquals("经典拼图，上百关卡等你挑战。", text(info, R.id.app_info_description));
		boolean logged = false;
		for (MobclickAgent.Event e : MobclickAgent.EVENTS) {
			logged |= e.id.equals("app_info") && "拼图大师".equals(e.attributes.get("app_name"));
		}
		assertTrue(logged);
		ViewGroup shots = (ViewGroup) info.findViewById(R.id.app_info_shots_view_container);
		List<View> frames = views(shots, R.id.app_shot);
		assertEquals(2, frames.size());
		AppHost.until(() -> ((ImageView) frames.get(1)).getDrawable() != null);
		assertEquals(View.VISIBLE, shots.getVisibility());

		frames.get(1).performClick();
		Intent shot = shadowOf(info).getNextStartedActivity();
		assertEquals(ScreenShotActivity.class.getName(), shot.getComponent().getClassName());
		ScreenShotActivity viewer = Robolectric.buildActivity(ScreenShotActivity.class, shot).setup().get();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.screen_shot_pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		AppHost.until(() -> {
			if (views(pager, R.id.app_shot).size() != 2) {
				return false;
			}
			for (View v : views(pager, R.id.app_shot)) {
				if (((ImageView) v).getDrawable() == null) {
					return false;
				}
			}
			return true;
		});
	}

	@Test
	public void appDownloadsPausesResumesInstallsAndOpens() throws Exception {
		MainActivity activity = resourceTab();
		ActivityController<AppInfoActivity> details = openInfo(activity, R.id.game_fragment_view, "极速飞车");
		AppInfoActivity info = details.get();
		String apk = ClientManager.getInstance().getApkDir() + "/org.example.racer_2.0.apk";
		synchronized (server()) {
			// the server answers nothing while the test holds it: the download is under way
			info.findViewById(R.id.app_info_download_free_btn).performClick();
			// 200 ms lets the click's UI state appear while the held server keeps the download
			// from finishing.
			AppHost.run(200);
			assertEquals(View.VISIBLE, info.findViewById(R.id.app_info_download_view).getVisibility());
			assertEquals("正在下载", text(info, R.id.app_info_download_status));
			// The details screen is destroyed but the download goes on, with a badge of 1 on the
			// downloads item.
			details.pause().stop().destroy();
			subTab(activity, 2);
			assertEquals("1", badge(activity).getText().toString());
			assertEquals("正在下载", text(activity, R.id.download_item_status));
			// The row's button pauses the running download.
			activity.findViewById(R.id.download_item_btn).performClick();
			AppHost.run(200);
			assertEquals("已暂停", text(activity, R.id.download_item_status));
		}
		// After the lock is released, the paused download stays paused for 1 s and writes no apk.
		AppHost.run(1000);
		assertEquals("已暂停", text(activity, R.id.download_item_status));
		assertFalse(new File(apk).exists());

		// Cleared so that only the resumed download's broadcasts are counted.
		shadowOf(app).clearBroadcastIntents();
		activity.findViewById(R.id.download_item_btn).performClick();
		AppHost.until(() -> new File(apk).exists());
		AppHost.run(500);
		assertArrayEquals(serverFile("/courser/games/apk/org.example.racer_2.0.apk"), Files.readAllBytes(new File(apk).toPath()));
		List<Integer> progress = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (AppStateReceiver.ACTION_APP_STATE.equals(i.getAction())) {
				progress.add(i.getIntExtra(AppStateReceiver.EXTRA_PROGRESS, -1));
			}
		}
		// waiting, then the download's steps up to 100, then downloaded
		assertTrue(progress.toString(), progress.size() > 4 && progress.get(2) > 0 && progress.get(2) < 100);
		for (int i = 1; i < progress.size(); i++) {
			assertTrue(progress.toString(), progress.get(i - 1) <= progress.get(i));
		}
		assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.download_item_tip_view).getVisibility());
		assertEquals("下载完成", text(activity, R.id.download_item_tip_status));
		assertEquals(View.GONE, badge(activity).getVisibility());

		// The same button now starts the installer: a VIEW intent of the package-archive type on
		// the apk path.
		activity.findViewById(R.id.download_item_btn).performClick();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk, install.getData().getPath());
		// Once the package is added, the finished row leaves the downloads list.
		install("org.example.racer", "2.0", Intent.ACTION_PACKAGE_ADDED);
		AppHost.run(500);
		assertEquals(0, ((ListView) activity.findViewById(R.id.download_fragment_list)).getCount());

		subTab(activity, 0);
		info = openInfo(activity, R.id.game_fragment_view, "极速飞车").get();
		assertEquals("打开", text(info, R.id.app_info_download_btn_status));
		info.findViewById(R.id.app_info_download_btn_status).performClick();
		Intent run = shadowOf(app).getNextStartedActivity();
		assertEquals("org.example.racer", run.getComponent().getPackageName());
	}

	@Test
	public void anOutdatedAppUpdatesAndADownloadIsDeleted() throws Exception {
		// Version 0.9 is installed with no broadcast, so it is already on the phone when the app
		// starts.
		install("org.example.notes", "0.9", null);
		MainActivity activity = resourceTab();
		subTab(activity, 1);
		AppHost.until(() -> !texts(activity, R.id.app_fragment_view, R.id.game_item_name).isEmpty());
		AppInfoActivity notes = openInfo(activity, R.id.app_fragment_view, "随手记").get();
		// the list offers 1.0: not "open" but the download
		assertEquals(View.VISIBLE, notes.findViewById(R.id.app_info_download_btn_view).getVisibility());
		assertEquals(View.GONE, notes.findViewById(R.id.app_info_download_btn_status).getVisibility());
		notes.findViewById(R.id.app_info_download_free_btn).performClick();
		AppHost.until(() -> notes.findViewById(R.id.app_info_download_btn_status).getVisibility() == View.VISIBLE);
		assertEquals("安装", text(notes, R.id.app_info_download_btn_status));
		notes.findViewById(R.id.app_info_download_btn_status).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
		// The replaced package now has the listed version 1.0, so the button turns to the open
		// text.
		install("org.example.notes", "1.0", Intent.ACTION_PACKAGE_REPLACED);
		AppHost.run(500);
		assertEquals("打开", text(notes, R.id.app_info_download_btn_status));

		ActivityController<AppInfoActivity> weather = openInfo(activity, R.id.app_fragment_view, "天气早知道");
		String apk = ClientManager.getInstance().getApkDir() + "/org.example.weather_3.1.apk";
		synchronized (server()) {
			weather.get().findViewById(R.id.app_info_download_free_btn).performClick();
			weather.pause().stop().destroy();
			subTab(activity, 2);
			ListView list = (ListView) activity.findViewById(R.id.download_fragment_list);
			assertEquals(1, list.getCount());
			// A long click on the only row, then its button, deletes the download. The list
			// empties while the server is held.
			list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
			activity.findViewById(R.id.download_item_btn).performClick();
			AppHost.run(200);
			assertEquals(0, list.getCount());
		}
		// After release and 1 s, neither the apk nor its .temp file exists, and no cached download
		// is left for weather.
		AppHost.run(1000);
		assertFalse(new File(apk).exists());
		assertFalse(new File(apk + ".temp").exists());
		for (App task : AppManager.getInstance().getDownloadCache()) {
			assertNotEquals("org.example.weather", task.pkgName);
		}
	}

	@Test
	public void aDownloadWhoseFileIsMissingFails() throws Exception {
		// The row's apk URL names a file the server does not have, so the download fails both in
		// the details text and in the downloads row.
		StubServer.call("addRow", "games", "table_app", "org.example.gone\t\t消失的游戏\t文件已下架。\t1.0"
				+ "\t${BASE}/courser/games/apk/gone/org.example.gone_1.0.bin\t4096\t1\t\t0\t6");
		MainActivity activity = resourceTab();
		AppInfoActivity info = openInfo(activity, R.id.game_fragment_view, "消失的游戏").get();
		info.findViewById(R.id.app_info_download_free_btn).performClick();
		AppHost.until(() -> text(info, R.id.app_info_download_status).equals("下载失败"));
		subTab(activity, 2);
		assertEquals("下载失败", text(activity, R.id.download_item_status));
		assertEquals(AppStatus.STATUS_DOWNLOAD_FAILED, AppManager.getInstance().getDownloadCache().get(0).getStatus());
	}

	/** MainActivity started from the launcher, on its resource tab with the game list loaded. */
	MainActivity resourceTab() {
		main = AppHost.launch(null);
		AppHost.run(1500);
		MainActivity activity = main.get();
		activity.setCurrentPage(MainActivity.POSION_RES_PAGE);
		AppHost.until(() -> !texts(activity, R.id.game_fragment_view, R.id.game_item_name).isEmpty());
		return activity;
	}

	/** Taps the resource tab bar's item: 0 games, 1 apps, 2 downloads. */
	static void subTab(MainActivity activity, int index) {
		tabItem(activity, index).performClick();
		AppHost.run(1500);
	}

	/** Taps the app in the list and opens the details screen its tap starts. */
	ActivityController<AppInfoActivity> openInfo(MainActivity activity, int listId, String name) {
		// Each row whose name matches is clicked through its nearest BaseView ancestor rather than
		// the name text.
		for (View v : views(activity.findViewById(listId), R.id.game_item_name)) {
			if (name.equals(((TextView) v).getText().toString())) {
				while (!(v instanceof BaseView)) {
					v = (View) v.getParent();
				}
				v.performClick();
			}
		}
		// The details activity is built from the intent the tap recorded and given 1 s to load.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppInfoActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<AppInfoActivity> info = Robolectric.buildActivity(AppInfoActivity.class, intent).setup();
		AppHost.run(1000);
		return info;
	}

	/** The installer's part: the package (with a launcher activity) is on the phone; action is the broadcast it sends. */
	void install(String pkg, String version, String action) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.installPackage(info);
		// Besides the package, a launcher activity with a MAIN and LAUNCHER filter is added, so
		// launcher lookups for pkg resolve. A null action installs without a broadcast.
		ComponentName launcher = new ComponentName(pkg, pkg + ".MainActivity");
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);
		if (action != null) {
			app.sendBroadcast(new Intent(action, Uri.fromParts("package", pkg, null)));
		}
	}

	static Object server() throws ClassNotFoundException {
		// its requests are answered under the class's lock
		return Class.forName("stubserver.StubServer", true, ClassLoader.getSystemClassLoader());
	}

	static byte[] serverFile(String path) throws Exception {
		// Reads the file at the URL that start() returns plus path, for a byte-for-byte match with
		// the download.
		try (InputStream in = new URL(StubServer.start() + path).openStream()) {
			return in.readAllBytes();
		}
	}

	/** The resource tab bar's item (the video page has a tab bar of the same layout). */
	static View tabItem(MainActivity activity, int index) {
		View bar = activity.findViewById(R.id.resource_fragment_tab_bar);
		return ((ViewGroup) bar.findViewById(R.id.resource_tab_bar)).getChildAt(index);
	}

	static TextView badge(MainActivity activity) {
		// The count badge sits on item 2, the downloads item.
		return (TextView) tabItem(activity, 2).findViewById(R.id.resource_item_text_tip);
	}

	static View mainTabTag(MainActivity activity) {
		return ((ViewGroup) activity.findViewById(R.id.main_tab_bar_view)).getChildAt(MainActivity.POSION_RES_PAGE)
				.findViewById(R.id.tab_image_tag);
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static HashSet<String> texts(android.app.Activity activity, int rootId, int id) {
		HashSet<String> texts = new HashSet<>();
		for (View v : views(activity.findViewById(rootId), id)) {
			texts.add(((TextView) v).getText().toString());
		}
		return texts;
	}

	/**
	 * Depth-first search that includes root itself. A null root gives an empty list, so texts on a
	 * list not yet shown returns an empty set and the until loops keep waiting.
	 */
	static List<View> views(View root, int id) {
		List<View> found = new ArrayList<>();
		if (root == null) {
			return found;
		}
		if (root.getId() == id) {
			found.add(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), id));
			}
		}
		return found;
	}
}
