/*
 * Runs LogManager operations on one background HandlerThread named "log_thread". The public
 * methods only post messages, and LogHandler runs them one at a time in arrival order, so the
 * wrapped LogManager is driven from that single thread. An exit message closes the databases and
 * quits the looper, and messages still queued behind it are not handled.
 */
package com.pelneren.log;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class LogManagerAsync {
	private LogHandler mHandler = null;
	
	private static final String LOG_THREAD			= "log_thread";
	private static final int MSG_SUBMIT				= 1;
	private static final int MSG_ADD_ITEM			= 2;
	private static final int MSG_MODIFY_ITEM		= 3;
	private static final int MSG_EXIT				= 4;
	
	/**
	 * Static, so each new instance's constructor replaces the tracer used by every handler.
	 */
	private static TraceI MyLogger = null;
	
	public void submit() {
		if ( mHandler != null ) {
			mHandler.sendEmptyMessage(MSG_SUBMIT);
		}
	}
	
	public void exit() {
		if ( mHandler != null ) {
			mHandler.sendEmptyMessage(MSG_EXIT);
		}
	}
	
	/**
	 * Carries both the key and the item in the single Message.obj slot for MSG_ADD_ITEM.
	 */
	private class LogAddItem {
		public String key;
		public LogParcelableI object;
	}
	
	public void addItem(String key, LogParcelableI object) {
		if ( mHandler != null ) {
			Message m = mHandler.obtainMessage(MSG_ADD_ITEM);
			
			LogAddItem lai = new LogAddItem();
			lai.key	= key;
			lai.object	= object ;
			m.obj = lai;
			
			mHandler.sendMessage(m);
		}
	}
	
	/**
	 * The handler sets the runnable's mLogMgr on the log thread just before running it, so the
	 * runnable can call getItem or setItem there.
	 */
	public void modifyItem(LogRunnable runnable) {
		if ( mHandler != null ) {
			Message m = mHandler.obtainMessage(MSG_MODIFY_ITEM);
			m.obj = runnable;
			
			mHandler.sendMessage(m);
		}
	}
	
	/**
	 * Static, so it keeps no reference to the outer object; it gets its LogManager and Looper
	 * through the constructor.
	 */
	private static class LogHandler extends Handler {
		
		private LogManager mLogManager 	= null;
		private Looper mLooper			= null;
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_SUBMIT:				
				MyLogger.fmtI("handing message", "submit log");
				mLogManager.submitLog();
				break;
				
			case MSG_ADD_ITEM:
				MyLogger.fmtI("handing message", "add item");
				LogAddItem lai = (LogAddItem)msg.obj;
				
				mLogManager.addItem(lai.key, lai.object);
				break;
				
			case MSG_MODIFY_ITEM:
				MyLogger.fmtI("handing message", "modify item");
				LogRunnable r = (LogRunnable)msg.obj;
				
				r.mLogMgr = mLogManager;
				r.run();				
				break;
				
			case MSG_EXIT:
				MyLogger.fmtI("handing message", "exit");
				// The databases are closed before the looper quits, so no later message on this
				// handler reaches the closed LogManager.
				mLogManager.exit();
				mLooper.quit();
				break;
				
			default:
				MyLogger.fmtI("handling message", "unkonw");
				break;
			}
				
		}
		
		public LogHandler(Looper looper, LogManager	logManager) {
			super(looper);
			
			mLogManager = logManager;
			mLooper		= looper;
		}
		
	}
	
	public LogManagerAsync(Context context, LogManager	logManager, TraceI t) {
		MyLogger = t;
		
		startHandlerThread(logManager);
	}
	
	private void startHandlerThread(LogManager	logManager) {
		HandlerThread thread = new HandlerThread(LOG_THREAD);
		thread.start();
		// HandlerThread.getLooper blocks until the thread's looper is ready, so mHandler is set
		// before the constructor returns.
		mHandler = new LogHandler(thread.getLooper(), logManager);
	}
}
