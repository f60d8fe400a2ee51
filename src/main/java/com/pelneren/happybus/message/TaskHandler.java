package com.pelneren.happybus.message;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A main-thread Handler that hands each message to its processor, until close().
 */
public class TaskHandler extends Handler {
	private MessageProcessor mProcessor;

	public TaskHandler(MessageProcessor processor) {
		super(Looper.getMainLooper());
		mProcessor = processor;
	}

	@Override
	public void handleMessage(Message msg) {
		MessageProcessor processor = mProcessor;
		if (processor != null) {
			processor.process(msg);
		}
	}

	/**
	 * Drops the processor and every pending message and runnable, so nothing reaches the processor
	 * once its owner is gone.
	 */
	public void close() {
		mProcessor = null;
		removeCallbacksAndMessages(null);
	}
}
