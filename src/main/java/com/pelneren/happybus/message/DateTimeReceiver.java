/*
 * Filters broadcasts by action and calls the processor's one method for any of the three time
 * actions, ignoring every other action.
 */
package com.pelneren.happybus.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells its processor of each minute tick, clock change and date change.
 */
public class DateTimeReceiver extends BroadcastReceiver {

	public interface DateTimeProcessor {
		void timeChanged();
	}

	private DateTimeProcessor mProcessor;

	public DateTimeReceiver(DateTimeProcessor processor) {
		mProcessor = processor;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// All three actions lead to the same call with no argument, so the processor cannot tell
		// which one fired.
		if (Intent.ACTION_TIME_TICK.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action)
				|| Intent.ACTION_DATE_CHANGED.equals(action)) {
			mProcessor.timeChanged();
		}
	}
}
