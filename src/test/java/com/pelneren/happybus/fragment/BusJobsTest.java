/*
 * Drives the app's bus screens end to end under Robolectric. Each test fixes the phone's position
 * through the happybus.location system property, builds MainActivity or BusSignalActivity, taps
 * rows and views, and then checks the intent that was started and the texts the adapters render.
 * The helpers at the bottom share one path: open builds a screen from an intent, AppHost.run is
 * called after every action so queued work lands before the asserts, and next pops the latest
 * started intent from the application's shadow and checks its target class. setUp sets
 * StubServer's clock to 10:00 before any screen loads, so running buses exist for the live-line
 * checks.
 */
package com.pelneren.happybus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.pelneren.happybus.AppHost;
import com.pelneren.happybus.R;
import com.pelneren.happybus.StubServer;
import com.pelneren.happybus.activity.BusLineListActivity;
import com.pelneren.happybus.activity.BusLineMapActivity;
import com.pelneren.happybus.activity.BusMapActivity;
import com.pelneren.happybus.activity.BusNoticeActivity;
import com.pelneren.happybus.activity.BusSignalActivity;
import com.pelneren.happybus.activity.ClockEditActivity;
import com.pelneren.happybus.activity.MainActivity;
import com.pelneren.happybus.activity.SearchActivity;
import com.pelneren.happybus.data.BusLine;
import com.pelneren.happybus.data.ClockInfo;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBuStopInfoBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBusLineInfoBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBusLineMapAndBusBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseRunningBusInfoBean;
import com.pelneren.happybus.service.HappyBusService;
import com.pelneren.happybus.system.BusManager;
import com.pelneren.happybus.system.DataManager;
import com.pelneren.happybus.system.Settings;
import com.pelneren.happybus.view.MySwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The bus jobs J32–J38 from the bus tab, against the stand-in server's bus API (buses run at
 * 10:00 on its clock) and the Baidu location and search stand-ins (the phone near 武林广场).
 */
@RunWith(RobolectricTestRunner.class)
public class BusJobsTest {
	/**
	 * Shanghai time is used for the server clock, so 10:00 means 10:00 there whatever the host's
	 * default zone is, e.g. 02:00 UTC of the same date.
	 */
	static final ZoneId CN = ZoneId.of("Asia/Shanghai");
	Application app;

	@Before
	public void setUp() {
		// Set before AppHost.phone() so the first position the app reads is near 武林广场; tests that
		// need another spot set the property again before building their screen.
		System.setProperty("happybus.location", "30.2741,120.1551");
		app = AppHost.phone();
		// Today in CN at 10:00, as epoch milliseconds, handed to the server so its buses are
		// running when the lines load.
		StubServer.call("setClock", LocalDate.now(CN).atTime(10, 0).atZone(CN).toInstant().toEpochMilli());
		Settings.getInstans().setIsUsed(app);
	}

	@After
	public void tearDown() {
		// Clears the property so a position set here does not outlive this class's tests.
		System.clearProperty("happybus.location");
	}

	// J32: the lines near the phone with their next buses; one opens in the live line view.
	@Test
	public void nearbyLinesOpenTheLiveLineView() {
		MainActivity main = busTab();
		ListView lines = (ListView) main.findViewById(R.id.list_bus_search_nearby_line);
		// Three nearby lines, in the order 5, 28, 12, as the next asserts check row by row.
		assertEquals(3, lines.getCount());
		View five = row(lines, 0);
		assertEquals("5", text(five, R.id.tv_bus_nearby_line_name));
		assertEquals("朝晖路口 >> 庆春路口", text(five, R.id.tv_bus_nearby_line_cell_text_one));
		// The pattern needs one or more entries, each followed by a space, each either 已到站 or a
		// stop count: "已到站 3站 " matches, while an empty text does not.
		assertTrue(text(five, R.id.tv_bus_nearby_line_cell_text_three).matches("((已到站|\\d+站) )+"));
		assertEquals("28", text(row(lines, 1), R.id.tv_bus_nearby_line_name));
		assertEquals("12", text(row(lines, 2), R.id.tv_bus_nearby_line_name));

		tap(lines, 1);
		BusLine line = next(BusLineMapActivity.class).getParcelableExtra(BusLineMapActivity.BUS_LINE_BEAN);
		assertEquals("28", line.getmStrLineNO());
	}

	// J33: the stops within the radius; one opens the lines stopping there; one opens live.
	@Test
	public void nearbyStopsOpenTheirLines() {
		// the first search finds no network; a tap on its message searches again
		String seed = System.getProperty("stubserver.seed", "stubs/server/seed");
		// A seed folder that does not exist makes the first nearby-stop search fail; the saved
		// value goes back after the run so the retry finds data.
		System.setProperty("stubserver.seed", "no-such-folder");
		MainActivity main = busTab();
		main.findViewById(R.id.bus_tab_bar_nearby_stop).performClick();
		AppHost.run(1500);
		System.setProperty("stubserver.seed", seed);
		ListView stops = (ListView) main.findViewById(R.id.list_bus_nearby_stop);
		// Zero rows confirms that the failed search showed no stops.
		assertEquals(0, stops.getCount());
		main.findViewById(R.id.tv_bus_nearby_stop_fail_retry).performClick();
		// task by task, as a layout pass may come between them: the list is told of each change
		for (int i = 0; i < 100 && stops.getCount() == 0; i++) {
			// runOneTask runs a single main-looper task; checking after each one that the list's
			// count equals its adapter's shows the adapter never changed without telling the list.
			shadowOf(Looper.getMainLooper()).runOneTask();
			assertEquals(stops.getAdapter().getCount(), stops.getCount());
		}
		AppHost.run(1500);
		// Twelve stops after the retry, 武林广场 first.
		assertEquals(12, stops.getCount());
		assertEquals("武林广场", text(row(stops, 0), R.id.tv_bus_nearby_stop_result_cell));

		tap(stops, 0);
		AppHost.run(1500);
		// open builds the activity from the very intent that was started, so its extras reach it
		// unchanged.
		BusLineListActivity list = open(BusLineListActivity.class, next(BusLineListActivity.class));
		assertEquals("武林广场", text(list.getWindow().getDecorView(), R.id.tv_bus_search_page_stop_search_title));
		ListView lines = (ListView) list.findViewById(R.id.list_bus_search_lines_in_search_stop_result);
		assertEquals(4, lines.getCount());
		tap(lines, 2);
		Intent live = next(BusLineMapActivity.class);
		assertEquals("28", ((BusLine) live.getParcelableExtra(BusLineMapActivity.BUS_LINE_BEAN)).getmStrLineNO());
		// The tapped stop travels with the line as the waiting stop the live view marks.
		assertEquals("武林广场", live.getCharSequenceExtra(BusLineMapActivity.BUS_WAITTING_STOP_NAME).toString());
	}

	// J34: a line by number and a stop by name from the bus tab, nothing found, and SearchActivity
	// handing a line back to ClockEditActivity.
	@Test
	public void searchLinesAndStops() {
		MainActivity main = busTab();
		// Opening the search page creates the keyword field with the _function id that search()
		// looks up.
		main.findViewById(R.id.et_bus_search_page_search_keyword).performClick();
		AppHost.run(1000);
		ListView results = (ListView) main.findViewById(R.id.list_bus_search_page_result_function);
		search(main, "28", R.id.btn_search_line);
		// Two rows for 28; the first names 中北桥 as its end stop.
		assertEquals(2, results.getCount());
		assertEquals("开往中北桥", text(row(results, 0), R.id.search_item_text_endStop));
		tap(results, 0);
		assertEquals("28", ((BusLine) next(BusLineMapActivity.class).getParcelableExtra(BusLineMapActivity.BUS_LINE_BEAN)).getmStrLineNO());

		search(main, "凤起", R.id.btn_search_stop);
		assertEquals(1, results.getCount());
		tap(results, 0);
		AppHost.run(1500);
		Intent lines = next(BusLineListActivity.class);
		assertEquals("凤起路口", lines.getStringExtra(BusLineListActivity.BUS_RESULT_STOP_NAME));
		assertEquals(4, lines.getParcelableArrayListExtra(BusLineListActivity.BUS_RESULT_LINES).size());

		// A number the server has no line for shows the not-found text in place of results.
		search(main, "999", R.id.btn_search_line);
		TextView none = (TextView) main.findViewById(R.id.tv_search_page_function_fail_retry);
		assertEquals(View.VISIBLE, none.getVisibility());
		assertEquals("您搜索的线路不存在", none.getText().toString());

		ClockEditActivity edit = newReminder(main);
		chooseLine(edit, "12");
		assertEquals("12路", text(edit.getWindow().getDecorView(), R.id.clock_edit_bus_line_name));
		// The label starts with a space and a line break before the end stop.
		assertEquals(" \n开往中北桥", text(edit.getWindow().getDecorView(), R.id.clock_edit_bus_line));

		// a second search while the first one's lines are shown: the list is told of each change
		edit.findViewById(R.id.clock_edit_bus_line).performClick();
		// A second pick while the first line is still set: 12 then 28 are searched, and each click
		// is checked before the looper runs, when the adapter has just changed.
		SearchActivity search = open(SearchActivity.class, next(SearchActivity.class));
		TextView field = (TextView) search.findViewById(R.id.clock_search_auto);
		ListView found = (ListView) search.findViewById(R.id.clock_search_list);
		shadowOf(search).setCurrentFocus(field);
		for (String number : new String[] { "12", "28" }) {
			field.setText(number);
			search.findViewById(R.id.clock_search_btn).performClick();
			assertEquals(found.getAdapter().getCount(), found.getCount());
			AppHost.run(1500);
		}
		assertEquals("28", ((ResponseBusLineInfoBean) found.getItemAtPosition(0)).mStrLineNO);
	}

	// J35: the stops, the running buses and the nearest; direction, refresh; the line in history.
	@Test
	public void liveLineView() {
		BusLineMapActivity live = liveLine(0);
		ListView stops = (ListView) live.findViewById(R.id.list_bus_line_map);
		// Six stops plus one more row; the loop below reads rows 0 to 5 only.
		assertEquals(6 + 1, stops.getCount());
		assertEquals("朝晖路口", text(row(stops, 0), R.id.tv_bus_line_map_cell_stop_name));
		// Private fields are read by name, so a rename in BusLineMapActivity breaks these lookups
		// only when the test runs.
		ResponseBusLineMapAndBusBean data = ReflectionHelpers.getField(live, "mResponseBusLineMapAndBus");
		ResponseBuStopInfoBean mine = ReflectionHelpers.getField(live, "mBeanDisMin");
		assertEquals("武林广场", mine.mStrStopName);
		assertFalse(data.mListRunningBusInfo.isEmpty());
		// 1000 marks "no bus before the stop yet", the same value the live view and stopsAway use.
		int shown = 0, nearest = 1000;
		for (int i = 0; i < 6; i++) {
			View cell = row(stops, i);
			// A cell counts once if either the moving-bus icon or the at-stop icon is visible.
			shown += cell.findViewById(R.id.iv_bus_line_map_cell_running_bus).getVisibility() == View.VISIBLE
					|| cell.findViewById(R.id.iv_bus_line_map_cell_running_bus_stop).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		List<String> at = new ArrayList<String>();
		for (ResponseRunningBusInfoBean bus : data.mListRunningBusInfo) {
			at.add(bus.mStrStopId);
			// Only buses at or before the waiting stop count: with the stop at order 4 and buses
			// at orders 2 and 5, nearest becomes 2, the bus at 5 having passed.
			if (mine.mIStopOrder >= bus.mIOrder) {
				nearest = Math.min(nearest, mine.mIStopOrder - bus.mIOrder);
			}
		}
		// Buses at the same stop share one cell, so distinct stop ids are compared with the cells
		// showing a bus.
		assertEquals(new HashSet<String>(at).size(), shown);
		String says = text(live.getWindow().getDecorView(), R.id.tv_bus_line_map_nearlest_bus_dis_text1);
		// The text depends on nearest: 1000 no bus yet, 0 at the stop, otherwise a count shown in
		// the second view.
		if (nearest == 1000) {
			assertEquals("开往公交暂未发车", says);
		} else if (nearest == 0) {
			assertEquals("公交车已经到站", says);
		} else {
			assertEquals("最近的公交距离您", says);
			assertEquals("" + nearest, text(live.getWindow().getDecorView(), R.id.tv_bus_line_map_nearlest_bus_dis));
		}

		// Switching direction makes 庆春路口, the other end, the first stop.
		live.findViewById(R.id.tv_bus_linemap_targert_stop_two).performClick();
		AppHost.run(1500);
		assertEquals("庆春路口", text(row(stops, 0), R.id.tv_bus_line_map_cell_stop_name));
		// map2 requests are counted before the refresh so that exactly one new one is expected
		// after it.
		int asked = mapRequests();
		live.findViewById(R.id.ll_bus_line_map_reflash).performClick();
		AppHost.run(1500);
		assertEquals(asked + 1, mapRequests());
		assertEquals(View.VISIBLE, stops.getVisibility());

		BusManager.getInstance().getHistroyBusLineCache().clear();
		BusManager.getInstance().getHistroyBusLineTask();
		List<BusLine> history = BusManager.getInstance().getHistroyBusLineCache();
		assertEquals(1, history.size());
		assertEquals("5", history.get(0).getmStrLineNO());
		assertEquals(1, history.get(0).mIDirection);
	}

	// J36: the line's stops, its buses and the phone's position on the map.
	@Test
	public void lineOnTheMap() {
		BusLineMapActivity live = liveLine(0);
		live.findViewById(R.id.iv_bus_line_map_page_enter_map).performClick();
		BusMapActivity map = open(BusMapActivity.class, next(BusMapActivity.class));
		List<?> overlays = ((MapView) map.findViewById(R.id.bus_map_view)).getOverlays();
		// Three overlays, in order: the line's six stops, its running buses, and the phone's
		// position.
		assertEquals(3, overlays.size());
		assertEquals(6, ((ItemizedOverlay<?>) overlays.get(0)).getAllItem().size());
		ResponseBusLineMapAndBusBean data = ReflectionHelpers.getField(live, "mResponseBusLineMapAndBus");
		// One marker per running bus that the live view fetched.
		assertEquals(data.mListRunningBusInfo.size(), ((ItemizedOverlay<?>) overlays.get(1)).getAllItem().size());
		assertEquals(1, ((ItemizedOverlay<?>) overlays.get(2)).getAllItem().size());
		assertEquals("线路地图", text(map.getWindow().getDecorView(), R.id.tv_bus_map_title));
	}

	// J37: the viewed lines, newest first; one is removed.
	@Test
	public void historyListsViewedLinesAndRemovesOne() {
		MainActivity main = busTab();
		ListView nearby = (ListView) main.findViewById(R.id.list_bus_search_nearby_line);
		for (int i = 0; i < 2; i++) {
			tap(nearby, i);
			open(BusLineMapActivity.class, next(BusLineMapActivity.class));
		}
		tab(main, 0);
		ListView history = (ListView) main.findViewById(R.id.bus_history_fragment_list);
		assertEquals(2, history.getCount());
		assertEquals("28", text(history.getChildAt(0), R.id.bus_item_line_name));
		assertEquals("5", text(history.getChildAt(1), R.id.bus_item_line_name));

		// The long click on row 0 reveals that row's delete button, which is clicked next.
		history.getOnItemLongClickListener().onItemLongClick(history, history.getChildAt(0), 0, 0);
		AppHost.run(500);
		history.getChildAt(0).findViewById(R.id.bus_history_item_delete_btn).performClick();
		AppHost.run(500);
		assertEquals(1, history.getCount());
		assertEquals("5", text(history.getChildAt(0), R.id.bus_item_line_name));
		// Checks the row is also gone from the db_difi database, not just from the list.
		List<?> stored = DataManager.getInstance().getDBManager("db_difi").getDao(BusLine.class).queryAll();
		assertEquals(1, stored.size());
		assertEquals("5", ((BusLine) stored.get(0)).getmStrLineNO());
	}

	// J38: reminders are added, edited, switched off and deleted, and survive a restart; at their
	// minute on a chosen weekday the service's time tick opens the notice.
	@Test
	public void remindersFireAtTheirMinute() {
		MainActivity main = busTab();
		tab(main, 2);
		ListView clocks = (ListView) main.findViewById(R.id.bus_clock_fragment_list);
		// The empty view shows while there is no reminder.
		assertEquals(View.VISIBLE, main.findViewById(R.id.bus_clock_fragment_empty).getVisibility());
		saveReminder(newReminder(main), "5", 7, 30);
		saveReminder(newReminder(main), "28", 7, 31);
		// One header row plus two reminders, so reminder rows start at child 1.
		assertEquals(1 + 2, clocks.getCount());
		assertEquals("07:30", text(clocks.getChildAt(1), R.id.bus_clock_item_time_label));
		assertEquals("候车线路 : 28路", text(clocks.getChildAt(2), R.id.bus_clock_item_line_name));
		// the list's header row is no reminder: a tap on it opens nothing
		clocks.performItemClick(clocks.getChildAt(0), 0, 0);
		assertNull(shadowOf(app).getNextStartedActivity());

		clocks.performItemClick(clocks.getChildAt(1), 1, 0);
		ClockEditActivity edit = open(ClockEditActivity.class, next(ClockEditActivity.class));
		((NumberPicker) edit.findViewById(R.id.my_time_picker_minute)).setValue(31);
		edit.findViewById(R.id.clock_edit_ok_btn).performClick();
		AppHost.run(1000);
		assertEquals("07:31", text(clocks.getChildAt(1), R.id.bus_clock_item_time_label));

		// a Wednesday, 07:31: both are due on a weekday; the phone has a notification sound
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Built by hand before the ticks are sent, and destroyed by hand at the end of the test.
		HappyBusService service = Robolectric.buildService(HappyBusService.class).create().get();
		deviceTime(DayOfWeek.WEDNESDAY, 7, 31);
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		AppHost.run(1500);
		BusNoticeActivity both = open(BusNoticeActivity.class, next(BusNoticeActivity.class));
		// Both due reminders share one notice listing two lines.
		assertEquals(2, ((ListView) both.findViewById(R.id.listview_notification_bus_list)).getCount());

		MySwitch off = (MySwitch) clocks.getChildAt(2).findViewById(R.id.bus_clock_item_switch);
		// a cancelled touch leaves the switch as it was
		off.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		off.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 5, 0));
		assertTrue(off.getCheckState());
		// A press then a release turns the switch off.
		off.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		off.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		AppHost.run(1000);
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		AppHost.run(1500);
		Intent one = next(BusNoticeActivity.class);
		int away = one.getIntExtra(BusNoticeActivity.NOTICE_EXTRA, -1);
		// 2 is passed as the order of the waiting stop on the line the service fetched.
		assertEquals(stopsAway(service, 2), away);
		BusNoticeActivity notice = open(BusNoticeActivity.class, one);
		assertEquals("距武林广场最近的5路公交车", text(notice.getWindow().getDecorView(), R.id.bus_noctice_bus_content));
		String running = text(notice.getWindow().getDecorView(), R.id.bus_noctice_running_content);
		// The same three cases as the live view: 0 arrived, 1000 not yet running, otherwise the
		// count of stops.
		assertEquals(away == 0 ? "已到站" : away == 1000 ? "暂未发车！" : "还有" + away + "站", running);
		// 查看 opens the line with the reminder's stop marked, wherever the phone is
		System.setProperty("happybus.location", "30.2668,120.1556");
		notice.findViewById(R.id.tv_bus_notice_ok).performClick();
		BusLineMapActivity line = open(BusLineMapActivity.class, next(BusLineMapActivity.class));
		assertEquals("武林广场", ((ResponseBuStopInfoBean) ReflectionHelpers.getField(line, "mBeanDisMin")).mStrStopName);

		// on a Sunday nothing is due
		deviceTime(DayOfWeek.SUNDAY, 7, 31);
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		AppHost.run(1500);
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		clocks.getOnItemLongClickListener().onItemLongClick(clocks, clocks.getChildAt(1), 1, 0);
		AppHost.run(500);
		clocks.getChildAt(1).findViewById(R.id.bus_clock_item_delete_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		AppHost.run(1000);
		assertEquals(1 + 1, clocks.getCount());

		// a restart reads the reminders back from the file
		ReflectionHelpers.setStaticField(BusManager.class, "instance", null);
		BusManager.getInstance().getClockListTask();
		AppHost.run(1000);
		List<ClockInfo> kept = BusManager.getInstance().getClockCache();
		assertEquals(1, kept.size());
		assertEquals("28路", kept.get(0).getBusLine());
		assertEquals("武林广场", kept.get(0).getBusStation());
		assertEquals(31, kept.get(0).getAlarmMinute());
		assertFalse(kept.get(0).isAlarmOn());
		// The service was built by hand, so it is destroyed by hand.
		service.onDestroy();
	}

	// ---------------------------------------------------------------- rules the jobs rest on

	@Test
	public void noLinesFarFromEveryStop() {
		// A point far from every stop, so the nearby search finds no line.
		System.setProperty("happybus.location", "30.3500,120.3000");
		BusSignalActivity bus = busPage();
		TextView fail = (TextView) bus.findViewById(R.id.tv_bus_search_page_nearby_line_fail_info);
		assertEquals(View.VISIBLE, fail.getVisibility());
		assertEquals("附近没有公交线路", fail.getText().toString());
	}

	@Test
	public void aSwitchedDirectionIsKeptForTheNextLoad() {
		ListView lines = (ListView) busPage().findViewById(R.id.list_bus_search_nearby_line);
		// The switch on row 0 reverses its direction text.
		lines.getChildAt(0).findViewById(R.id.iv_search_bar_nearby_line_switch).performClick();
		assertEquals("庆春路口 >> 朝晖路口", text(row(lines, 0), R.id.tv_bus_nearby_line_cell_text_one));
		// A fresh page loads the lines again; the same reversed text shows the chosen direction
		// was kept.
		lines = (ListView) busPage().findViewById(R.id.list_bus_search_nearby_line);
		assertEquals(3, lines.getCount());
		assertEquals("庆春路口 >> 朝晖路口", text(row(lines, 0), R.id.tv_bus_nearby_line_cell_text_one));
	}

	@Test
	public void nearbyLinesReloadAfterTheDesktopEntryClosed() {
		MainActivity main = busTab();
		// The desktop entry goes through its whole lifecycle while MainActivity stays, and the
		// main page must still reload afterwards.
		Robolectric.buildActivity(BusSignalActivity.class).setup().pause().stop().destroy();
		// pulled down, the lines reload from a new fix
		View pull = main.findViewById(R.id.bus_nearby_line_fragment_pullToRefreshView);
		// A drag from y 10 down to 800 in steps of 100, then a release, pulls the view far enough
		// to refresh.
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 100; y <= 800; y += 100) {
			pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 800, 0));
		// 21 s of looper time lets the new fix and the reload finish before the checks.
		AppHost.run(21000);
		assertEquals(View.GONE, main.findViewById(R.id.tv_bus_search_page_nearby_line_fail_info).getVisibility());
		assertEquals(3, ((ListView) main.findViewById(R.id.list_bus_search_nearby_line)).getCount());
	}

	@Test
	public void backClosesTheSearch() {
		BusSignalActivity bus = busPage();
		// This opens the search panel, which adds the _function keyword field.
		bus.findViewById(R.id.iv_bus_search_page_search_and_clean).performClick();
		AppHost.run(1000);
		assertNotNull(bus.findViewById(R.id.et_bus_search_page_search_keyword_function));
		// Back with the panel open removes the field and leaves the activity running.
		bus.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHost.run(1000);
		assertEquals(null, bus.findViewById(R.id.et_bus_search_page_search_keyword_function));
		assertFalse(bus.isFinishing());
	}

	@Test
	public void anUnknownLineFailsToLoad() {
		BusLine line = new BusLine();
		line.setmStrLineNO("99");
		line.setmStrLineName("99路");
		BusLineMapActivity live = open(BusLineMapActivity.class,
				new Intent(app, BusLineMapActivity.class).putExtra(BusLineMapActivity.BUS_LINE_BEAN, line));
		TextView fail = (TextView) live.findViewById(R.id.tv_bus_line_map_fail_info);
		assertEquals(View.VISIBLE, fail.getVisibility());
		assertEquals("请求失败", fail.getText().toString());
	}

	// ---------------------------------------------------------------- the app's screens

	/** The launcher's MainActivity, on the bus tab. */
	MainActivity busTab() {
		// Startup work runs for 3 s before the page changes, and the bus page gets another 2 s to
		// load its nearby lines.
		MainActivity main = AppHost.launch(null).get();
		AppHost.run(3000);
		main.setCurrentPage(MainActivity.POSION_BUS_PAGE);
		AppHost.run(2000);
		return main;
	}

	/** The desktop bus entry, hosting the same bus page. */
	BusSignalActivity busPage() {
		// setup takes the activity through create, start and resume before the looper runs.
		BusSignalActivity bus = Robolectric.buildActivity(BusSignalActivity.class).setup().get();
		AppHost.run(3000);
		return bus;
	}

	/** Taps a tab of the bus page: 0 history, 1 search, 2 reminders. */
	void tab(MainActivity main, int index) {
		((ViewGroup) main.findViewById(R.id.bus_tab_bar).findViewById(R.id.resource_tab_bar)).getChildAt(index).performClick();
		AppHost.run(1500);
	}

	/** Line 5 from the nearby lines, opened in the live line view. */
	BusLineMapActivity liveLine(int row) {
		MainActivity main = busTab();
		tap((ListView) main.findViewById(R.id.list_bus_search_nearby_line), row);
		return open(BusLineMapActivity.class, next(BusLineMapActivity.class));
	}

	void search(MainActivity main, String keyword, int button) {
		TextView field = (TextView) main.findViewById(R.id.et_bus_search_page_search_keyword_function);
		// Focus is set on the field before the text, and the search panel must already be open for
		// the field to exist.
		shadowOf(main).setCurrentFocus(field);
		field.setText(keyword);
		main.findViewById(button).performClick();
		AppHost.run(1500);
	}

	/** A new reminder from the reminders tab. */
	ClockEditActivity newReminder(MainActivity main) {
		tab(main, 2);
		// The new-reminder view belongs to the reminders tab, hence the tab switch first.
		main.findViewById(R.id.bus_clock_fragment_newclock_view).performClick();
		return open(ClockEditActivity.class, next(ClockEditActivity.class));
	}

	/** The line through SearchActivity, handed back to ClockEditActivity. */
	void chooseLine(ClockEditActivity edit, String number) {
		edit.findViewById(R.id.clock_edit_bus_line).performClick();
		// The started intent is kept so that receiveResult below can match the result to the
		// request ClockEditActivity made.
		Intent asked = next(SearchActivity.class);
		SearchActivity search = open(SearchActivity.class, asked);
		TextView field = (TextView) search.findViewById(R.id.clock_search_auto);
		shadowOf(search).setCurrentFocus(field);
		field.setText(number);
		search.findViewById(R.id.clock_search_btn).performClick();
		AppHost.run(1500);
		tap((ListView) search.findViewById(R.id.clock_search_list), 0);
		// Tapping a result must set the result and finish the search page.
		assertTrue(search.isFinishing());
		shadowOf(edit).receiveResult(asked, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
	}

	/** A reminder for the line at 武林广场, hh:mm, on the default weekdays (Monday to Friday). */
	void saveReminder(ClockEditActivity edit, String line, int hour, int minute) {
		chooseLine(edit, line);
		edit.findViewById(R.id.clock_edit_bus_station_select).performClick();
		AppHost.run(1500);
		// The loop has no bound of its own, so 武林广场 must be among the stops, matched by each
		// item's toString.
		ListView stops = ReflectionHelpers.getField(edit, "mStopListView");
		int at = 0;
		while (!"武林广场".equals(stops.getAdapter().getItem(at).toString())) {
			at++;
		}
		tap(stops, at);
		((NumberPicker) edit.findViewById(R.id.my_time_picker_hour)).setValue(hour);
		((NumberPicker) edit.findViewById(R.id.my_time_picker_minute)).setValue(minute);
		edit.findViewById(R.id.clock_edit_ok_btn).performClick();
		AppHost.run(1000);
	}

	/** Stops between the waiting stop and the nearest bus before it in the line the service fetched. */
	static int stopsAway(HappyBusService service, int order) {
		ResponseBusLineMapAndBusBean data = ReflectionHelpers.getField(service, "mResponseBusLineMapAndBus");
		// 1000 when no bus is at or before the order; e.g. order 2 with buses at orders 1 and 3
		// gives 1, while a lone bus at 3 gives 1000.
		int away = 1000;
		for (ResponseRunningBusInfoBean bus : data.mListRunningBusInfo) {
			if (order >= bus.mIOrder) {
				away = Math.min(away, order - bus.mIOrder);
			}
		}
		return away;
	}

	/** The phone's clock at hh:mm:05 on the next such day after the phone's current day. */
	void deviceTime(DayOfWeek day, int hour, int minute) {
		ZoneId zone = ZoneId.systemDefault();
		Time now = new Time();
		now.setToNow();
		// the device clock only moves forward, so the day is sought from the device's next day on
		long at = Instant.ofEpochMilli(now.toMillis(false)).atZone(zone).toLocalDate().plusDays(1)
				.with(TemporalAdjusters.nextOrSame(day)).atTime(LocalTime.of(hour, minute, 5))
				.atZone(zone).toInstant().toEpochMilli();
		// Sets the clock that Time.setToNow reads under Robolectric.
		SystemClock.setCurrentTimeMillis(at);
		now.setToNow();
		// Time reads in the default zone, the same zone used above, so the minute must match.
		assertEquals(minute, now.minute);
	}

	/**
	 * Counts the recorded requests to line!map2.action, the live line's map data.
	 */
	int mapRequests() {
		int n = 0;
		for (String r : StubServer.requests()) {
			n += r.contains("line!map2.action") ? 1 : 0;
		}
		return n;
	}

	<A extends Activity> A open(Class<A> type, Intent intent) {
		// setup drives the new activity to resumed before the looper runs.
		A a = Robolectric.buildActivity(type, intent).setup().get();
		AppHost.run(1500);
		return a;
	}

	Intent next(Class<?> type) {
		// Takes the newest started intent and removes it, so each call sees the next one.
		Intent i = shadowOf(app).getNextStartedActivity();
		assertNotNull(type.getSimpleName() + " not started", i);
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}

	static View row(ListView list, int position) {
		// A fresh view from the adapter with no view to reuse, so rows not laid out can still be
		// read, unlike getChildAt.
		return list.getAdapter().getView(position, null, list);
	}

	static void tap(ListView list, int position) {
		// Passes the position as the row id too.
		list.performItemClick(row(list, position), position, position);
	}

	static String text(View root, int id) {
		// The view found must be a TextView.
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
