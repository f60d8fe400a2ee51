/*
 * Shows the list of resource apps inside an AppView, with waiting, empty and failed states. When
 * the fragment becomes visible with nothing loaded, getAppTask shows the waiting view, registers
 * with AppManager as an Observer and, after 1000 ms, asks AppManager for the apps. update forwards
 * notifications whose what is 5 through mHandler to process. process hides the waiting view and
 * copies AppManager's cache into appList and the AppView, or shows the empty or failed text if
 * nothing was loaded before. Tapping that text retries, tapping an app opens AppInfoActivity, and
 * onDestroy clears the list and unregisters.
 */
package com.pelneren.happybus.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.pelneren.base.BaseFragment;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.activity.AppInfoActivity;
import com.pelneren.happybus.data.App;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.happybus.system.AppManager;
import com.pelneren.happybus.view.AppView;
import com.pelneren.trace.Logger;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class AppFragment extends BaseFragment implements
		AppView.AppViewListener, Observer {
	
	private static final String TAG = AppFragment.class.getSimpleName(); 
	@ViewInject(id = R.id.app_fragment_view)
	private AppView appView;
	@ViewInject(id = R.id.app_fragment_empty, click = "onClick")
	private TextView appEmpty;
	@ViewInject(id = R.id.app_fragment_waiting)
	private View appWaitting;
	/**
	 * Copy of the last non-empty cache. An empty list means nothing is loaded yet, and both
	 * fetching and the empty or failed texts depend on that.
	 */
	ArrayList<App> appList = new ArrayList<App>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_fragment);
	}
	@Override
	public void process(Message msg) {
		if (msg == null) {
			return;
		}
		switch (msg.what) {
		// app list result
		case 5:
			if (appWaitting != null) {
				appWaitting.setVisibility(View.GONE);
			}
			// arg1 0 means success. The apps are read from AppManager's cache, not from the
			// message.
			if (msg.arg1 == 0) {
				ArrayList<App> list = AppManager.getInstance().getAppCache();
				if (list == null || list.isEmpty()) {
					// An empty result keeps a list that is already shown and only shows the empty
					// text when there is none.
					if (appList.isEmpty()) {
						showEmpty();
					}
					return;
				}
				Logger.logI(TAG, "process   WHAT_APP_LIST", "list  ");
				// Replacing the contents, rather than appending, keeps repeated results from
				// adding duplicates.
				appList.clear();
				appList.addAll(list);
				appView.addApps(appList);
			} else {
				if (appList.isEmpty()) {
					showFailed();
				}
			}
			break;
		}
	}

	private void showEmpty() {
		if (appEmpty != null) {
			appEmpty.setText(R.string.tip_resource_app_empty);
			appEmpty.setVisibility(View.VISIBLE);
		}
	}

	private void showFailed() {
		if (appEmpty != null) {
			appEmpty.setText(R.string.tip_resource_failed);
			appEmpty.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void initFragmentView(View v) {
		if (appView != null) {
			appView.setAppViewListener(this);
		}
		((TextView) appWaitting.findViewById(R.id.resource_watting_text))
				.setText(R.string.tip_resource_app_watting);
	}

	@Override
	public void onDestroy() {
		appList.clear();
		if (appView != null) {
			appView.removeAllViews();
			appView = null;
		}
		// Unregisters so AppManager no longer notifies a destroyed fragment.
		AppManager.getInstance().deleteObserver(this);
		super.onDestroy();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Fetches only when shown with nothing loaded, so showing the fragment again after a load
		// does not fetch again.
		if (isVisibleToUser && appList.isEmpty()) {
			getAppTask();
		}
	}

	private void getAppTask() {
		if (appEmpty != null) {
			appEmpty.setVisibility(View.GONE);
		}
		if (appWaitting != null) {
			appWaitting.setVisibility(View.VISIBLE);
		}
		// java.util.Observable ignores an observer that is already registered, so retries do not
		// lead to duplicate notifications.
		AppManager.getInstance().addObserver(this);
		if (mHandler != null) {
			// The request is posted through mHandler with a 1000 ms delay.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					AppManager.getInstance()
							.getResourceApps(0);
				}
			}, 1000);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data == null) {
			return;
		}
		// The data must be an ObserverData. Only what 5 is forwarded, and arg1 carries the
		// outcome.
		ObserverData oData = (ObserverData) data;
		if (oData.what != 5) {
			return;
		}
		if (mHandler != null) {
			// The notification is passed to process through mHandler instead of being handled
			// inside the notifying call.
			Message msg = mHandler.obtainMessage();
			msg.what = oData.what;
			msg.arg1 = oData.arg1;
			mHandler.sendMessage(msg);
		}
	}

	public void onClick(View v) {
		// Only a tap on the empty or failed text starts a new fetch.
		if (v == appEmpty) {
			getAppTask();
		}
	}
	private void goToAppInfoPage(App item) {
		Logger.logI(TAG, "goToAppInfoPage  ", "App is " + item);
		Intent intent = new Intent(getActivity(), AppInfoActivity.class);
		intent.putExtra("app_tag", item);
		startActivity(intent);
	}

	@Override
	public void onAppViewBottom() {
	}

	@Override
	public void onAppClick(App app) {
		goToAppInfoPage(app);
	}
}
