/*
 * A Door machine records each enter, exit and processMessage call of its states into seen, and its
 * closed state moves to opened on GO. Its handler runs on the main looper, so sent messages are
 * handled only when the test idles that looper. The expected list gives the order: the initial
 * state is entered before the common state, the common state gets each message before the current
 * one, a transition's exit and enter follow the message that caused it, and exit leaves the
 * current state and then the common one.
 */
package com.pelneren.statem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J42: a machine started in one state moves to another on a message. */
@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {
	/**
	 * GO causes the transition; PING only shows which state gets the next message.
	 */
	static final int GO = 1, PING = 2;

	static class Door extends StateMachine {
		final List<String> seen = new ArrayList<String>();

		class Logged implements IState {
			final String name;

			Logged(String name) {
				this.name = name;
			}

			public void enter() {
				seen.add(name + ".enter");
			}

			public void exit() {
				seen.add(name + ".exit");
			}

			public boolean processMessage(Message msg) {
				seen.add(name + ".process " + msg.what);
				// Although the common state returns true, the current state still receives the
				// message, as the expected trace shows.
				return true;
			}
		}

		final IState opened = new Logged("opened");
		final IState closed = new Logged("closed") {
			@Override
			public boolean processMessage(Message msg) {
				// Logging first puts "closed.process 1" ahead of "closed.exit".
				super.processMessage(msg);
				if (msg.what == GO) {
					transitionTo(opened);
				}
				return true;
			}
		};

		Door() {
			super("door");
			// The main looper is what the test drives with idle().
			createHandler(Looper.getMainLooper());
			setInitialState(closed);
			setCommonState(new Logged("common"));
		}

		void send(int what) {
			sendMessage(what);
		}
	}

	@Test
	public void movesToAnotherStateOnAMessage() {
		Door door = new Door();
		door.start();
		door.send(GO);
		door.send(PING);
		// Handles both queued messages in the order they were sent.
		shadowOf(Looper.getMainLooper()).idle();
		// Adds opened.exit and then common.exit to the trace.
		door.exit();

		assertEquals(Arrays.asList("closed.enter", "common.enter",
				"common.process 1", "closed.process 1", "closed.exit", "opened.enter",
				"common.process 2", "opened.process 2",
				"opened.exit", "common.exit"), door.seen);
	}
}
