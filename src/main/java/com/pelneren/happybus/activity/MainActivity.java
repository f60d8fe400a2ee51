/*
 * Hosts the app's main screen: a first-run guide pager or a timed splash, then a four-tab pager
 * whose tabs and pages share the index constants declared here. Either path ends in showMain,
 * which starts the app-wide managers, builds the pager and tab bar, and schedules an update check
 * and new-content checks. Handler messages carry delayed work, such as showing the main view,
 * resetting the double-back exit and running entry commands. Entry commands come from launch
 * intents, onNewIntent, onRestart or doEntryCmd, and select a page or open the task screen. Back
 * presses go to a stack of registered listeners before the activity handles them itself.
 */
package com.pelneren.happybus.activity;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.telephony.SmsMessage;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelneren.base.BaseFragment;
import com.pelneren.base.BaseFragmentActivity;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.fragment.BusFragment;
import com.pelneren.happybus.fragment.HomePageFragment;
import com.pelneren.happybus.fragment.ResourceFragment;
import com.pelneren.happybus.fragment.VideoPageFragmet;
import com.pelneren.happybus.log.ActionLog;
import com.pelneren.happybus.service.HappyBusService;
import com.pelneren.happybus.system.AcountManager;
import com.pelneren.happybus.system.AppManager;
import com.pelneren.happybus.system.ClientManager;
import com.pelneren.happybus.system.DataManager;
import com.pelneren.happybus.system.DifiManager;
import com.pelneren.happybus.system.MediaManager;
import com.pelneren.happybus.system.NetworkManager;
import com.pelneren.happybus.system.Settings;
import com.pelneren.happybus.system.stask.STaskManager;
import com.pelneren.happybus.umeng.UmengLog;
import com.pelneren.happybus.update.ClientUpdate;
import com.pelneren.happybus.update.ClientUpdate.CheckState;
import com.pelneren.happybus.update.ClientUpdate.ClientUpdateListener;
import com.pelneren.happybus.update.ClientUpdateService;
import com.pelneren.happybus.update.UpdateVerInfo;
import com.pelneren.happybus.util.ImageHelper;
import com.pelneren.happybus.util.UtilHelper;
import com.pelneren.happybus.view.ClientUpdateDialog;
import com.pelneren.happybus.view.ClientUpdateProgressDialog;
import com.pelneren.happybus.view.CustomDialog;
import com.pelneren.happybus.view.MyToast;
import com.pelneren.happybus.view.NoTouchViewPager;
import com.pelneren.happybus.view.NoTouchViewPager.OnNoTouchViewPagerListener;
import com.pelneren.happybus.view.TabBar;
import com.pelneren.happybus.view.TabBar.OnTabBarItemSelectedListener;
import com.pelneren.happybus.view.TabItemView;
import com.pelneren.happybus.view.TaskBubbleView;
import com.pelneren.io.FileHelper;
import com.pelneren.message.PhoneDataFilter;
import com.pelneren.message.PhoneDataProcessor;
import com.pelneren.message.PhoneDataReceiver;
import com.pelneren.trace.Logger;
import com.pelneren.util.ApplicationHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseFragmentActivity implements
		OnTabBarItemSelectedListener, OnClickListener,
		BackKeyDownDelegate, PhoneDataProcessor, ClientUpdateListener {
	/**
	 * Tag passed to every Logger call in this class.
	 */
	final String TAG = "MainActivity";

	/**
	 * Message codes 80 to 82 are handled in process and stay apart from codes 6 and 7, which carry
	 * the new-video and new-app check results.
	 */
	final int MSG_CANCEL_BACK_DOWN = 80;
	final int MSG_SHOW_MAIN_VIEW = 81;
	final int MSG_DO_ENTRY_CMD = 82;
	@ViewInject(id = R.id.entry_view)
	RelativeLayout mEntryView;
	@ViewInject(id = R.id.main_pager)
	NoTouchViewPager mPager;

	@ViewInject(id = R.id.guide_pager)
	ViewPager mGuidePager;
	@ViewInject(id = R.id.entry_pages_pot)
	LinearLayout mPagerPot;
	/**
	 * Three guide images plus a trailing 0 entry, which adds one extra guide page; selecting that
	 * last page (index length - 1 = 3) ends the guide, and only the first length - 1 = 3 entries
	 * get an indicator dot.
	 */
	int[] mGuideImgs = { R.drawable.bus_introduction_one,
			R.drawable.bus_introduction_two,
			R.drawable.bus_introduction_three, 0 };
	@ViewInject(id = R.id.tab_bar)
	TabBar mTabBar;
	@ViewInject(id = R.id.task_bubble_vew)
	TaskBubbleView bubbleView;
	/**
	 * Stack of back-key listeners: the last one added receives back presses first.
	 */
	ArrayList<OnBackKeyDownListener> mBackKeyDownListener = new ArrayList<OnBackKeyDownListener>();
	Drawable mTabTag;
	/**
	 * Index constants shared by the tab bar, the view pager and MyFragmentAdapter; their values 0
	 * to 3 match the adapter's count of 4.
	 */
	public static final int POSION_HOME_PAGE = 0;
	public static final int POSION_VIDEO_PAGE = 1;
	public static final int POSION_RES_PAGE = 2;
	public static final int POSION_BUS_PAGE = 3;

	 /**
	  * Caches each page fragment under a TAB_TAG key, so the adapter hands out one instance per
	  * tab and setCurrentPage can reach the resource fragment directly.
	  */
	 Map<String, BaseFragment> fmList = new HashMap<String, BaseFragment>();
	static {
		// A failure to load either native library is caught and ignored, so the activity class
		// still loads without them.
		try {
			System.loadLibrary("encode");
			System.loadLibrary("encode2");
		} catch (UnsatisfiedLinkError e) {

		}
	}

	/**
	 * 0 means no recent back press; 1 means one press was seen in the last 3000 ms, so the next
	 * press closes the activity.
	 */
	private int mBackKeyDownNum = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of savedInstanceState stops the support library from restoring
		// saved fragments, so pages are always built fresh through MyFragmentAdapter.
		super.onCreate(null);
		Logger.logV(TAG, "log_lifecycle_time", "onCreate -> this={},time={}",
				this, UtilHelper.currentTimeString());
		setContentView(R.layout.main_view);
		entry();
		registerBroadcast();
	}

	/**
	 * 启动应用
	 */
	private void entry() {
		// The launcher shortcut is deleted and recreated once, guarded by a persisted Settings
		// flag, so later launches skip it.
		if (!Settings.getInstans().isCreateScreenShot()) {
			ApplicationHelper.delShortcut(this);
			ApplicationHelper.createShortCut(this, R.drawable.ic_launcher,
					R.string.app_name);
			Settings.getInstans().setCreateScreenShot(true);
		}
		// On first use the guide pager is shown and the main view waits until the guide reaches
		// its last page; on later launches the main view appears after a 1000 ms splash.
		boolean isUsed = Settings.getInstans().isUsed(this);
		if (!isUsed) {
			Settings.getInstans().setIsUsed(this);
			mGuidePager.setVisibility(View.VISIBLE);
			mGuidePager.setAdapter(new MyGuideAdapter());
			mGuidePager.setOnPageChangeListener(new MyGuidePagerChangeListener());
			addPagerPots();
		} else {
			mHandler.sendEmptyMessageDelayed(MSG_SHOW_MAIN_VIEW, 1000);
		}
	}

	private void addPagerPots() {
		// One dot per real guide image; the last array entry gets none, because its page ends the
		// guide.
		int size = mGuideImgs.length - 1;
		for (int i = 0; i < size; i++) {
			ImageView img = new ImageView(this);
			img.setImageResource(R.drawable.bg_home_point02);
			img.setScaleType(ScaleType.CENTER);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(40,
					30);
			mPagerPot.addView(img, i, lp);
		}
		// The first dot starts highlighted to match guide page 0.
		ImageView img = (ImageView) mPagerPot.getChildAt(0);
		img.setImageResource(R.drawable.bg_home_point01);
	}

	/**
	 * Highlights dot p and resets all the others; p is a guide page index below the dot count.
	 */
	private void setPagerPot(int p) {
		final int size = mPagerPot.getChildCount();
		for (int i = 0; i < size; i++) {
			ImageView iv = (ImageView) mPagerPot.getChildAt(i);
			if (i == p) {
				iv.setImageResource(R.drawable.bg_home_point01);
			} else {
				iv.setImageResource(R.drawable.bg_home_point02);
			}
		}

	}

	PhoneDataReceiver mPhoneDataReceiver;

	/**
	 * 注册广播 监听网络变化
	 */
	private void registerBroadcast() {
		// Registers only once; the receiver reports to this activity through the
		// PhoneDataProcessor callbacks, such as networkStateChanged.
		if (mPhoneDataReceiver == null) {
			mPhoneDataReceiver = new PhoneDataReceiver(this);
			final IntentFilter filter = new PhoneDataFilter();
			registerReceiver(mPhoneDataReceiver, filter);
		}
	}

	private void unRegisterBroadcast() {
		if (mPhoneDataReceiver != null) {
			unregisterReceiver(mPhoneDataReceiver);
		}
		// Cleared in every case, so a later registerBroadcast call would create and register a
		// fresh receiver.
		mPhoneDataReceiver = null;
	}

	private void dealEntryMode(Intent intent) {
		if(intent != null) {
			// A missing "entry_flag" gives -1, which matches no case in dealEntryCmd and so does
			// nothing.
			final int flag = intent.getIntExtra("entry_flag", -1);
			Logger.logI(TAG, "log_push", "entry mod = {}", flag);
			dealEntryCmd(flag);
		}
	}
	
	// switches to the page matching the entry flag
	private void dealEntryCmd(int cmd) {
		// Codes 0 and 7 open home, 1 and 2 start TaskActivity, 3 opens bus, 4 and 5 open resources
		// on sub-position 1 or 0, and 6 opens video; any other code is ignored.
		switch(cmd) {
		case 0:
		case 7:
			setCurrentPage(MainActivity.POSION_HOME_PAGE);
			break;
		case 1:
		case 2:
		{
			Intent intent = new Intent(this, TaskActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
			break;
		case 3:
			setCurrentPage(MainActivity.POSION_BUS_PAGE);
			break;
		case 4:
			// res_subpos is stored before switching, so if the resource fragment is not created
			// yet, MyFragmentAdapter builds it with this sub-position; an existing one gets it
			// through setCurrentPage.
			res_subpos = 1;
			setCurrentPage(MainActivity.POSION_RES_PAGE, 1);
			break;
		case 5:
			res_subpos = 0;
			setCurrentPage(MainActivity.POSION_RES_PAGE, 0);
			break;
		case 6:
			setCurrentPage(MainActivity.POSION_VIDEO_PAGE);
			break;
		}
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		dealEntryMode(intent);
		// The intent is replaced with an empty one so that onRestart does not run the same entry
		// command again.
		setIntent(new Intent());
		boolean isFinish = intent.getBooleanExtra("finish",
				false);
		Logger.logD(TAG, "onNewIntent", "===============intent={},isFinish={}",
				 intent, isFinish);
		if (isFinish) {
			closeSelf();
		}
		super.onNewIntent(intent);

	}

	@Override
	protected void onDestroy() {
		AppManager.getInstance().clearCache();
		// Pager teardown, action log submission, observer removal and fragment cache clearing run
		// only when the pager is still set, so this block runs at most once.
		if (mPager != null) {
			mPager.removeAllViews();
			mPager = null;
			ActionLog.getInstance().submit();
			AppManager.getInstance().removeAllObserver();
			fmList.clear();
		}
		if (bubbleView != null) {
			bubbleView.destroy();
			bubbleView = null;
		}
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().stop();
		}
		STaskManager.getInstace().deleteObservers();
		unRegisterBroadcast();
		if(mClientUpdate != null) {
			mClientUpdate.clearListener();
		}
		mClientUpdate = null;
		Logger.logV(TAG, "log_lifecycle_time", "onDestroy -> time={}",
				UtilHelper.currentTimeString());
		super.onDestroy();
		// Runs after super.onDestroy, so the client manager drops this activity as its entry
		// activity only at the very end of teardown.
		ClientManager.getInstance().setEntryActivity(null);

	}
	/**
	 * Selects a tab and, for the resource page, forwards subPos to the cached ResourceFragment; if
	 * that fragment does not exist yet, only the tab changes.
	 */
	public void setCurrentPage(int page, int subPos) {
		mTabBar.setCurrentItem(page);
		if (page == 2) {
			ResourceFragment fm = (ResourceFragment)fmList.get(TAB_TAG_2);
			if(fm !=null)
			{
				fm.onResourceItemSelectedListener(subPos);
			}
		}
		Logger.logD(TAG, "setCurrentPage", "page=" + page);
	}
	public void setCurrentPage(int page) {
		mTabBar.setCurrentItem(page);
		Logger.logD(TAG, "setCurrentPage", "page=" + page);
	}

	/**
	 * 关闭当前界面
	 */
	public void closeSelf() {
		// The fade transition must follow finish to replace the default exit animation.
		finish();
		overridePendingTransition(R.anim.fade_in,
				R.anim.fade_out);

		// Resets the double-back state and drops its pending reset message so no stale message
		// runs after closing.
		mBackKeyDownNum = 0;
		mHandler.removeMessages(MSG_CANCEL_BACK_DOWN);

	}

	/**
	 * 显示密码错误
	 */
	public void showPasswordErrorDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(MainActivity.this);
		builder.setTitle(null)
				.setMessage(
						getString(R.string.login_fail)
								+ getString(R.string.password_error))
				.setNegativeButton(null, null)
				.setPositiveButton(R.string.re_entry,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(
										MainActivity.this, LoginActivity.class);
								startActivity(intent);
								dialog.dismiss();
							}
						});
		builder.create().show();
	}

	@Override
	public void onTabItemSelected(TabItemView tab, int position) {
		// Re-selecting the current tab pops and notifies every back-key listener, newest first,
		// until the stack is empty, which returns that page to its root state; selecting a
		// different tab skips this loop.
		while (mPager.getCurrentItem() == position && mBackKeyDownListener.size() > 0) {
				OnBackKeyDownListener listener = mBackKeyDownListener
						.remove(mBackKeyDownListener.size() - 1);
				listener.onBackKeyDown();
		}
		// An entry event is logged only when switching into video, app or bus from another tab, so
		// re-selecting one is not counted.
		if(mPager.getCurrentItem() != 1 && position == 1) {
			UmengLog.goIntoMod("video", "client");
		}else if(mPager.getCurrentItem() != 2 && position == 2) {
			UmengLog.goIntoMod("app", "client");
		} else if(mPager.getCurrentItem() != 3 && position == 3) {
			UmengLog.goIntoMod("bus", "client");
		}
		// false switches pages without the scroll animation.
		mPager.setCurrentItem(position, false);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rc = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The newest back-key listener handles the press first; it is read, not removed, so it
			// keeps receiving presses until removed.
			if (mBackKeyDownListener.size() > 0) {
				OnBackKeyDownListener listener = mBackKeyDownListener
						.get(mBackKeyDownListener.size() - 1);
				listener.onBackKeyDown();
				rc = true;
			} else if(getSupportFragmentManager().getBackStackEntryCount() != 0) {
				rc = super.onKeyDown(keyCode, event);
			}
			else {
				// Double press to quit: the first press sets the count to 1, shows a toast and
				// schedules MSG_CANCEL_BACK_DOWN for 3000 ms; a second press before that reset
				// closes the activity.
				if (mBackKeyDownNum <= 0) {
					mBackKeyDownNum = 1;
					MyToast.getToast(MainActivity.this, getString(R.string.two_back_down_quit)).show();
					mHandler.sendEmptyMessageDelayed(MSG_CANCEL_BACK_DOWN, 3000);
				} else {
					closeSelf();
				}
				rc = true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			
			startActivity(new Intent(this, SettingActivity.class));
			rc = true;
		}else{
			rc = super.onKeyDown(keyCode, event);
		}
		return rc;
	}
	
	@Override
	public void addBackKeyDownListener(OnBackKeyDownListener l) {
		// Duplicates are ignored, so each listener occupies at most one stack slot.
		if (!mBackKeyDownListener.contains(l)) {
			mBackKeyDownListener.add(l);
		}
	}

	@Override
	public void removeBackKeyDownListener(OnBackKeyDownListener l) {
		mBackKeyDownListener.remove(l);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.logV(TAG, "log_lifecycle_time", "onResume ->this={} time={}", this,
				UtilHelper.currentTimeString());
		
	}

	@Override
	protected void onRestart() {
		Logger.logV(TAG, "log_lifecycle_time", "onRestart -> time={}",
				UtilHelper.currentTimeString());
		super.onRestart();
		// Runs any entry command carried by the current intent when the activity returns to the
		// foreground, then clears it so it runs once.
		dealEntryMode(getIntent());
		setIntent(new Intent());
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.logV(TAG, "log_lifecycle_time", "onStop -> this={},time={}", this,
				UtilHelper.currentTimeString());

	}

	@Override
	protected void onPause() {
		Logger.logV(TAG, "log_lifecycle_time", "onPause -> time={}",
				UtilHelper.currentTimeString());
		super.onPause();
	}

	final String TAB_TAG_1 = "tab1";
	final String TAB_TAG_2 = "tab2";
	final String TAB_TAG_3 = "tab3";
	final String TAB_TAG_4 = "tab4";
	/**
	 * Sub-position used when the resource fragment is first created; dealEntryCmd updates it.
	 */
	int res_subpos =0;
	@Override
	public void process(Message msg) {
		switch (msg.what) {
		case MSG_CANCEL_BACK_DOWN:
			if (mBackKeyDownNum > 0) {
				mBackKeyDownNum = 0;
			}
			break;
		case MSG_SHOW_MAIN_VIEW:
			showMain();
			break;
		// new videos check result
		case 6:
			// arg1 == 0 marks the video tab with the prompt badge, unless video is already the
			// current page.
			if (msg.arg1 == 0 && mPager.getCurrentItem() != 1) {
				setTabItemTag(POSION_VIDEO_PAGE);
			} else {
				Logger.logI(TAG, "There is no new videos.", "");
			}
			break;
		// new apps check result
		case 7:
			if (msg.arg1 == 0 && mPager.getCurrentItem() != 2) {
				setTabItemTag(POSION_RES_PAGE);
			} else {
				Logger.logI(TAG, "There is no new apps.", "");
			}
			break;
		case MSG_DO_ENTRY_CMD:
			dealEntryCmd(msg.arg1);
			break;
		}

	}

	/**
	 * Queues the entry command as a handler message, so the page switch runs later through process
	 * instead of inside the caller.
	 */
	public void doEntryCmd(int cmd) {
		Message msg = Message.obtain();
		msg.arg1 = cmd;
		msg.what = MSG_DO_ENTRY_CMD;
		mHandler.sendMessage(msg);
	}

	void setTabItemTag(int position) {
		if (mTabBar != null) {
			// The badge drawable is loaded once and then shared by every tab that is marked.
			if (mTabTag == null) {
				mTabTag = ImageHelper.getDrawable(this,
						R.drawable.ico_navi_prompt);
			}
			Logger.logI(TAG, "setTabItemTag", "mTabTag:{}", mTabTag);
			mTabBar.setItemTagDrawable(position, mTabTag);
		}
	}

	/**
	 * Starts the app-wide managers, registers this activity as the entry activity, starts the
	 * background service and begins location updates; showMain calls this before it builds the
	 * pager.
	 */
	private void entryInit() {
		ClientManager.getInstance().init();
		ClientManager.getInstance().setEntryActivity(this);
		DataManager.getInstance();
		AcountManager.getInstance().initAcount();
		DifiManager.getInstans();
		MediaManager.getInstance();
		ActionLog.getInstance();
		startService(new Intent(this, HappyBusService.class));
		ClientManager.getInstance().startLocation(true);
	}

	private void hideEntry() {
		// Fades the splash view from opaque to transparent over 500 ms, then sets it GONE in
		// onAnimationEnd so it no longer takes space or touches.
		AlphaAnimation animation = new AlphaAnimation(1f, 0f);
		animation.setDuration(500);
		AnimationListener l = new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mEntryView.setVisibility(View.GONE);
			}
		};
		animation.setAnimationListener(l);
		mEntryView.setAnimation(animation);
		animation.start();
	}

	@Override
	public void receiveSMS(SmsMessage sms) {
	}

	@Override
	public void networkChanged(int networkType) {

	}

	public void difiConnected() {

	}

	@Override
	public void networkStateChanged(boolean isLinked) {
		// A connection coming up triggers checkUpdate, which itself runs the check at most once
		// per activity instance.
		if(isLinked) {
			checkUpdate();
		}
	}

	private void initPager() {
		MyFragmentAdapter adapter = new MyFragmentAdapter(
				getSupportFragmentManager());
		mPager.setAdapter(adapter);
		mPager.setOnPageChangeListener(new MyPagerChangeListener());
		// Any touch on the main pager hides a visible notice bubble.
		mPager.setNoTouchViewPagerListener(new OnNoTouchViewPagerListener() {

			@Override
			public void onTouchEvent(MotionEvent event) {

				if (bubbleView != null && bubbleView.isShown()) {
					bubbleView.setVisibility(View.GONE);
				}

			}
		});
	}

	/**
	 * Each tab is added at the index of its pager page, with a normal and a focused icon, and the
	 * last step selects home.
	 */
	private void initTab() {
		TabItemView item1 = new TabItemView(this, POSION_HOME_PAGE);
		item1.setTitle(R.string.tab_title_home);
		Drawable drawable = ImageHelper.createSelectDrawable(this,
				R.drawable.ico_navig_home, R.drawable.ico_navig_home_focus);
		item1.setTabImageDrawable(drawable);
		mTabBar.addTabItem(item1, POSION_HOME_PAGE);

		TabItemView item2 = new TabItemView(this, POSION_VIDEO_PAGE);
		item2.setTitle(R.string.tab_title_video);
		Drawable drawable2 = ImageHelper.createSelectDrawable(this,
				R.drawable.ico_navig_videos, R.drawable.ico_navig_videos_focus);
		item2.setTabImageDrawable(drawable2);
		mTabBar.addTabItem(item2, POSION_VIDEO_PAGE);

		TabItemView item3 = new TabItemView(this, POSION_RES_PAGE);
		item3.setTitle(R.string.tab_title_res);
		Drawable drawable3 = ImageHelper.createSelectDrawable(this,
				R.drawable.ico_navig_resource,
				R.drawable.ico_navig_resource_focus);
		item3.setTabImageDrawable(drawable3);
		mTabBar.addTabItem(item3, POSION_RES_PAGE);

		TabItemView item4 = new TabItemView(this, POSION_BUS_PAGE);
		item4.setTitle(R.string.tab_title_bus);
		Drawable drawable4 = ImageHelper.createSelectDrawable(this,
				R.drawable.ico_navig_bus, R.drawable.ico_navig_bus_focus);
		item4.setTabImageDrawable(drawable4);
		mTabBar.addTabItem(item4, POSION_BUS_PAGE);
		mTabBar.setOnTabBarItemSelectedListener(this);
		setCurrentPage(0);
	}

	/**
	 * The order matters: managers start before the pager and tabs are built, and the update check
	 * runs 2000 ms later and the new video and app checks 2500 ms later.
	 */
	private void showMain() {
		entryInit();
		NetworkManager.getInstance().registerXGpush();

		initPager();
		initTab();

		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				checkUpdate();
				NetworkManager.getInstance();
			}
		}, 2000);

		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				MediaManager.getInstance().hasNewVideo(mHandler);
				AppManager.getInstance().hasNewApps(mHandler);
			}
		}, 2500);
		// Applies any entry command from the launch intent now that the pager exists, then clears
		// the intent so onRestart does not apply it again.
		dealEntryMode(getIntent());
		setIntent(new Intent());

		bubbleView.fetchNotice();

		hideEntry();
	}

	@Override
	public void onClick(View v) {

	}

	class MyGuideAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mGuideImgs.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each guide page is a full-size image decoded from the raw resource at that index;
			// any exception is caught and ignored, and the view is still returned.
			ImageView view = new ImageView(MainActivity.this);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			view.setScaleType(ScaleType.FIT_XY);
			view.setLayoutParams(lp);
			try {
				InputStream is = getResources().openRawResource(
						mGuideImgs[position]);
				view.setImageDrawable(new BitmapDrawable(is));
				container.addView(view);
				is.close();
			} catch (Exception e) {

			}
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			// Removes the page from the pager and clears its bitmap.
			container.removeView((View) obj);
			((ImageView) obj).setImageBitmap(null);
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

	}

	class MyFragmentAdapter extends FragmentPagerAdapter {

		public MyFragmentAdapter(FragmentManager fm) {
			super(fm);

		}

		/**
		 * Builds each page fragment once and caches it in fmList; the key mapping is tab1 home,
		 * tab3 video, tab2 resources and tab4 bus, which setCurrentPage also relies on for tab2.
		 */
		@Override
		public Fragment getItem(int position) {
			 BaseFragment fragment = null;
			 switch (position) {
			case POSION_HOME_PAGE:
				 fragment = fmList.get(TAB_TAG_1);
				 if(fragment == null){
					 fragment = new HomePageFragment();
					 fragment.setMyPos(position);
					 fmList.put(TAB_TAG_1, fragment);
				 }
				 break;
			case POSION_VIDEO_PAGE:
				 fragment = fmList.get(TAB_TAG_3);
				 if(fragment == null){
					 fragment = new VideoPageFragmet();
					 fragment.setMyPos(position);
					 fmList.put(TAB_TAG_3, fragment);
				 }
				 break;
			case POSION_RES_PAGE:
				 fragment = fmList.get(TAB_TAG_2);
				 if(fragment == null){
					 fragment = new ResourceFragment(res_subpos);
					 fragment.setMyPos(position);
					 fmList.put(TAB_TAG_2, fragment);
				 }
				 break;
			case POSION_BUS_PAGE:
				 fragment = fmList.get(TAB_TAG_4);
				 if(fragment == null){
					 fragment = new BusFragment();
					 fragment.setMyPos(position);
					 fmList.put(TAB_TAG_4, fragment);
				 }
				 break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return 4;
		}

	};

	class MyGuidePagerChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Reaching the extra last page, index 3 for this 4-entry array, hides the guide and
			// its dots and shows the main view 1000 ms later; any other page just moves the
			// highlighted dot.
			if (position == (mGuideImgs.length - 1)) {
				mHandler.sendEmptyMessageDelayed(MSG_SHOW_MAIN_VIEW, 1000);
				mPagerPot.setVisibility(View.GONE);
				mGuidePager.setVisibility(View.GONE);
			} else {
				setPagerPot(position);
			}
		}

	}

	class MyPagerChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {

			// The notice bubble is hidden when any page other than home is selected.
			if (bubbleView != null && position != 0) {
				bubbleView.setVisibility(View.GONE);
			}
			if (mTabBar != null) {
				// Opening a page clears its new-content badge.
				mTabBar.setItemTagDrawable(position, null);
			}
		}
	}

	@Override
	public void checkListener(UpdateVerInfo versionInfo, CheckState state) {
		final UpdateVerInfo info = versionInfo;
		if(state == CheckState.hasNewVersion) {
			mUpdateVerInfo = info;
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					showUpdateDialog();
					
				}
			});
			Logger.logD(TAG, "checkUpdate", "====hasNewVersion===");
		} else if(state == CheckState.noNewVersion) {
			Logger.logD(TAG, "checkUpdate", "====noNewVersion===");
		} else if(state == CheckState.networkErr) {
			Logger.logD(TAG, "checkUpdate", "====networkErr===");
		}
		// Once a check gets an answer, the network receiver is dropped so later connectivity
		// changes stop triggering checks; after a network error it stays registered.
		if(state != CheckState.networkErr) {
			unRegisterBroadcast();
		}
	}

	UpdateVerInfo mUpdateVerInfo ;
	ClientUpdateDialog mClientUpdateDialog = null;
	/**
	 * Builds the update dialog from mUpdateVerInfo; for a forced update there is no ignore button,
	 * and cancelling the dialog closes the activity.
	 */
	private void showUpdateDialog() {
		ClientUpdateDialog.Builder customBuilder = new ClientUpdateDialog.Builder(
				this);
		customBuilder
				.setMessage(getString(R.string.client_update_message));
		customBuilder.setDescription(mUpdateVerInfo.description);
		customBuilder.setVersion(mUpdateVerInfo.version);
		customBuilder.setUpdateButtonOnClicklistener(new OnClickListener() {
			public void onClick(View v) {
				mClientUpdateDialog.dismiss();
				mClientUpdateDialog = null;
				// Path where an already downloaded package for this version would be found; it
				// decides between showing download progress and closing at once.
				String apkPath = ClientManager.getInstance().getApkDir() + "/update_" + mUpdateVerInfo.version + ".apk";
				ClientUpdate.startUpdate(MainActivity.this, mUpdateVerInfo);
				if(mUpdateVerInfo.isForceUpdate) {
					// Forced update without the package on disk: a progress dialog is shown whose
					// cancel button closes the activity; if the package already exists, the
					// activity closes immediately.
					if(!FileHelper.isExists(apkPath)) {
						ClientUpdateProgressDialog.Builder progressBuilder = new ClientUpdateProgressDialog.Builder(
								MainActivity.this);
						progressBuilder.setUpdateInfo(mUpdateVerInfo);
						progressBuilder
								.setCancleButtonOnClicklistener(new ClientUpdateProgressDialog.OnCancelListener() {
									public void onCancel(
											ClientUpdateProgressDialog dialog) {
										dialog.dismiss();
										closeSelf();
									}
								});
						progressBuilder.create().show();
					} else {
						closeSelf();
					}
				}
			}
		});
		if (!mUpdateVerInfo.isForceUpdate) {
			customBuilder.setIgnoreButtonOnClicklistener(new OnClickListener() {
				public void onClick(View v) {
					mClientUpdateDialog.dismiss();
					mClientUpdateDialog = null;
					// Ignoring records this version as ignored through ClientUpdate.
					ClientUpdate.setIgnore(MainActivity.this, mUpdateVerInfo.version, true);
				}
			});
		}

		mClientUpdateDialog = customBuilder.create();
		if(mUpdateVerInfo.isForceUpdate) {
			mClientUpdateDialog.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					closeSelf();
					
				}
			});
		}
		mClientUpdateDialog.show();
	}
	

	boolean isCheckedUpdate = false;
	ClientUpdate mClientUpdate = null; 
	/**
	 * Runs at most once per activity instance; the synchronized block keeps the delayed call from
	 * showMain and the network callback from both starting a check.
	 */
	private void checkUpdate() {
		synchronized (this) {
			if (!isCheckedUpdate && NetworkManager.getInstance().isLinked()) {
				// The flag is set before the download test, so a check skipped because an update
				// is already downloading is not retried in this instance.
				isCheckedUpdate = true;
				if(ClientUpdateService.isDownloading) {
					Logger.logD(TAG, "checkUpdate", "update is downloading ,not check");
					return;
				}
				if(mClientUpdate == null) {
					// Results come back through checkListener; the instance is reused and released
					// in onDestroy.
					mClientUpdate = new ClientUpdate(this, this);
				}
				mClientUpdate.checkVersion(false);
			}
		}
	}
}
