package com.pelneren.happybus.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelneren.happybus.data.AppStatus;
import com.pelneren.trace.Logger;

/**
 * Turns package broadcasts (see AppStateFilter) into app states: added or replaced is
 * STATUS_INSTALLED, removed is STATUS_UNINSTALLED, sent as AppStatus ordinals. AppManager's
 * download news (ACTION_APP_STATE) passes on its own status and progress.
 */
public class AppStateReceiver extends BroadcastReceiver {
	static final String TAG = "AppStateReceiver";

	/**
	 * Sent by AppManager with a "package:" URI, EXTRA_STATUS (an AppStatus ordinal) and
	 * EXTRA_PROGRESS.
	 */
	public static final String ACTION_APP_STATE = "com.pelneren.happybus.action.APP_STATE";
	public static final String EXTRA_STATUS = "status";
	public static final String EXTRA_PROGRESS = "progress";

	public interface AppStateProcessor {
		void statusUpdated(String pkg, int status, int progress);
	}

	private AppStateProcessor mProcessor;

	public AppStateReceiver(AppStateProcessor processor) {
		mProcessor = processor;
	}

	/**
	 * Stops passing broadcasts on; the caller unregisters the receiver itself.
	 */
	public void closeReciver() {
		mProcessor = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		AppStateProcessor processor = mProcessor;
		Uri data = intent.getData();
		if (processor == null || data == null) {
			return;
		}
		String pkg = data.getSchemeSpecificPart();
		String action = intent.getAction();
		Logger.logI(TAG, "onReceive", "action:{} pkg:{}", action, pkg);
		if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			processor.statusUpdated(pkg, AppStatus.STATUS_INSTALLED.ordinal(), 100);
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)
				&& !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
			// A removal that is part of an update is followed by added/replaced, so only a real
			// uninstall is reported.
			processor.statusUpdated(pkg, AppStatus.STATUS_UNINSTALLED.ordinal(), 0);
		} else if (ACTION_APP_STATE.equals(action)) {
			processor.statusUpdated(pkg, intent.getIntExtra(EXTRA_STATUS, 0),
					intent.getIntExtra(EXTRA_PROGRESS, 0));
		}
	}
}
