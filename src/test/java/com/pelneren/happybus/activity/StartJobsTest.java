/*
 * Drives MainActivity and BusSignalActivity under Robolectric through the start-up jobs: the
 * first-run guide pager and its one shortcut broadcast, a later launch that goes straight home,
 * the entry_flag extra choosing a tab or sub-page, the double-back exit, and the bus launcher
 * entry. setUp gives every test a fresh phone from AppHost.phone. Each test then launches with
 * AppHost.launch and advances time with AppHost.run, so timed splash and guide animations can end.
 * Tests that must skip the guide first mark the app as used through Settings. The flag and back
 * helpers build the intents and key events the tests feed in, and shortcutBroadcasts counts the
 * shortcut requests sent.
 */
package com.pelneren.happybus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.pelneren.happybus.AppHost;
import com.pelneren.happybus.R;
import com.pelneren.happybus.system.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/** The start (J1, J39): launcher entries, first-run guide and shortcut, entry commands, double-back exit. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	/**
	 * The phone's Application, new for every test; package-manager queries and the broadcast count
	 * read through it.
	 */
	Application app;

	@Before
	public void setUp() {
		// one frame per AppHost.run step, so animations keep their length
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
		app = AppHost.phone();
	}

	@Test
	public void firstLaunchShowsGuideSendsShortcutOnceAndLastPageLeadsHome() {
		// A null intent is a plain launcher start. No used flag is set, so the guide shows and the
		// home pager has no adapter until the guide ends.
		ActivityController<MainActivity> first = AppHost.launch(null);
		MainActivity main = first.get();
		AppHost.run(1500);
		assertEquals(View.VISIBLE, main.mGuidePager.getVisibility());
		assertNull(main.mPager.getAdapter());
		// Pages 1 to count-1 are turned one by one with 500 ms each; for a four-page guide that is
		// pages 1, 2 and 3, and reaching the last page leads home.
		for (int page = 1; page < main.mGuidePager.getAdapter().getCount(); page++) {
			main.mGuidePager.setCurrentItem(page);
			AppHost.run(500);
		}
		AppHost.run(1500);
		assertEquals(View.GONE, main.mGuidePager.getVisibility());
		assertEquals(View.GONE, main.mEntryView.getVisibility());
		assertEquals(MainActivity.POSION_HOME_PAGE, main.mPager.getCurrentItem());
		assertTrue(main.fmList.get(main.TAB_TAG_1).getView().isShown());
		// The first activity is destroyed and the app launched again, and across both launches
		// exactly one INSTALL_SHORTCUT broadcast must have been sent.
		first.pause().stop().destroy();
		AppHost.launch(null);
		AppHost.run(500);
		assertEquals(1, shortcutBroadcasts());
	}

	@Test
	public void laterLaunchGoesStraightHome() {
		// A first launch, destroyed at once, uses up the guide, so the second launch has the guide
		// pager gone before any time passes.
		AppHost.launch(null).pause().stop().destroy();
		MainActivity main = AppHost.launch(null).get();
		assertEquals(View.GONE, main.mGuidePager.getVisibility());
		AppHost.run(2000);
		assertEquals(View.GONE, main.mEntryView.getVisibility());
		assertEquals(MainActivity.POSION_HOME_PAGE, main.mPager.getCurrentItem());
		assertTrue(main.fmList.get(main.TAB_TAG_1).getView().isShown());
	}

	@Test
	public void entryFlagOpensTheTabItNames() {
		Settings.getInstans().setIsUsed(app);
		// Each row is {entry_flag, expected main page, expected resource sub-page or -1 to skip
		// that check}; for example, flag 4 must land on the resource page with its sub-pager on
		// item 1.
		int[][] pageAndSub = { { 3, MainActivity.POSION_BUS_PAGE, -1 }, { 4, MainActivity.POSION_RES_PAGE, 1 },
				{ 5, MainActivity.POSION_RES_PAGE, 0 }, { 6, MainActivity.POSION_VIDEO_PAGE, -1 } };
		for (int[] c : pageAndSub) {
			// Each flag gets its own activity, destroyed at the end of the pass so the next flag
			// starts fresh.
			ActivityController<MainActivity> ctl = AppHost.launch(flag(c[0]));
			AppHost.run(2000);
			MainActivity main = ctl.get();
			assertEquals("entry_flag " + c[0], c[1], main.mPager.getCurrentItem());
			if (c[2] >= 0) {
				ViewPager sub = (ViewPager) main.fmList.get(main.TAB_TAG_2).getView()
						.findViewById(R.id.resource_fragment_pager);
				assertEquals("entry_flag " + c[0], c[2], sub.getCurrentItem());
			}
			ctl.pause().stop().destroy();
		}
		// Flag 1 starts TaskActivity rather than turning a tab, so the pager stays on home.
		MainActivity main = AppHost.launch(flag(1)).get();
		AppHost.run(1500);
		assertEquals(TaskActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(MainActivity.POSION_HOME_PAGE, main.mPager.getCurrentItem());
	}

	@Test
	public void backTwiceWithinThreeSecondsCloses() {
		Settings.getInstans().setIsUsed(app);
		MainActivity main = AppHost.launch(null).get();
		AppHost.run(2000);
		back(main); // closes the new-user page shown over home
		// The first back on home only arms the exit; waiting 3.1 s lets it lapse, so the next back
		// arms it again instead of finishing.
		back(main);
		AppHost.run(3100);
		back(main);
		assertFalse(main.isFinishing());
		// 2.5 s is inside the three-second window, so this back finishes the activity.
		AppHost.run(2500);
		back(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void busEntryShowsBusPage() {
		// The launcher query is limited to the app's package, and the loop passes if any resolved
		// entry is BusSignalActivity.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		boolean listed = false;
		for (ResolveInfo r : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			listed |= r.activityInfo.name.equals(BusSignalActivity.class.getName());
		}
		assertTrue(listed);
		// The bus activity is built from that same launcher intent, pointed at the class, as the
		// launcher would start it.
		BusSignalActivity bus = Robolectric.buildActivity(BusSignalActivity.class,
				launcher.setClass(app, BusSignalActivity.class)).setup().get();
		AppHost.run(1500);
		Fragment page = bus.getSupportFragmentManager().findFragmentByTag("BusFragment");
		assertNotNull(page);
		assertTrue(page.getView().isShown());
	}

	static Intent flag(int flag) {
		// Puts the int extra under entry_flag, the key MainActivity reads to pick its start page.
		return new Intent().putExtra("entry_flag", flag);
	}

	static void back(MainActivity main) {
		// Calls onKeyDown directly rather than dispatching the event, so only the activity's own
		// back handling runs.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	int shortcutBroadcasts() {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// Counts only broadcasts whose action is the launcher's INSTALL_SHORTCUT, among
			// everything the app sent since setUp.
			n += "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}
}
