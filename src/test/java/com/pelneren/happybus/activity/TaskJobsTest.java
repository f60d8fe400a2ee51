/*
 * Runs TaskActivity end to end against StubServer's task database and courser: logging in, opening
 * the task screen through MainActivity's entry flag 1, accepting a task, doing a timed step in
 * another app, failing and resubmitting it, and the home bubble that links to a task. The helpers
 * play the phone's side: they install packages in the shadow package manager, set the foreground
 * process in the shadow activity manager, join the bus Wi-Fi, and read the countdown overlay and
 * the last toast. openTasks is the shared entry point and must come after the server rows, accepts
 * and installs a test needs, because it waits for all three task pages to finish loading. tearDown
 * starts a new process so one test's delayed work cannot reach the next.
 */
package com.pelneren.happybus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelneren.happybus.AppHost;
import com.pelneren.happybus.R;
import com.pelneren.happybus.StubServer;
import com.pelneren.happybus.data.AppSTask;
import com.pelneren.happybus.fragment.MyAcountFragment;
import com.pelneren.happybus.service.TaskService;
import com.pelneren.happybus.system.AcountManager;
import com.pelneren.happybus.system.AppManager;
import com.pelneren.happybus.system.ClientManager;
import com.pelneren.happybus.system.Settings;
import com.pelneren.happybus.system.stask.STaskManager;
import com.pelneren.happybus.util.MyPreference;
import com.pelneren.util.StringHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The task jobs (J20–J25): TaskActivity opened as the app opens it, against the stand-in server's
 * task database and courser. The test plays the phone: installing the task's app (package
 * manager) and having it run in the foreground (activity manager).
 */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {
	/**
	 * The account that setUp puts on StubServer. The server stores the password as its MD5 key,
	 * while login is given it plain.
	 */
	static final String USER = "13800000012", PASSWORD = "secret12";
	/**
	 * Package names of the tasks' apps; they exist only through install and running.
	 */
	static final String PUZZLE = "org.example.puzzle", WEATHER = "org.example.weather", NOTES = "org.example.notes";
	Application app;

	@Before
	public void setUp() throws Exception {
		app = AppHost.phone();
		StubServer.addAccount(USER, StringHelper.getMD5Key(PASSWORD));
		// Marking the app used skips the first-run guide, so MainActivity goes straight to
		// handling the entry flag.
		Settings.getInstans().setIsUsed(app);
	}

	@After
	public void tearDown() {
		// the network thread's delayed checks and a step still being timed would otherwise run on
		AppHost.newProcess();
	}

	// ---------------------------------------------------------------- the phone's part

	/** The package manager gets the app, with a launcher activity, and tells the apps it was added. */
	void install(String pkg) {
		// The package is registered, and separately a ResolveInfo for its launcher intent, so a
		// launcher query limited to pkg resolves to pkg.Main.
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = pkg;
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = "1.0";
		pi.applicationInfo = ai;
		shadowOf(app.getPackageManager()).installPackage(pi);
		ActivityInfo act = new ActivityInfo();
		act.packageName = pkg;
		act.name = pkg + ".Main";
		act.applicationInfo = ai;
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = act;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), ri);
		// The PACKAGE_ADDED broadcast, with a package: URI, tells the app's receivers of the
		// install.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", pkg, null)));
	}

	/** The activity manager's running processes: the app in the foreground, or none. */
	void running(String pkg) {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		// A null pkg leaves the list empty, so nothing is in the foreground; otherwise there is
		// one foreground process named pkg, with pid 4242.
		if (pkg != null) {
			ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(pkg, 4242, new String[] {pkg});
			p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			list.add(p);
		}
		shadowOf(am).setProcesses(list);
	}

	/** The phone is on the bus's Wi-Fi network. */
	void onBusWifi() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		// SSID HappyBus with supplicant state COMPLETED reads as connected. The sticky broadcast
		// lets receivers registered later still see Wi-Fi as enabled.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HappyBus");
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wifi).setConnectionInfo(info);
		app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
	}

	/** Logs in through the app's AcountManager and opens the task screen as a push does: entry flag 1. */
	TaskActivity openTasks() throws Exception {
		// Login runs off the calling thread, so MainActivity is only launched once the state reads
		// LOGIN_YES.
		AcountManager.getInstance().login(USER, PASSWORD);
		AppHost.until(() -> AcountManager.getInstance().getLoginState() == AcountManager.Login_State.LOGIN_YES);
		Bundle extras = new Bundle();
		extras.putInt("entry_flag", 1);
		ActivityController<MainActivity> main = AppHost.launch(new Intent().putExtras(extras));
		// Robolectric records a started activity without running it, so the test waits for the
		// record, checks it is TaskActivity and builds that activity from the same intent.
		AppHost.until(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(TaskActivity.class.getName(), next.getComponent().getClassName());
		// MainActivity is paused and stopped as it would be when the task screen covers it.
		main.pause().stop();
		TaskActivity tasks = Robolectric.buildActivity(TaskActivity.class, next).setup().get();
		MyAcountFragment acount = (MyAcountFragment) tasks.getSupportFragmentManager().findFragmentByTag("MyAcountFragment");
		// getInitResult rises above GET_DATA_RESULT_ING once the account fragment's load ends,
		// whether or not it succeeded; the assert then requires success.
		AppHost.until(() -> acount.getInitResult() > MyAcountFragment.GET_DATA_RESULT_ING);
		assertEquals(MyAcountFragment.GET_DATA_RESULT_SUCCESS, acount.getInitResult());
		// the three pages leave their loading state
		AppHost.until(() -> tasks.findViewById(R.id.task_more_progress).getVisibility() == View.GONE
				&& tasks.findViewById(R.id.task_my_progress).getVisibility() == View.GONE
				&& tasks.findViewById(R.id.task_finished_progress).getVisibility() == View.GONE);
		// 500 ms more lets the lists lay out their rows after the progress views hide.
		AppHost.run(500);
		return tasks;
	}

	/** A third task of the stand-in server whose first step lasts 4 s, on the notes app. */
	static void addShortTask() {
		// Adds task 103 on the notes app and its three steps through addRow. The step format takes
		// the step index, its name and two numbers, and ends with the length in seconds: step 1
		// gets 0, 0 and 4, and steps 2 and 3 get 1, 3600 and 60.
		StubServer.call("addRow", "tasks", "tasks", "103\t试用随手记\t下载随手记，试用三次\t1\t3天上网时间\t3\t0\t1700000000000\t3");
		String step = "103\t%d\t%s\t试用随手记\t1天\t%d\t%d\t0\t1\t%d\torg.example.notes\t0\t1\t1700000000000";
		StubServer.call("addRow", "tasks", "task_steps", String.format(step, 1, "首次试用", 0, 0, 4));
		StubServer.call("addRow", "tasks", "task_steps", String.format(step, 2, "次日再用", 1, 3600, 60));
		StubServer.call("addRow", "tasks", "task_steps", String.format(step, 3, "三日再用", 1, 3600, 60));
	}

	/** The countdown window the app put over the task's app, if any. */
	TextView timer() {
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		// Searches every view the shadow window manager holds for one that contains timer_text;
		// null means no countdown overlay is up.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (v.findViewById(R.id.timer_text) != null) {
				return (TextView) v.findViewById(R.id.timer_text);
			}
		}
		return null;
	}

	/** The do / submit button of a step of the unfolded task (the group's one child stacks the steps). */
	static Button stepButton(ExpandableListView mine, int step) {
		// Child 0 is the unfolded group's row and child 1 its single child row; that row's
		// children are the steps, so step 0 is the first step.
		return (Button) ((ViewGroup) mine.getChildAt(1)).getChildAt(step).findViewById(R.id.item_my_task_sub_right_btn);
	}

	/** The text of the last toast (MyToast shows it in its own view). */
	static String toast() {
		// Only the latest toast is read, so each check comes right after the action that shows it.
		return text(ShadowToast.getLatestToast().getView(), R.id.toast_text);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	// ---------------------------------------------------------------- J20–J25

	@Test
	public void catalogueDownloadsAndShowsWithServersTasks() throws Exception {
		// Task 102 is accepted on the server and its weather app installed, so the more list keeps
		// only the other task and my list only task 102.
		StubServer.call("acceptTask", USER, 102L, 1, 0, 0L);
		install(WEATHER);
		TaskActivity tasks = openTasks();
		// The catalogue is fetched as a database file, and the accepted tasks are asked for
		// through a courser invoke.
		assertTrue(StubServer.requests().contains("GET /courser/tasks/v1.su2db"));
		assertTrue(StubServer.requests().contains("POST /courser/invoke task_accepted"));

		ListView more = (ListView) tasks.findViewById(R.id.task_more_List);
		assertEquals(View.VISIBLE, more.getVisibility());
		assertEquals(1, more.getAdapter().getCount());
		assertEquals("拼图大师", text(more.getChildAt(0), R.id.item_more_task_name));
		ExpandableListView mine = (ExpandableListView) tasks.findViewById(R.id.task_my_List);
		assertEquals(1, mine.getExpandableListAdapter().getGroupCount());
		assertEquals(102L, ((AppSTask) mine.getExpandableListAdapter().getGroup(0)).tid);
	}

	@Test
	public void acceptingRecordsTaskAndDownloadsItsApp() throws Exception {
		TaskActivity tasks = openTasks();
		ListView more = (ListView) tasks.findViewById(R.id.task_more_List);
		// With nothing accepted and no app installed, both server tasks are offered, and puzzle
		// task 101 comes first.
		assertEquals(2, more.getAdapter().getCount());
		AppSTask puzzle = (AppSTask) more.getAdapter().getItem(0);
		assertEquals(101L, puzzle.tid);

		more.getChildAt(0).findViewById(R.id.item_more_task_btn).performClick();
		// the app's apk downloads, then the task is accepted and the screen turns to my tasks
		ViewPager pager = (ViewPager) tasks.findViewById(R.id.acount_fragment_pager);
		// Page 1 of the account pager is my tasks. Waiting for it covers the apk download and the
		// accept call.
		AppHost.until(() -> pager.getCurrentItem() == 1);
		assertTrue(STaskManager.getInstace().getMyAppSTasks().contains(puzzle));
		assertEquals("领取任务成功", toast());

		// Accept and accepted go to the server in one invoke, joined by a comma.
		assertTrue(StubServer.requests().contains("POST /courser/invoke task_accept,task_accepted"));
		assertTrue(new File(ClientManager.getInstance().getDownloadAkpPath(puzzle.app)).exists());
		assertTrue(STaskManager.getInstace().getAcceptedSTask().containsKey(101L));
		// The accepted task leaves the more list, which drops from 2 rows to 1.
		assertEquals(1, more.getAdapter().getCount());
		assertTrue(StubServer.call("taskState", USER, 101L) != null);
	}

	@Test
	public void doingStepInstallsRunsTimesAndSubmits() throws Exception {
		addShortTask();
		StubServer.call("acceptTask", USER, 103L, 1, 0, 0L);
		// the app's apk was downloaded before (Difi/apk), not yet installed
		File apk = new File(ClientManager.getInstance().getApkDir(), NOTES + "_1.0.apk");
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), new byte[] {'P', 'K'});
		// Internet time before the step; the reward is checked as before + 86400 seconds, one day,
		// within 60 s.
		long before = StubServer.internetTime(USER);
		TaskActivity tasks = openTasks();
		ExpandableListView mine = (ExpandableListView) tasks.findViewById(R.id.task_my_List);
		AppSTask notes = (AppSTask) mine.getExpandableListAdapter().getGroup(0);
		assertEquals(103L, notes.tid);

		Button finish = stepButton(mine, 0);
		assertEquals("完成任务", finish.getText().toString());
		finish.performClick();
		// the first time, the step's tip and its confirm button
		tasks.findViewById(R.id.taskstep_btn).performClick();
		// Notes is not installed yet, so the confirmed step opens the installer on the stored apk.
		Intent installer = shadowOf(tasks).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(apk.getPath(), installer.getData().getPath());

		// The install broadcast is followed by the app launching notes, which is the next started
		// activity.
		install(NOTES);
		AppHost.until(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(NOTES, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		// Notes is put in the foreground so the timer's poll finds it running.
		running(NOTES);
		AppHost.until(() -> timer() != null);
		assertTrue(timer().getText().toString().startsWith("任务倒计时："));
		assertTrue(StubServer.requests().contains("GET /"));
		// the system hands the app's start command to TaskService, which stays in the foreground
		Intent command;
		// Started services are drained in order until the TaskService intent that carries
		// CMD_START_FOREGROUND set to true; any other started service is passed over.
		do {
			command = shadowOf(app).getNextStartedService();
		} while (!command.getComponent().getClassName().equals(TaskService.class.getName())
				|| !command.getBooleanExtra(TaskService.CMD_START_FOREGROUND, false));
		// Services are not run on their own here, so TaskService is built from that intent and
		// given one start command.
		TaskService service = Robolectric.buildService(TaskService.class, command).create().startCommand(0, 1).get();
		assertEquals("任务进行中…", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());

		// Server state 2 marks the submit; after it the local step moves on to 1 and step 0's
		// state is 1.
		AppHost.until(() -> ((int[]) StubServer.call("taskState", USER, 103L))[0] == 2);
		AppHost.until(() -> notes.curStep == 1);
		assertEquals(before + 86400, StubServer.internetTime(USER), 60);
		assertEquals(1, notes.taskSteps.get(0).state);
	}

	@Test
	public void leavingTheAppEarlyFailsTheStep() throws Exception {
		addShortTask();
		StubServer.call("acceptTask", USER, 103L, 1, 0, 0L);
		install(NOTES);
		// Set beforehand so the step starts without the tip and confirm button that the previous
		// test taps.
		MyPreference.setTaskStepFlag(app, true);
		TaskActivity tasks = openTasks();
		ExpandableListView mine = (ExpandableListView) tasks.findViewById(R.id.task_my_List);
		AppSTask notes = (AppSTask) mine.getExpandableListAdapter().getGroup(0);

		stepButton(mine, 0).performClick();
		AppHost.until(() -> shadowOf(app).peekNextStartedActivity() != null);
		// the user goes back before the step's time is up: no app in the foreground at the poll
		running(null);
		// The overlay first shows the failure text, then goes away. The server state stays 1 and
		// step 0 stays at state 0.
		AppHost.until(() -> timer() != null && "任务失败".equals(timer().getText().toString()));
		AppHost.until(() -> timer() == null);
		assertEquals("任务未完成，请保持应用打开直到倒计时结束", toast());
		assertEquals(1, ((int[]) StubServer.call("taskState", USER, 103L))[0]);
		assertEquals(0, notes.curStep);
		assertEquals(0, notes.taskSteps.get(0).state);
	}

	@Test
	public void failedSubmitIsKeptAndCanBeSentAgain() throws Exception {
		addShortTask();
		StubServer.call("acceptTask", USER, 103L, 1, 0, 0L);
		install(NOTES);
		MyPreference.setTaskStepFlag(app, true);
		long before = StubServer.internetTime(USER);
		TaskActivity tasks = openTasks();
		ExpandableListView mine = (ExpandableListView) tasks.findViewById(R.id.task_my_List);

		stepButton(mine, 0).performClick();
		AppHost.until(() -> shadowOf(app).peekNextStartedActivity() != null);
		running(NOTES);
		// the phone loses its network before the step's time is up: the step is done, its submit is not
		AppHost.network(ConnectivityManager.TYPE_WIFI, false);
		AppHost.until(() -> "提交任务".equals(stepButton(mine, 0).getText().toString()));
		assertEquals("提交失败，请稍后再次提交", toast());
		assertTrue(STaskManager.getInstace().isSuccessAppSTask(103L));
		assertEquals(1, ((int[]) StubServer.call("taskState", USER, 103L))[0]);

		// With the network back, the same button resubmits. The success mark clears once the
		// server reaches 2, and a day of internet time is added.
		AppHost.network(ConnectivityManager.TYPE_WIFI, true);
		stepButton(mine, 0).performClick();
		AppHost.until(() -> ((int[]) StubServer.call("taskState", USER, 103L))[0] == 2);
		AppHost.until(() -> !STaskManager.getInstace().isSuccessAppSTask(103L));
		assertEquals(before + 86400, StubServer.internetTime(USER), 60);
	}

	@Test
	public void stepOnBusWifiUnlocksTemporaryInternet() throws Exception {
		addShortTask();
		StubServer.call("acceptTask", USER, 103L, 1, 0, 0L);
		// Zero internet time together with the bus Wi-Fi is the case in which the step must still
		// reach the notes app.
		StubServer.setInternetTime(USER, 0);
		install(NOTES);
		MyPreference.setTaskStepFlag(app, true);
		onBusWifi();
		TaskActivity tasks = openTasks();
		ExpandableListView mine = (ExpandableListView) tasks.findViewById(R.id.task_my_List);

		stepButton(mine, 0).performClick();
		// no internet time left: the bus's Wi-Fi box lets the phone out for the task's few minutes
		AppHost.until(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(NOTES, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		// The server shows the user online and received an inet_request invoke for the step.
		assertTrue((Boolean) StubServer.call("isOnline", USER));
		assertTrue(StubServer.requests().contains("POST /courser/invoke inet_request"));
	}

	@Test
	public void myAndFinishedTasksListWithTimersOfDelayedSteps() throws Exception {
		// Of the three accepted tasks, only 102 ends up in my list and 101 in finished; 103 has
		// three steps but is accepted at 4.
		StubServer.call("acceptTask", USER, 101L, 3, 1, 0L);
		StubServer.call("acceptTask", USER, 102L, 2, 0, 3600L);
		// a task the server lists as not done, one step past its last, is left out
		addShortTask();
		StubServer.call("acceptTask", USER, 103L, 4, 0, 0L);
		install(PUZZLE);
		install(WEATHER);
		TaskActivity tasks = openTasks();

		ExpandableListView mine = (ExpandableListView) tasks.findViewById(R.id.task_my_List);
		assertEquals(1, mine.getExpandableListAdapter().getGroupCount());
		// Child 1 holds task 102's step rows. Step 0 shows its award earned and step 1 a disabled
		// wait button with a countdown.
		ViewGroup steps = (ViewGroup) mine.getChildAt(1);
		assertTrue(text(steps.getChildAt(0), R.id.item_my_task_sub_awards).startsWith("已获得"));
		Button wait = (Button) steps.getChildAt(1).findViewById(R.id.item_my_task_sub_right_btn);
		assertEquals("等待开启", wait.getText().toString());
		assertFalse(wait.isEnabled());
		String timer = text(steps.getChildAt(1), R.id.item_my_task_sub_awards);
		assertTrue(timer, timer.contains("后开启"));
		// After 3 s the countdown text must differ, showing the timer ticks.
		AppHost.run(3000);
		assertNotEquals(timer, text(steps.getChildAt(1), R.id.item_my_task_sub_awards));
		// Step 3 waits on step 2, so its text names step 2 rather than a countdown.
		assertTrue(text(steps.getChildAt(2), R.id.item_my_task_sub_awards).startsWith("完成第2步后开启"));

		ExpandableListView finished = (ExpandableListView) tasks.findViewById(R.id.task_finished_List);
		assertEquals(1, finished.getExpandableListAdapter().getGroupCount());
		assertEquals("任务要求：试玩拼图大师", text(finished.getChildAt(0), R.id.item_my_task_des));
		assertEquals("共获得4天免费上网时间", text(finished.getChildAt(0), R.id.item_my_task_awards));
	}

	@Test
	public void homeBubbleOffersTaskWorthMostAndOpensIt() throws Exception {
		StubServer.call("acceptTask", USER, 101L, 1, 0, 0L);
		StubServer.call("acceptTask", USER, 102L, 1, 0, 0L);
		install(PUZZLE);
		install(WEATHER);
		// the task screen was visited before: the app and task databases are on the phone
		AppManager.getInstance().getResourceApps(0);
		STaskManager.getInstace().updateSTaskSqlData();
		AppHost.until(() -> new File(AppManager.getInstance().getAppSqlPath()).exists()
				&& app.getDatabasePath("stask.db").exists());

		ActivityController<MainActivity> c = AppHost.launch(null);
		AcountManager.getInstance().login(USER, PASSWORD);
		// Waits for the bubble view both to exist and to be visible.
		AppHost.until(() -> c.get().findViewById(R.id.id_task_ico_bg) != null
				&& c.get().findViewById(R.id.id_task_ico_bg).getVisibility() == View.VISIBLE);
		View bubble = c.get().findViewById(R.id.id_task_ico_bg);
		// The bubble offers task 102, as its intent shows below, with +2 as its day count.
		assertEquals("+2", text(bubble, R.id.id_home_task_icon_day));
		bubble.performClick();
		Intent next = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(TaskActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(102L, next.getLongExtra(TaskActivity.TASK_ID, -1));
		// the task screen opens on my tasks with that task unfolded
		c.pause().stop();
		TaskActivity tasks = Robolectric.buildActivity(TaskActivity.class, next).setup().get();
		AppHost.until(() -> tasks.findViewById(R.id.task_my_List) != null
				&& ((ExpandableListView) tasks.findViewById(R.id.task_my_List)).getExpandableListAdapter() != null);
		ExpandableListView mine = (ExpandableListView) tasks.findViewById(R.id.task_my_List);
		assertEquals(2, mine.getExpandableListAdapter().getGroupCount());
		ViewPager pager = (ViewPager) tasks.findViewById(R.id.acount_fragment_pager);
		assertEquals(1, pager.getCurrentItem());
		// Group order is not fixed, so 102's index is found first; that group must be unfolded and
		// the other folded.
		int weather = ((AppSTask) mine.getExpandableListAdapter().getGroup(0)).tid == 102L ? 0 : 1;
		assertTrue(mine.isGroupExpanded(weather));
		assertFalse(mine.isGroupExpanded(1 - weather));
	}

	@Test
	public void hotlineButtonDialsTheNumber() throws Exception {
		install(PUZZLE);
		install(WEATHER);
		TaskActivity tasks = openTasks();
		// every task's app is on the phone already: none left to accept
		View call = tasks.findViewById(R.id.task_more_no_task_btn);
		// The no-task button shows when the more list is empty, and tapping it starts a dial
		// intent for the tel: URI checked below.
		assertEquals(View.VISIBLE, call.getVisibility());
		call.performClick();
		Intent dial = shadowOf(tasks).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:400-000-0000", dial.getDataString());
	}
}
