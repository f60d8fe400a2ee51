package com.pelneren.happybus.message;

import android.content.Intent;
import android.content.IntentFilter;

/**
 * Package added, removed and replaced, and AppManager's download news; these broadcasts carry a
 * "package:" URI.
 */
public class AppStateFilter extends IntentFilter {
	public AppStateFilter() {
		addAction(Intent.ACTION_PACKAGE_ADDED);
		addAction(Intent.ACTION_PACKAGE_REMOVED);
		addAction(Intent.ACTION_PACKAGE_REPLACED);
		addAction(AppStateReceiver.ACTION_APP_STATE);
		addDataScheme("package");
	}
}
