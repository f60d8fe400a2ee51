package com.pelneren.happybus.message;

import android.os.Message;

/**
 * Receives the messages of a TaskHandler.
 */
public interface MessageProcessor {
	void process(Message msg);
}
