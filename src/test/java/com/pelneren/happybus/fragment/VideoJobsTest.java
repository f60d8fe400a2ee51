/*
 * Drives the video tab end to end on a Robolectric phone: the catalogue comes from the server, a
 * tapped video starts VideoInfoActivity, and its player fragment plays episodes that setUp
 * registered with ShadowMediaPlayer. Helpers turn each user action into calls plus looper time:
 * tab and subTab click tab bars, open takes the intent the tap started and builds that activity,
 * play fires the surface callbacks, and close finishes and destroys the activity. The info field
 * holds the controller from the latest open, so close always acts on that one. Checks on visible
 * text go through texts, which walks the view tree in layout order.
 */
package com.pelneren.happybus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelneren.happybus.AppHost;
import com.pelneren.happybus.R;
import com.pelneren.happybus.StubServer;
import com.pelneren.happybus.activity.MainActivity;
import com.pelneren.happybus.activity.VideoInfoActivity;
import com.pelneren.happybus.activity.VideoPlayerActivity;
import com.pelneren.happybus.data.VideoHistory;
import com.pelneren.happybus.system.DataManager;
import com.pelneren.happybus.system.MediaManager;
import com.pelneren.happybus.system.Settings;
import com.pelneren.happybus.view.VideoItem;
import com.pelneren.ormdb.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** J13–J16: the video tab's catalogue, playing an episode, history with resume, favourites. */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
	/**
	 * Episode file names on the server; setUp registers each one with the shadow player, so a data
	 * source built by episode can be played. The tests expect 1_1 and 1_2 to be the first and
	 * second episodes of 西湖四季.
	 */
	static final String[] EPISODES = {"1_1", "1_2", "2_1", "3_1", "3_2", "3_3", "4_1", "5_1", "5_2", "6_1"};
	Application app;
	MainActivity main;
	/**
	 * Controller from the latest open call; a later open replaces it, and close drives its
	 * lifecycle.
	 */
	ActivityController<VideoInfoActivity> info;

	@Before
	public void setUp() throws Exception {
		app = AppHost.phone();
		Settings.getInstans().setIsUsed(app);
		// the phone's media player: each episode on the bus's media server lasts a minute and prepares in 0.3 s,
		// its decoder reporting a 640x360 picture
		for (String e : EPISODES) {
			// The 60000 ms duration is also the divisor behind the history percentages checked
			// later.
			ShadowMediaPlayer.addMediaInfo(episode(e), new MediaInfo(60000, 300));
		}
		// Runs for every MediaPlayer created afterwards, so the fragment's player and
		// VideoPlayerActivity's both get the picture size; the fields are private to the shadow,
		// hence reflection.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			ReflectionHelpers.setField(shadow, "videoWidth", 640);
			ReflectionHelpers.setField(shadow, "videoHeight", 360);
		});
	}

	@Test
	public void catalogueDownloadsOnceShowsCategoriesAndANewerOneTagsTheTab() throws Exception {
		main = AppHost.launch(null).get();
		AppHost.run(1500);
		// Main-looper time alone does not finish the download, so the test also waits in
		// wall-clock time.
		awaitCatalogue();
		// Changes the server's video table after the first download, so the later check finds a
		// catalogue that differs from the one the app holds.
		StubServer.call("addRow", "videos", "table_video", "新片\t\t7\t0\t0\t新上线\t600000\t1000");
		// MainActivity checks for a newer catalogue 2.5 s after the main view shows
		View videoTabTag = ((ViewGroup) main.findViewById(R.id.main_tab_bar_view)).getChildAt(1).findViewById(R.id.tab_image_tag);
		AppHost.run(2500);
		// Waits for the tag; the next line then checks it directly, so a timed-out wait shows up
		// as a plain failure.
		AppHost.until(() -> videoTabTag.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, videoTabTag.getVisibility());

		tab(MainActivity.POSION_VIDEO_PAGE);
		// Opening the video tab clears the tag that the newer catalogue raised.
		assertEquals(View.GONE, videoTabTag.getVisibility());
		ListView list = (ListView) main.findViewById(R.id.video_fragment_list);
		// Two list rows, each compared as its visible texts in layout order, with buttons and the
		// 查看更多 label left out.
		assertEquals(2, list.getCount());
		assertEquals("[纪录片, 西湖四季, 运河人家]", texts(list.getChildAt(0)).toString());
		assertEquals("[动画, 综艺, 小熊公交, 森林音乐会, 城市笑谈, 周末去哪儿]", texts(list.getChildAt(1)).toString());
		// a category's page lists all its videos; its back button returns to the catalogue
		list.getChildAt(1).findViewById(R.id.video_item_category_second).performClick();
		AppHost.run(500);
		// The second category slot of row 1 opened the 综艺 page.
		assertEquals("综艺", ((TextView) page(R.id.video_category_title)).getText().toString());
		assertShows("[城市笑谈, 周末去哪儿]", page(R.id.video_category_grid));
		page(R.id.video_category_back_btn).performClick();
		AppHost.run(500);
		// page returns null once the category page's views have left the video page.
		assertNull(page(R.id.video_category_grid));
		// one download and one check for a newer file: visiting the tab fetches nothing more
		assertEquals(2, Collections.frequency(StubServer.requests(), "GET /courser/videos/v1.su2db"));
	}

	@Test
	public void anEpisodePlaysOnTheBusWifiOnly() throws Exception {
		videoTab();
		busWifi(false);
		VideoItem first = item("西湖四季");
		first.performClick();
		// Off the bus network, the tap only shows the item's nodifi marker and starts no activity.
		assertEquals(View.VISIBLE, first.findViewById(R.id.nodifi).getVisibility());
		assertNull(shadowOf(main).getNextStartedActivity());

		busWifi(true);
		VideoInfoActivity a = open(first);
		// the full-screen player plays the video's first episode
		Intent full = new Intent(app, VideoPlayerActivity.class).putExtra("video", (Parcelable) a.getIntent().getParcelableExtra("video"));
		VideoPlayerActivity fullPlayer = Robolectric.buildActivity(VideoPlayerActivity.class, full).setup().get();
		// One second covers the 300 ms preparation, so the player should already be STARTED.
		AppHost.run(1000);
		assertEquals(episode("1_1"), shadowOf(fullPlayer.mediaPlayer).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(fullPlayer.mediaPlayer).getState());
		assertEquals("镜头里的西湖，春夏秋冬各有风景。", ((TextView) a.findViewById(R.id.video_info_description)).getText().toString());
		a.findViewById(R.id.video_info_series).performClick();
		AppHost.run(500);
		ListView series = (ListView) a.findViewById(R.id.video_info_series_list);
		// The series panel lists one numbered row per episode; list positions 0 and 1 are those
		// two episodes.
		assertEquals("[0、, 西湖四季00, 1、, 西湖四季01]", texts(series).toString());
		VideoPlayerFragment player = play(a);
		AppHost.run(2000);
		// Picking position 1 switches the fragment player to the second episode after the first
		// has played for about three seconds.
		series.performItemClick(series.getChildAt(1), 1, 1);
		AppHost.run(1000);
		ShadowMediaPlayer sp = shadowOf(player.mMediaPlayer);
		assertEquals(episode("1_2"), sp.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, sp.getState());
		int at = player.mMediaPlayer.getCurrentPosition();
		// Worked bound: 1000 ms of looper time minus 300 ms of preparation leaves about 700 ms,
		// while carrying over the first episode's position would give more than 2000 ms; so 0 < at
		// < 1000 means a fresh start.
		assertTrue("the picked episode starts from its beginning: " + at, at > 0 && at < 1000);
		AppHost.run(2000);
		// The shadow player's clock follows the looper, so 2000 ms more of app time must move
		// playback on by at least that much.
		assertTrue(player.mMediaPlayer.getCurrentPosition() >= at + 2000);

		busWifi(false);
		// Off the bus Wi-Fi, picking another episode shows the toast, keeps the second episode as
		// the data source and brings up the error view.
		series.performItemClick(series.getChildAt(0), 0, 0);
		AppHost.run(500);
		assertEquals("请连接巴士Wi-Fi后观看视频", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
		assertEquals(episode("1_2"), sp.getDataSource());
		assertEquals(View.VISIBLE, player.mErrorView.getVisibility());
	}

	@Test
	public void historyListsWatchedVideosResumesAndDeletes() throws Exception {
		videoTab();
		busWifi(true);
		VideoPlayerFragment player = play(open(item("西湖四季")));
		// Five more seconds on top of the second that play ran give the position recorded as
		// watched.
		AppHost.run(5000);
		int watched = player.mMediaPlayer.getCurrentPosition();
		close();
		// This video is opened and closed without being played, so its history entry reads 0%.
		open(item("运河人家"));
		close();

		subTab(2);
		ViewGroup grid = (ViewGroup) page(R.id.video_history_fragment_grid);
		// Newest first. Worked example: watched = 5700 ms gives 5700 * 100 / 60000 = 9 by integer
		// division, so the entry reads 已播放9%.
		assertShows("[已播放0%, 运河人家, 已播放" + watched * 100 / 60000 + "%, 西湖四季]", grid);

		// Reopening from the history grid resumes within a second of the saved position.
		player = play(open((VideoItem) grid.getChildAt(1)));
		assertEquals(watched, player.mMediaPlayer.getCurrentPosition(), 1000);
		close();

		// Edit mode shows each cell's delete button; cell 1 is 西湖四季.
		page(R.id.edit).performClick();
		grid.getChildAt(1).findViewById(R.id.delete_button).performClick();
		AppHost.run(500);
		assertShows("[已播放0%, 运河人家]", grid);
		Dao<?, ?> positions = DataManager.getInstance().getDBManager("db_video_history").getDao(VideoHistory.class);
		// The delete also removes the row from the history database; video_id 1 belongs to the
		// video just deleted.
		assertNull(positions.querySingleByCondition(positions.newCondBuilder().where("=", "video_id", 1L)));
		page(R.id.video_history_fragment_delete_all).performClick();
		AppHost.run(500);
		assertShows("[]", grid);
		assertEquals(View.VISIBLE, page(R.id.video_history_fragment_empty).getVisibility());

		// watched again after the deletes, it is stored again
		open(item("西湖四季"));
		close();
		AppHost.run(500);
		// Opening alone, without playing, stores the row again.
		assertNotNull(positions.querySingleByCondition(positions.newCondBuilder().where("=", "video_id", 1L)));
	}

	@Test
	public void favouritesAddListRemoveAndDelete() throws Exception {
		videoTab();
		busWifi(true);
		VideoInfoActivity a = open(item("西湖四季"));
		View star = a.findViewById(R.id.video_player_favorite_btn);
		// The star's selected state reflects whether the video is a favourite.
		assertFalse(star.isSelected());
		star.performClick();
		AppHost.run(300);
		close();
		subTab(1);
		ViewGroup grid = (ViewGroup) page(R.id.video_favorite_fragment_grid);
		// Favourite cells also carry a played percentage; this video was never played.
		assertShows("[已播放0%, 西湖四季]", grid);

		a = open((VideoItem) grid.getChildAt(0));
		star = a.findViewById(R.id.video_player_favorite_btn);
		// Opened from the favourites grid, the star starts selected; tapping it clears the
		// favourite, and the same grid empties once the activity closes.
		assertTrue(star.isSelected());
		star.performClick();
		AppHost.run(300);
		close();
		assertShows("[]", grid);

		// Back to the videos sub-tab, because item searches only the catalogue list.
		subTab(0);
		for (String name : new String[] {"西湖四季", "运河人家"}) {
			open(item(name)).findViewById(R.id.video_player_favorite_btn).performClick();
			AppHost.run(300);
			close();
		}
		subTab(1);
		// Favourites are listed in the order they were added, unlike history, which puts the
		// newest first.
		assertShows("[已播放0%, 西湖四季, 已播放0%, 运河人家]", grid);
		page(R.id.video_favorite_fragment_edit).performClick();
		// In edit mode, deleting cell 0 removes 西湖四季 and leaves 运河人家.
		grid.getChildAt(0).findViewById(R.id.delete_button).performClick();
		AppHost.run(500);
		assertShows("[已播放0%, 运河人家]", grid);
		page(R.id.video_favorite_fragment_delete_all).performClick();
		AppHost.run(1500);
		assertShows("[]", grid);
		assertEquals(View.VISIBLE, page(R.id.video_favorite_fragment_empty).getVisibility());
	}

	static DataSource episode(String name) {
		// Built the same way in setUp and in the assertions, so the data sources compare equal.
		return DataSource.toDataSource(StubServer.start() + "/courser/videos/media/" + name + ".mp4");
	}

	static void assertShows(String texts, View root) {
		// Waits until the texts match, then asserts, so a mismatch reports the actual texts.
		AppHost.until(() -> texts.equals(texts(root).toString()));
		assertEquals(texts, texts(root).toString());
	}

	/** The catalogue arrives on background threads, whatever the main looper's clock says. */
	void awaitCatalogue() throws InterruptedException {
		// At most 500 rounds of 20 ms, about 10 s of wall-clock time; if the categories never
		// arrive the loop just ends and later assertions fail.
		for (int i = 0; i < 500 && MediaManager.getInstance().getVideoCategory().isEmpty(); i++) {
			Thread.sleep(20);
		}
	}

	/**
	 * Shared start of three tests: launch, wait for the catalogue, open the video tab.
	 */
	void videoTab() throws Exception {
		main = AppHost.launch(null).get();
		AppHost.run(1500);
		awaitCatalogue();
		tab(MainActivity.POSION_VIDEO_PAGE);
	}

	/** A tap on a main tab (0–3). */
	void tab(int i) {
		((ViewGroup) main.findViewById(R.id.main_tab_bar_view)).getChildAt(i).findViewById(R.id.tab_root).performClick();
		// Each tap is followed by 1.5 s of looper time, so fragment changes and list updates can
		// settle.
		AppHost.run(1500);
	}

	/** A tap on the video page's own tabs: videos, favourites, history. */
	void subTab(int i) {
		((ViewGroup) page(R.id.video_page_fragment_tab_bar).findViewById(R.id.resource_tab_bar)).getChildAt(i).performClick();
		AppHost.run(1500);
	}

	/** A view of the video page. */
	View page(int id) {
		// Finds views only inside the video page and gives null when the id is absent, which the
		// category test relies on.
		return main.findViewById(R.id.video_page_fragment_root).findViewById(id);
	}

	/** The phone on the bus Wi-Fi (the manifest's SSID) or on another network. */
	void busWifi(boolean on) {
		// No broadcast is sent, so the app sees the change only when it next reads the connection
		// info, as on the next tap.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID(on ? "HappyBus" : "HomeNet");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
	}

	VideoItem item(String name) {
		// Depth-first over the list's current child views; only rows laid out at that moment can
		// match.
		for (View v : views(main.findViewById(R.id.video_fragment_list))) {
			if (v instanceof VideoItem && name.equals(((TextView) v.findViewById(R.id.video_item_title)).getText().toString())) {
				return (VideoItem) v;
			}
		}
		throw new AssertionError("no video " + name);
	}

	/** A tap on a video: the system starts the activity the app asked for. */
	VideoInfoActivity open(VideoItem item) {
		item.performClick();
		// The intent the tap asked the system to start; the test builds and sets up the activity
		// from it by hand.
		Intent next = shadowOf(main).getNextStartedActivity();
		// Kept in info so that close can finish and destroy this activity.
		info = Robolectric.buildActivity(VideoInfoActivity.class, next).setup();
		AppHost.run(500);
		return info.get();
	}

	/** The window system creates the player's surface; the fragment then plays its episode. */
	VideoPlayerFragment play(VideoInfoActivity a) {
		// The fragment is looked up by the tag the activity gave it.
		VideoPlayerFragment player = (VideoPlayerFragment) a.getSupportFragmentManager().findFragmentByTag("VideoInfoActivity");
		// The callbacks are copied first, so changes to the callback list during surfaceCreated
		// cannot upset the loop.
		for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(player.mVideoView).getFakeSurfaceHolder().getCallbacks())) {
			cb.surfaceCreated(player.mVideoView.getHolder());
		}
		AppHost.run(1000);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.mMediaPlayer).getState());
		return player;
	}

	/** The back button; the system then destroys the finished activity. */
	void close() {
		info.get().findViewById(R.id.video_player_back_btn).performClick();
		// The back button must finish the activity; the lifecycle calls after it play the system's
		// part.
		assertTrue(info.get().isFinishing());
		info.pause().stop().destroy();
		// Lets anything posted during destroy run before the next step.
		AppHost.run(1500);
	}

	/**
	 * Pre-order: the view itself, then each child's subtree in index order, which is the layout
	 * order texts relies on.
	 */
	static List<View> views(View v) {
		List<View> all = new ArrayList<>();
		all.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				all.addAll(views(((ViewGroup) v).getChildAt(i)));
			}
		}
		return all;
	}

	/** The non-empty texts shown (visible) under a view, in layout order. */
	static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		for (View v : views(root)) {
			// Keeps shown, non-empty TextViews, but skips buttons (a Button is a TextView) and the
			// 查看更多 label.
			if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0 && !"查看更多".equals(((TextView) v).getText().toString())
					&& !(v instanceof android.widget.Button)) {
				texts.add(((TextView) v).getText().toString());
			}
		}
		return texts;
	}
}
