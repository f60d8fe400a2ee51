package com.pelneren.statem;

import android.os.Message;

/**
 * A state of a StateMachine: entered and exited on transitions, given each message while current.
 */
public interface IState {
	void enter();

	void exit();

	/**
	 * @return whether the state handled the message
	 */
	boolean processMessage(Message msg);
}
