/*
 * Runs a three-page task screen with a tab bar kept in step with a ViewPager, and drives the
 * loading of task data. Load progress lives in initResult, and each step is announced through a
 * "stask_init_finish" broadcast. getData checks the network, the login and the app database, then
 * asks STaskManager for SQL data. The replies arrive in update: code 8 leads to fetching my tasks,
 * and code 5 ends the load. onCreate registers the observers and the phone data receiver, and
 * onDestroy removes them and clears the shared task data.
 */
package com.pelneren.happybus.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.Button;

import com.pelneren.base.BaseFragment;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.activity.LoginActivity;
import com.pelneren.happybus.activity.MainActivity;
import com.pelneren.happybus.data.AppSTask;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.happybus.message.Broadcaster;
import com.pelneren.happybus.system.AcountManager;
import com.pelneren.happybus.system.AppManager;
import com.pelneren.happybus.system.NetworkManager;
import com.pelneren.happybus.system.stask.STaskManager;
import com.pelneren.happybus.view.CustomProgressDialog;
import com.pelneren.happybus.view.MyToast;
import com.pelneren.happybus.view.ResourceTabBar;
import com.pelneren.io.FileHelper;
import com.pelneren.message.PhoneDataFilter;
import com.pelneren.message.PhoneDataProcessor;
import com.pelneren.message.PhoneDataReceiver;
import com.pelneren.trace.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class MyAcountFragment extends BaseFragment implements Observer,
		PhoneDataProcessor,ResourceTabBar.OnResourceTabBarItemSelectedListener {

	final String TAG = "MyAcountFragment";

	/**
	 * Keys into fmList for pager positions 0, 1 and 2.
	 */
	final String TAB_MORE_TASK = "tab1";
	final String TAB_MY_TASK = "tab2";
	final String TAB_FINISH_TASK = "tab3";

	final int MSG_INIT_USER_VIEW = 2;
	final int MSG_LOGIN_CALL_BACK = 3;
	final int MSG_SET_TAB_TAG = 4;
	/**
	 * Extra key under which sendInitBroadcast stores the result code.
	 */
	public static final String GET_DATA_RESULT = "init_result";

	/**
	 * Load states: -1 idle, 0 loading, 1 success, and 2 to 6 errors. getData returns early only
	 * while loading or after success, so any error state still allows a retry.
	 */
	public static final int GET_DATA_RESULT_IDLE = -1;
	public static final int GET_DATA_RESULT_ING = 0;
	public static final int GET_DATA_RESULT_SUCCESS = 1;
	public static final int GET_DATA_RESULT_ERROR_NETWORK = 2;
	public static final int GET_DATA_RESULT_ERROR_GET_SQL_FAIL = 3;
	public static final int GET_DATA_RESULT_ERROR_GET_MY_TASK_FIAL = 4;
	public static final int GET_DATA_RESULT_ERROR_NO_LOGIN = 5;
	public static final int GET_DATA_RESULT_ERROR_APPDB_NOT_EXIST = 6;

	@ViewInject(id = R.id.acount_fragment_tab_bar)
	ResourceTabBar mTabBar;
	@ViewInject(id = R.id.acount_fragment_pager)
	ViewPager mPager;
	@ViewInject(id = R.id.account_fragment_back, click = "onClick")
	Button mBackBtn;

	int mSlideW;
	/**
	 * Caches each page fragment created by the adapter, so that onSubmitTask and onDoTask can
	 * reach the claimed-tasks page. It is cleared in onDestroy.
	 */
	Map<String, BaseFragment> fmList = new HashMap<String, BaseFragment>();
	/**
	 * Tab titles, in the same order as the pager positions.
	 */
	private String[] itemNames = new String[] { "更多时长", "已领取任务", "已完成任务" };
	
	int initResult = GET_DATA_RESULT_IDLE; 
	PhoneDataReceiver mPhoneDataReceiver;
	Dialog progressDialog;
	/**
	 * Page shown first (0 to 2), set by the constructor.
	 */
	int subpos = 1;
	/**
	 * Passed to MyTaskFragment when page 1 is created.
	 */
	long mMyTaskId;

	private void registerBroadcast() {
		// The null check keeps the receiver from being registered twice.
		if (mPhoneDataReceiver == null) {
			mPhoneDataReceiver = new PhoneDataReceiver(this);
			getActivity().registerReceiver(mPhoneDataReceiver,
					new PhoneDataFilter());
		}
	}

	private void unRegisterBroadcast() {
		if (mPhoneDataReceiver != null)
			getActivity().unregisterReceiver(mPhoneDataReceiver);
		// Reset so that a later registerBroadcast registers a new receiver.
		mPhoneDataReceiver = null;
	}

	@Override
	public void process(Message msg) {
		switch (msg.what) {
		case MSG_LOGIN_CALL_BACK:
			{
				closeProgressDialog();
				if (msg.arg1 != 0) {
					String str = getString(R.string.login_fail);
					if (msg.arg1 == 2) {
						((MainActivity) getActivity()).showPasswordErrorDialog();
						// wrong password: leave the login click state untouched
						break;
					} else {
						if (isVisible() && isClickLogin && isResumed()) {
							MyToast.getToast(getActivity(), str);
						}
					}

				} else {
					getData();
				}

				// Cleared so that results from logins the user did not start show no toast.
				isClickLogin = false;
			}
			break;
		case MSG_SET_TAB_TAG:
			{
				setTabTag();
			}
			break;
		}
	}
	
	public MyAcountFragment(int subpos,long taskid){
		this.subpos = subpos;
		mMyTaskId = taskid;
	}
	
	/**
	 * initResult is set before broadcasting, so getInitResult called by a receiver already returns
	 * the new state.
	 */
	private void sendInitBroadcast(int ret){
		initResult = ret;
		Intent intent = new Intent("stask_init_finish");
		intent.putExtra(GET_DATA_RESULT, ret);
		Broadcaster.sendBroadcaster(intent);
		Logger.logD("MyAcountFragment","sendInitBroadcast","ret = "+ret);
	}
	
	public int getInitResult(){
		return initResult;
	}

	public void gotoPage(int index,boolean isSmooth) {
		mPager.setCurrentItem(index,isSmooth);
	}

	@Override
	public void initFragmentView(View resource) {
		mTabBar.createItems(itemNames, 12);
		mTabBar.setOnResourceTabBarItemSeclectedListener(this);		
		// With three pages, a limit of 2 keeps every page alive while another is shown.
		mPager.setOffscreenPageLimit(2);
		mPager.setAdapter(new MyFragmentAdapter(getChildFragmentManager()));
		mPager.setOnPageChangeListener(new MyPagerChangeListener());
		// The starting page is selected before loading begins.
		gotoPage(subpos,false);
		getData();
	}

	class MyFragmentAdapter extends FragmentPagerAdapter {

		public MyFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each position builds its fragment once and reuses the cached one afterwards. A
			// position outside 0 to 2 returns null, but getCount limits positions to 0 to 2.
			BaseFragment item = null;
			switch (position) {
			case 0:
			{
				String tag = TAB_MORE_TASK;
				item = fmList.get(tag);
				if (item == null) {
					item = new MoreTaskFragment();
					item.setMyPos(position);
					fmList.put(tag, item);
				}
			}
				break;
			case 1:
			{
				String tag = TAB_MY_TASK;
				item = fmList.get(tag);
				if (item == null) {
					item = new MyTaskFragment(mMyTaskId);
					item.setMyPos(position);
					fmList.put(tag, item);
				}
			}
				break;
			case 2:
			{
				String tag = TAB_FINISH_TASK;
				item = fmList.get(tag);
				if (item == null) {
					item = new FinishedTaskFragment();
					item.setMyPos(position);
					fmList.put(tag, item);
				}
			}
				break;
			}
			return item;
		}

		@Override
		public int getCount() {
			return 3;
		}
	}

	class MyPagerChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			if (mTabBar != null) {

			}
		}

		@Override
		public void onPageSelected(int pos) {
			if (mTabBar != null) {
				mTabBar.setItemSelected(pos);
				mTabBar.setTabBarTagSlide(pos, 0);
				mTabBar.setItemTag(pos, 0, false);
				if(mMoreTask && pos == 0){
					mMoreTask = false;
					STaskManager.getInstace().setMoreStaskNewTag(false);
				}else if(mMyTask && pos == 1){
					mMyTask = false;
					STaskManager.getInstace().setHasStaskTodoTag(false);
				}
			}
		}
	}
	
	boolean isClickLogin = false;

	@Override
	public void networkStateChanged(boolean isConnected) {
		// Acts only when connectivity differs from the last known state.
		if (isConnected != isNetLinked) {
			isNetLinked = isConnected;
			if(AcountManager.getInstance().getLoginState() != AcountManager.Login_State.LOGIN_YES){
				sendInitBroadcast(GET_DATA_RESULT_ERROR_NO_LOGIN);
				return;
			}
			// On reconnect after a failed or unfinished load, tasks already held by STaskManager
			// count as success without reloading; otherwise the load restarts.
			if (isConnected && initResult != GET_DATA_RESULT_SUCCESS) {
				if(STaskManager.getInstace().getAllSTaskSize() > 0){
					sendInitBroadcast(GET_DATA_RESULT_SUCCESS);
					return;
				}
				getData();
			}else if(!isConnected){
				sendInitBroadcast(GET_DATA_RESULT_ERROR_NETWORK);
			}
		}
	}

	/**
	 * Taken when the fragment is constructed, as the baseline for networkStateChanged.
	 */
	boolean isNetLinked = NetworkManager.getInstance().isLinked();

	@Override
	public void networkChanged(int type) {

	}

	@Override
	public void receiveSMS(SmsMessage sms) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STaskManager is initialised before this fragment observes it, and the receiver is
		// registered before any data request.
		STaskManager.getInstace().init();
		registerBroadcast();
		STaskManager.getInstace().addObserver(this);
		AcountManager.getInstance().addObserver(this);
		setContentView(R.layout.acount_fragment_layout);
	}

	@Override
	public void onDestroy() {
		AcountManager.getInstance().deleteObserver(this);
		STaskManager.getInstace().deleteObserver(this);
		unRegisterBroadcast();
		// Task data shared through STaskManager is cleared and its monitor closed, so a new
		// instance starts from empty state.
		STaskManager.getInstace().clearData();
		STaskManager.getInstace().closeSTaskMonitor();
		fmList.clear();
		super.onDestroy();
		Logger.logD(TAG, "onDestroy", "========");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// While mPager is null nothing is loaded here; initFragmentView calls getData once the
			// view is set up.
			if (mPager == null) {
				
			} else {
				if (initResult != GET_DATA_RESULT_SUCCESS) {
					getData();
				}
			}
		}
	}

	private void closeProgressDialog() {
		// The dialog is dismissed but the field keeps the reference.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public void onClick(View v) {
		
		if (v == mBackBtn) {
			Activity act = getActivity();
			if (act != null)
				act.finish();
		}
	}

	public void retryGetData() {
		getData();
	}

	private void getData() {
		// Setting the loading state first makes repeated calls during a load return at this check.
		if(initResult == GET_DATA_RESULT_ING || GET_DATA_RESULT_SUCCESS == initResult){
			return;
		}
		sendInitBroadcast(GET_DATA_RESULT_ING);
		if (!NetworkManager.getInstance().isLinked()) {
			sendInitBroadcast(GET_DATA_RESULT_ERROR_NETWORK);
			return;
		}
		if(AcountManager.getInstance().getLoginState() != AcountManager.Login_State.LOGIN_YES){
			sendInitBroadcast(GET_DATA_RESULT_ERROR_NO_LOGIN);
			return;
		}
		// A missing database file or zero apps means app data must be fetched before task data can
		// be built.
		if(!FileHelper.isExists(AppManager.getInstance().getAppSqlPath()) || AppManager.getInstance().getAllAppNum() == 0){
			// the app database is missing: fetch it first, then update the task data
			AppManager.getInstance().addObserver(new Observer() {
				
				@Override
				public void update(Observable observable, Object data) {
					if(data != null && data instanceof ObserverData){
						ObserverData ob = (ObserverData)data;
						switch(ob.what){
							case 5:
							{
								AppManager.getInstance().deleteObserver(this);
								if(!FileHelper.isExists(AppManager.getInstance().getAppSqlPath()) || AppManager.getInstance().getAllAppNum() <= 0){
									sendInitBroadcast(GET_DATA_RESULT_ERROR_APPDB_NOT_EXIST);
									return;
								}
								STaskManager.getInstace().updateSTaskSqlData();
							}
								break;
						}
					}
				}
			});
			AppManager.getInstance().getResourceApps(0);
			return;
		}
		STaskManager.getInstace().updateSTaskSqlData();
	}

	private boolean mMoreTask;
	private boolean mMyTask;

	public void setTabTag() {
		if (STaskManager.getInstace().getMoreStaskNewTag()
				&& mPager.getCurrentItem() != 0) {
			mTabBar.setItemTag(0, 0, false);
			mMoreTask = true;
		} else {
			mMoreTask = false;
			mTabBar.setItemTag(0, 0, false);
		}
		if (STaskManager.getInstace().getHasStaskTodoTag()
				&& mPager.getCurrentItem() != 1) {
			int value = STaskManager.getInstace().getMyAppSTasks().size();
			mTabBar.setItemTag(1, value, false);
			mMyTask = true;
		} else {
			mMyTask = false;
			mTabBar.setItemTag(1, 0, false);
		}
	}

	@Override
	public void onResourceItemSelectedListener(int index) {
		mPager.setCurrentItem(index);
	}

	public void login() {
		isClickLogin = true;
		// Auto login runs in place with a progress dialog, which the login callback in process
		// closes. Otherwise the login screen is opened.
		if (AcountManager.getInstance().isAutoLogin()) {
			AcountManager.getInstance().login();
			progressDialog = CustomProgressDialog.show(getActivity(),
					getString(R.string.login_ing), false);
		} else {
			Intent inte = new Intent(getActivity(), LoginActivity.class);
			getActivity().startActivity(inte);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Codes 2 and 10 carry a login result in arg1 and are passed to process. Code 12 reports a
		// logged-out state and clears task data. Code 8 with arg1 1 means the SQL data is ready,
		// so the task list is built and my tasks are requested. Code 5 with arg1 1 completes the
		// load and refreshes the tab badges.
		if (data != null && data instanceof ObserverData) {
			ObserverData ob = (ObserverData) data;
			switch (ob.what) {
			case 2:
			case 10:
			{
				Message msg = new Message();
				msg.arg1 = ob.arg1;
				msg.what = MSG_LOGIN_CALL_BACK;
				mHandler.sendMessage(msg);
			}
				break;
			case 12:
				mHandler.sendEmptyMessage(MSG_INIT_USER_VIEW);
				sendInitBroadcast(GET_DATA_RESULT_ERROR_NO_LOGIN);
				STaskManager.getInstace().clearData();
				break;
			case 8:
			{
				if(ob.arg1 == 1){
					if(STaskManager.getInstace().initTotalAppSTasks()){
						STaskManager.getInstace().getMyAppSTasksFromService();
					}else{
						Logger.logD(TAG, "update", "initTotalAppSTasks fail");
						sendInitBroadcast(GET_DATA_RESULT_ERROR_GET_SQL_FAIL);
					}
				}else{
					sendInitBroadcast(GET_DATA_RESULT_ERROR_GET_SQL_FAIL);
				}
			}
				break;
			case 5:
				{
					if(ob.arg1 == 1){
						sendInitBroadcast(GET_DATA_RESULT_SUCCESS);
						mHandler.sendEmptyMessage(MSG_SET_TAB_TAG);
					}else{
						sendInitBroadcast(GET_DATA_RESULT_ERROR_GET_MY_TASK_FIAL);
					}
				}
				break;
			}
		}
	}

	public void onSubmitTask(final AppSTask task) {
		// Forwards the task only if page 1 has been created; otherwise the call has no effect.
		MyTaskFragment my = (MyTaskFragment) fmList.get(TAB_MY_TASK);
		if (my != null) {
			my.onSubmitTask(task);
		}
	}

	public void onDoTask(final AppSTask task) {
		MyTaskFragment my = (MyTaskFragment) fmList.get(TAB_MY_TASK);
		if (my != null) {
			my.onDoTask(task);
		}
	}
}
