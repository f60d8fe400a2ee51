/*
 * Shows details of an App passed in the launching Intent by hosting an AppInfoFragment inside
 * root_view. onCreate and onNewIntent both go through processExtraData, which reads the app, task
 * description and flags, replaces the app with what AppManager.setAppStatus returns and logs a
 * view event. Tapping the root view or pressing back closes the whole activity with a slide-out
 * animation.
 */
package com.pelneren.happybus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.pelneren.base.BaseFragmentActivity;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.App;
import com.pelneren.happybus.fragment.AppInfoFragment;
import com.pelneren.happybus.system.AppManager;
import com.pelneren.happybus.umeng.UmengLog;

public class AppInfoActivity extends BaseFragmentActivity {
	private static final String TAG = AppInfoActivity.class.getSimpleName();
	App mApp = null;
	boolean isFromNotify = false;
	@ViewInject(id = R.id.root_view)
	LinearLayout mRoot;
	public static final String APP_TAG = "app_tag";
	public static final String APP_TASK_DES = "app_task_des";
	public static final String START_FROM_NOTIFY = "start_from";
	public static final String IS_TASK = "is_task";

	String mTaskDes;
	AppInfoFragment mFm;
	boolean mIsTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null keeps the base class from restoring saved fragments; a recreated activity
		// finishes instead of rebuilding.
		super.onCreate(null);
		if (savedInstanceState != null) {
			finish();
		} else {
			setContentView(R.layout.app_info_layout);
			overridePendingTransition(R.anim.umeng_socialize_fade_in, R.anim.hold);
			// Must run before initAppInfoView, because addFragment builds the fragment from mApp,
			// mTaskDes and mIsTask.
			processExtraData();
			initAppInfoView();
		}
	}

	private void processExtraData() {

		final Intent intent = getIntent();
		if (null != intent) {
			mApp = intent.getParcelableExtra(APP_TAG);
			mTaskDes = intent.getStringExtra(APP_TASK_DES);
			isFromNotify = intent.getBooleanExtra(START_FROM_NOTIFY, false);
			// The parceled App is swapped for the object AppManager returns for it.
			mApp = AppManager.getInstance().setAppStatus(mApp);
			mIsTask = intent.getBooleanExtra(IS_TASK, false);
			UmengLog.appInfo(mApp.getName());
		}
	}

	private void addFragment() {
		mFm = AppInfoFragment.newInstance(mApp, mTaskDes, mIsTask);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.umeng_socialize_slide_in_from_bottom,
				R.anim.umeng_socialize_slide_out_from_bottom, R.anim.umeng_socialize_slide_in_from_bottom,
				R.anim.umeng_socialize_slide_out_from_bottom);
		transaction.add(R.id.root_view, mFm, "AppInfoFragment");
		// The transaction is added to the back stack, but back presses are handled in onKeyDown
		// and close the activity rather than popping it.
		transaction.addToBackStack(null);
		transaction.commit();
	}

	private void initAppInfoView() {
		addFragment();
		// The root view sits behind the fragment, so a tap outside the fragment closes the screen.
		mRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.umeng_socialize_slide_in_from_bottom,
						R.anim.umeng_socialize_slide_out_from_bottom);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here, so super never pops the fragment back stack.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.umeng_socialize_slide_in_from_bottom,
					R.anim.umeng_socialize_slide_out_from_bottom);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.setIntent(intent);
		// Only the fields are refreshed; the fragment already shown keeps the arguments it was
		// created with.
		processExtraData();
	}

	@Override
	public void process(Message msg) {

	}
}
