/*
 * Shows a three-page pager of child fragments (games, apps, downloads) kept in step with a
 * ResourceTabBar, building the pager adapter only once the fragment is visible and its views are
 * injected. Child fragments are created on demand and cached in fmMap, so the pager and the
 * visibility forwarding work on the same instances. The fragment observes AppManager and turns an
 * observer notification with what 4 into handler message 4, which process handles by refreshing
 * the badge on the download tab. A PhoneDataReceiver registered in onCreate and unregistered in
 * onDestroy delivers network changes, and when the link comes back the current child is told again
 * that it is visible.
 */
package com.pelneren.happybus.fragment;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.SmsMessage;
import android.view.View;

import com.pelneren.base.BaseFragment;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.happybus.system.AppManager;
import com.pelneren.happybus.system.NetworkManager;
import com.pelneren.happybus.view.ResourceTabBar;
import com.pelneren.message.PhoneDataFilter;
import com.pelneren.message.PhoneDataProcessor;
import com.pelneren.message.PhoneDataReceiver;
import com.pelneren.trace.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ResourceFragment extends BaseFragment implements ResourceTabBar.OnResourceTabBarItemSelectedListener, Observer,PhoneDataProcessor{

    private static final String TAG = ResourceFragment.class.getSimpleName();
	private static final String TAB_GAME = "tab_game";
	private static final String TAB_APP = "tab_app";
	private static final String TAB_DOWNLOAD = "tab_download";
	/**
	 * Filled by instantiateFragment and read by setChlidUserVisibleHint; created in
	 * initResourceView, so both must run only after the view is initialised.
	 */
	private Map<String,BaseFragment> fmMap;
	boolean isVideoCategory;
	@ViewInject(id = R.id.resource_fragment_tab_bar)
	ResourceTabBar mTabBar;
	@ViewInject(id = R.id.resource_fragment_pager)
	ViewPager mPager;
	private String[] itemNames = new String[]{"游戏","应用","我的下载"};
	int sub_pos = 0;//0 is game  ,1 is app ,2 is download
	/**
	 * Last known link state, so networkStateChanged reacts only to real transitions.
	 */
	boolean isConnect = false;
	PhoneDataReceiver mPhoneDataReceiver;
	/**
	 * The adapter guard is shared with setUserVisibleHint: whichever of visibility or view
	 * injection comes last attaches the adapter, and the null-adapter check keeps it from being
	 * attached twice.
	 */
	private void initResourceView(){
		fmMap = new HashMap<String, BaseFragment>();
		mTabBar.createItems(itemNames, 0);
		mTabBar.setOnResourceTabBarItemSeclectedListener(this);
		if(getUserVisibleHint() && null != mPager){
			if(null == mPager.getAdapter()){
				mPager.setAdapter(new ResourceFragmetAdapter(getChildFragmentManager()));
				mPager.setOnPageChangeListener(new OnResourcePageChangeListener());
				// sub_pos comes from the constructor and picks the page first shown.
				mPager.setCurrentItem(sub_pos);
			}
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isConnect = NetworkManager.getInstance().isLinked();
		AppManager.getInstance().addObserver(this);
		setContentView(R.layout.resource_fragment);
		registerBroadcast();
	}
	@Override
	public void initFragmentView(View v) {
		initResourceView();
		AppManager.getInstance().getDownloadAppTask();
	}

	@Override
	public void process(Message msg) {
		if(null == msg){
			return;
		}
		// Only what 4 is handled; the download tab (index 2) gets the current downloading count
		// from AppManager, and other codes are ignored.
		switch(msg.what){
		case 4:
			Logger.logI(TAG, "process  WHAT_DOWNLOADING_APP_LIST_CHANGED", "get downloading app num");
			if(null != mTabBar){
				mTabBar.setItemTag(2, AppManager.getInstance().getDownloadingAppNum(), true);
			}
			break;
		}
	}

	@Override
	public void onResourceItemSelectedListener(int item) {
		mPager.setCurrentItem(item);
	}

	/**
	 * Returns the cached fragment for the tab or creates and caches it; an index outside 0 to 2
	 * returns null, which getCount of 3 keeps from happening.
	 */
	private Fragment instantiateFragment(int index){
		BaseFragment fm = null;
		switch(index){
		case 0:
			fm = fmMap.get(TAB_GAME);
			if(null == fm){
				fm = new GameFragment();
				fmMap.put(TAB_GAME, fm);
			}
			break;
		case 1:
			fm = fmMap.get(TAB_APP);
			if(null == fm){
				fm = new AppFragment();
				fmMap.put(TAB_APP, fm);
			}
			break;
		case 2:
			fm = fmMap.get(TAB_DOWNLOAD);
			if(null == fm){
				fm = new DownloadFragment();
				fmMap.put(TAB_DOWNLOAD, fm);
			}
			break;
		}
		return fm;
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// A false hint is not passed on to the children; only a true hint reaches the current
		// child.
		if(isVisibleToUser){
			Logger.logI(TAG, "setUserVisibleHint  ", "");
			if(null != mPager){
				if(null == mPager.getAdapter()){
					mPager.setAdapter(new ResourceFragmetAdapter(getChildFragmentManager()));
					mPager.setOnPageChangeListener(new OnResourcePageChangeListener());
					mPager.setCurrentItem(sub_pos);
				}
			}
			setChlidUserVisibleHint(isVisibleToUser);
		}
	}
	/**
	 * Forwards visibility only to the fragment on the current page, and only if the pager has
	 * already created it.
	 */
	void setChlidUserVisibleHint(boolean isVisibleToUser){
		BaseFragment fm = null;
		if(null != mPager){
			switch(mPager.getCurrentItem()){
			case 0:
				fm = fmMap.get(TAB_GAME);
				if(null != fm){
					fm.setUserVisibleHint(isVisibleToUser);
				}
				break;
			case 1:
				fm = fmMap.get(TAB_APP);
				if(null != fm){
					fm.setUserVisibleHint(isVisibleToUser);
				}
				break;
			case 2:
				fm = fmMap.get(TAB_DOWNLOAD);
				if(null != fm){
					fm.setUserVisibleHint(isVisibleToUser);
				}
				break;
			}
		}
		
	}
	@Override
	public void update(Observable observable, Object data) {
		if(null == data){
			return;
		}
		// Unchecked cast: any non-null payload must be an ObserverData.
		ObserverData oData = (ObserverData)data;
		switch(oData.what){
		case 4:
			if(null != mHandler){
				mHandler.sendEmptyMessage(4);
			}
			break;
		}
	}

	/**
	 * Keeps the tab bar in step when the user swipes; onResourceItemSelectedListener drives the
	 * other direction.
	 */
	class OnResourcePageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			if(null != mTabBar){
			}
		}

		@Override
		public void onPageSelected(int arg0) {
			if(null != mTabBar){
				mTabBar.setItemSelected(arg0);
				mTabBar.setTabBarTagSlide(arg0,0);
			}
		}
		
	}
	class ResourceFragmetAdapter extends FragmentPagerAdapter{

		public ResourceFragmetAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Fixed at three pages, matching itemNames and the cases in instantiateFragment.
			return 3;
		}

		@Override
		public Fragment getItem(int index) {
			return instantiateFragment(index);
		}
		
	}

	@Override
	public void onDestroy() {
		// Views are cleared and the receiver is unregistered before super.onDestroy, while
		// getActivity is still available.
		AppManager.getInstance().clearCache();
		mPager.removeAllViews();
		mTabBar.removeAllViews();
		fmMap.clear();
		mTabBar = null;
		unRegisterBroadcast();
		super.onDestroy();
	}

	private void registerBroadcast(){
		// Guarded so that a repeated call never registers a second receiver.
		if(null == mPhoneDataReceiver){
			mPhoneDataReceiver = new PhoneDataReceiver(this);
			getActivity().registerReceiver(mPhoneDataReceiver, new PhoneDataFilter());
		}
	}
	private void unRegisterBroadcast(){
		if(null != mPhoneDataReceiver){
			getActivity().unregisterReceiver(mPhoneDataReceiver);
		}
		// Cleared so that a later registerBroadcast would register again.
		mPhoneDataReceiver = null;
	}
	

	public ResourceFragment(int sub_pos){
		this.sub_pos = sub_pos;
	}
	@Override
	public void receiveSMS(SmsMessage msg) {
	}

	@Override
	public void networkChanged(int type) {
	}
	@Override
	public void networkStateChanged(boolean isLinked) {
		// Example: isConnect false and isLinked true while the fragment is visible, so isConnect
		// becomes true and the current child gets setUserVisibleHint(true). Going offline only
		// updates isConnect.
		if(isConnect != isLinked){
			isConnect = isLinked;
			if(isConnect && isVisible()){
				setChlidUserVisibleHint(isVisible());
			}
		}
	}
}
