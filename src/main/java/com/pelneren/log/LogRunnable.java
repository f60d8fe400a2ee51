package com.pelneren.log;

/**
 * Work run on the log thread by LogManagerAsync.modifyItem, which sets mLogMgr just before run().
 */
public abstract class LogRunnable implements Runnable {
	public LogManager mLogMgr = null;
}
