/*
 * Hosts a single BusFragment in the root view, sends the hardware Back key to the most recently
 * registered listener, and on creation sets up the client and data managers and starts
 * HappyBusService. In onDestroy it stops location through ClientManager and clears its location
 * field. The isStartFromDesktop flag, set in onCreate, makes only the first onResume after
 * creation log a desktop-entry event.
 */
package com.pelneren.happybus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.pelneren.base.BaseFragmentActivity;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.fragment.BusFragment;
import com.pelneren.happybus.service.HappyBusService;
import com.pelneren.happybus.system.ClientManager;
import com.pelneren.happybus.system.DataManager;
import com.pelneren.happybus.umeng.UmengLog;
import com.pelneren.trace.Logger;

import java.util.ArrayList;

public class BusSignalActivity extends BaseFragmentActivity implements
		BackKeyDownDelegate {
	// 背景
	@ViewInject(id = R.id.root_view)
	LinearLayout mRoot;
	private static final String TAG = BusSignalActivity.class.getSimpleName();
	boolean isStartFromDesktop = false;

	ArrayList<OnBackKeyDownListener> mBackKeyDownListener = new ArrayList<OnBackKeyDownListener>();
	BusFragment mFm;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the last-added listener gets the Back press, so the newest registrant handles it
		// first. With none registered the activity finishes with a fade; the key is consumed
		// either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 物理Back键：优先交给最后注册的监听者，否则关闭页面
			if (mBackKeyDownListener.size() > 0) {
				mBackKeyDownListener.get(mBackKeyDownListener.size() - 1)
						.onBackKeyDown();
			} else {
				this.finish();
				this.overridePendingTransition(R.anim.fade_in,
						R.anim.fade_out);
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared here so later resumes, such as returning from another screen, do not log the
		// desktop entry again.
		if (isStartFromDesktop) {
			isStartFromDesktop = false;
			UmengLog.goIntoMod("bus", "desktop");
		}
	}

	@Override
	public void addBackKeyDownListener(OnBackKeyDownListener listener) {
		// The contains check keeps a listener from being stacked twice, which would leave a copy
		// on top after one removal.
		if (!mBackKeyDownListener.contains(listener))
			mBackKeyDownListener.add(listener);
	}

	@Override
	public void removeBackKeyDownListener(OnBackKeyDownListener listener) {
		mBackKeyDownListener.remove(listener);
	}

	private void addFragment() {
		mFm = new BusFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.root_view, mFm, "BusFragment");
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		setContentView(R.layout.app_info_layout);
		ClientManager.getInstance().init();
		DataManager.getInstance();
		addFragment();
		// Set after setup so that the onResume which follows creation logs exactly once.
		isStartFromDesktop = true;
		Logger.logI(TAG, "onCreate", "====only run bus===");
		startService(new Intent(this, HappyBusService.class));
	}

	@Override
	public void process(Message msg) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ClientManager.getInstance().stopLoacation();
		// The location field is cleared after stopping.
		ClientManager.getInstance().mLocation = null;

		Logger.logI(TAG, "onDestroy", "==========");

	}
}
