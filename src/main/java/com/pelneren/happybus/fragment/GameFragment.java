/*
 * Loads the game list from AppManager and shows it in an AppView, with waiting, empty and failed
 * states. Becoming visible with no games, or tapping the empty/failed text, runs getGameTask. That
 * shows the waiting view, subscribes to AppManager and requests resources a second later. The
 * observer callback update forwards only results tagged 6 through mHandler to process, where an
 * arg1 of 0 means success and the cached games replace gameList. The subscription is removed in
 * onDestroy.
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

public class GameFragment extends BaseFragment implements AppView.AppViewListener, Observer {
	private static final String TAG = GameFragment.class.getSimpleName();

	@ViewInject(id = R.id.game_fragment_view)
	private AppView gameView;

	@ViewInject(click = "onClick", id = R.id.game_fragment_empty)
	private TextView gameEmpty;

	@ViewInject(id = R.id.game_fragment_waiting)
	private View gameWatting;

	/**
	 * Games currently shown; while it is non-empty, later empty or failed results leave the
	 * existing games on screen.
	 */
	ArrayList<App> gameList = new ArrayList<App>();

	@Override
	public void process(Message msg) {
		if (msg != null) {
			switch (msg.what) {
			case 6:
				if (gameWatting != null) {
					gameWatting.setVisibility(View.GONE);
				}
				synchronized (gameList) {
					// An arg1 of 0 means success; the empty and failed tips appear only when
					// nothing is displayed yet.
					if (msg.arg1 == 0) {

						ArrayList<App> appList = AppManager.getInstance().getGameCache();
						if (appList != null && !appList.isEmpty()) {

							Logger.logI(TAG, "process   WHAT_GAME_LIST", "list  ");

							gameList.clear();
							gameList.addAll(appList);
							gameView.addApps(gameList);
						} else {

							if (gameList.isEmpty()) {

								showEmpty();
							}
						}
					} else {

						if (gameList.isEmpty()) {

							showFailed();
						}
					}
				}

			default:
				break;
			}
		}
	}

	private void showEmpty() {

		if (gameEmpty != null) {
			gameEmpty.setText(R.string.tip_resource_game_empty);
			gameEmpty.setVisibility(View.VISIBLE);
		}
	}

	private void showFailed() {

		if (gameEmpty != null) {
			gameEmpty.setText(R.string.tip_resource_failed);
			gameEmpty.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void initFragmentView(View rootFragmentView) {

		if(gameView != null) {
			
			gameView.setAppViewListener(this);
		}
		
		((TextView) gameWatting.findViewById(R.id.resource_watting_text)).setText(R.string.tip_resource_game_watting);
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

		super.setUserVisibleHint(isVisibleToUser);
		// Games are fetched only while none are held, so a shown list is not refreshed on later
		// visits.
		if (isVisibleToUser && gameList.isEmpty()) {
			
			getGameTask();
		}
	}
	private void getGameTask() {

		if (gameEmpty != null) {
			gameEmpty.setVisibility(View.GONE);
		}

		if (gameWatting != null) {
			gameWatting.setVisibility(View.VISIBLE);
		}

		AppManager.getInstance().addObserver(this);

		if(mHandler != null) {
			
			// The request runs one second later through mHandler; without a handler nothing is
			// requested, though the waiting view stays shown.
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					AppManager.getInstance().getResourceApps(1);
				}
			}, 1000);
		}

	}
	@Override
	public void update(Observable observable, Object data) {
		// Only results tagged 6 are forwarded. Their what and arg1 are copied into a Message so
		// process handles them on the handler.
		if (data != null && ((ObserverData) data).what == 6 && mHandler != null) {
			Message msg = mHandler.obtainMessage();
			msg.what = ((ObserverData) data).what;
			msg.arg1 = ((ObserverData) data).arg1;
			mHandler.sendMessage(msg);
		}

	}

	public void onClick(View v) {

		if (v == gameEmpty) {

			getGameTask();
		}
	}

	private void goToAppInfoPage(App app) {

		Logger.logI(TAG, "goToAppInfoPage  ", "App is " + app);
		Intent intent = new Intent(getActivity(), AppInfoActivity.class);
		// The clicked App is passed to AppInfoActivity under the "app_tag" key.
		intent.putExtra("app_tag", app);
		startActivity(intent);
	}

	@Override
	public void onAppClick(App app) {
		goToAppInfoPage(app);
	}

	@Override
	public void onAppViewBottom() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_fragment);
	}

	@Override
	public void onDestroy() {

		gameList.clear();
		gameView.removeAllViews();
		gameView = null;
		// Unsubscribing stops AppManager from calling update on this destroyed fragment.
		AppManager.getInstance().deleteObserver(this);
		super.onDestroy();
		Logger.logD(TAG, "onDestroy", "=====");
	}

}
