/*
 * Stores serialized log items in a temp log store and moves them in one batch into a submit file
 * when the temp count reaches the configured maximum or a due submit starts. When key indexing is
 * on, each keyed item gets an index record of file name and 1-based line number. The record first
 * points at the temp store under the name "templog" and is renamed to the submit file when the
 * batch moves, so getItem and setItem find the line wherever it lives. The constructor wires the
 * index DB, temp DB, file manager and submit manager together, and exit closes both databases.
 */
package com.pelneren.log;

import android.content.Context;

import com.pelneren.io.NetConnectTester;
import com.pelneren.log.config.ConfigManager;
import com.pelneren.log.data.LogFileManager;
import com.pelneren.log.data.LogIndexResource;
import com.pelneren.log.data.LogSubmitManager;
import com.pelneren.log.db.IndexDB;
import com.pelneren.log.db.TempLogDB;

import java.util.List;

public class LogManager {
	
	/**
	 * Pseudo file name stored in index records for items still in the temp store; readLog and
	 * modifyLog compare against it to choose the temp store over a submit file.
	 */
	private static final String	LOG_TEMP_FILE_NAME		= "templog";
    
	private LogManagerConfig 	mConfig				= null;
	private Context				mContext			= null;
	
	// save log to file by submit file. by the mechanism, there is one dynamic file to receive log
	private LogFileManager		mFileMgr			= null;
	// log submit tool set, when to submit log ? and submit 
	private LogSubmitManager	mSubmitMgr			= null;
	private IndexDB				mIndexDB			= null;
	// authorize to represent temp file
	private TempLogDB 			mLogDB				= null;	
	
	/**
	 * move all temp saved log to submitlog file, then meet the important mechanism:
	 * 1. there is at least one warehouse for receiving log
	 * 2. log warehouse should be thick enough, it's only be submit at a time
	 */
	private void moveTempToSubmit() {
		List<String> logList = mLogDB.readAllLogs();
		if ( null == logList || logList.size() == 0 ) {
			return;
		}
		
		// The temp store is cleared only after a submit file name comes back, so a failed write
		// keeps the logs for the next attempt.
		String subFileName = mFileMgr.saveLogsToSubmit(logList);
		if ( subFileName != null ) {
			mLogDB.clearLogs();
			if ( mConfig.mEableKeyIndex ) {
				// Every "templog" index record is moved to the new file name with its line number
				// unchanged.
				int count = mIndexDB.modifyDataOfFileName(LOG_TEMP_FILE_NAME, subFileName);
				if ( count == -1 ) {
					mConfig.mTracer.fmtE("modify index DB data fail", "modify file name");
				}
			}
		}
	}
	
	private boolean writeLogToTemp(String logContent, String key) {
		boolean r = mLogDB.writeLog(logContent);
		
		if ( r && mConfig.mEableKeyIndex &&  key != null ) {
			LogIndexResource source = new LogIndexResource();
			
			source.setKey(key);
			source.setFileName(LOG_TEMP_FILE_NAME);
			// The line number is the temp count read after the write, so the first item in an
			// empty store gets 1; readLog subtracts 1 to reach the zero-based row.
			source.setLineNum(mLogDB.getTempLogCount());
			
			mIndexDB.writeData(source);
		}
		
		return r;
	}
	
	private boolean saveLog(String log, String key) {
		int logCount = mLogDB.getTempLogCount();
		int maxCount = mConfig.mLogMaxSize;
		
		// Both checks test equality, so they fire only when the count is exactly mLogMaxSize. With
		// a max of 500 and 499 items, the write makes 500 and the second check moves the batch.
		// The first check handles a store left at 500 by an earlier move that did not clear it.
		if ( logCount == maxCount ) {
			// when it's full, don't forget to move temp file to submit.
			moveTempToSubmit();
		}
		
		
		boolean r = writeLogToTemp(log, key);
		if ( !r ) {
			mConfig.mTracer.fmtE("save log fail", "write log to temp file fail");
		}
		
		if ( mLogDB.getTempLogCount() == maxCount ) {
			// when it's full, don't forget to move temp file to submit.
			moveTempToSubmit();
		}
		
		
		return r;
	}
	
	
	/**
	 * Returns false without touching any store when no submit is due. Otherwise it first flushes
	 * the temp store so pending items go out too, and it calls submitSucc only after a successful
	 * submit.
	 */
	public boolean submitLog() {
		boolean r = false;
		if ( !mSubmitMgr.isNeedSubmit()) {
			return r;
		}
		
		mConfig.mTracer.fmtI(" time to submit log", "begin");
		
		moveTempToSubmit();
		r = mSubmitMgr.doSubmit();
		
		if ( r ) {
			mConfig.mTracer.fmtI(" submitLog", "success");
			mSubmitMgr.submitSucc();
		}
		
		mConfig.mTracer.fmtI(" submitLog", "finish");
		return r; 
	}
	
	/**
	 * Submits existing submit files directly, skipping both the due check and the temp flush, so
	 * items still in the temp store are not included.
	 */
	public boolean doSubmitLog() {
		return  mSubmitMgr.doSubmit();
	}
	
	public boolean addItem(LogParcelableI s) {
		return addItem(null, s);
	}
	
	/**
	 * A null key writes the item without an index record, so it cannot later be read back through
	 * getItem or setItem.
	 */
	public boolean addItem(String key, LogParcelableI s) {
		LogParcel	parcelable = new LogParcel();
		s.writeToParcel(parcelable);
		
		boolean r = saveLog(parcelable.getData(), key);
		
		if ( !r ) {
			mConfig.mTracer.fmtE(" add log itme fail", null);
		}
		else {
			mConfig.mTracer.fmtI(" add log item succ", null);
		}
		
		return r;
	}
	
	/**
	 * Returns false if the key has no index record or its line cannot be read; otherwise it fills
	 * s from the stored text.
	 */
	public boolean getItem(String key, LogParcelableI s) {
		boolean r = false;
		
		LogIndexResource source = mIndexDB.readData(key);
		if ( source == null ) {
			mConfig.mTracer.fmtE("get log item fail", "get index db resourec fail");
			return r;
		}
		
		String result = readLog(source);
		if ( result == null ) {
			mConfig.mTracer.fmtE("get log item fail", "get log from file fail");
			return r;
		}
		
		r = true;
		mConfig.mTracer.fmtI("get log item succ", "key is " + key);
		
		LogParcel lp = new LogParcel();
		lp.setData(result);
		
		s.readFromParcel(s, lp);
		return r;
	}
	
	// source: index db resource
	// newContent: log new content
	private boolean modifyLog(LogIndexResource source, String newContent) {
		boolean r = true;
		
		String fileName = source.getFileName();
		int lineNum = source.getLineNum();
		
		if ( fileName.equals(LOG_TEMP_FILE_NAME)) {
			// Temp store rows are zero-based, while submit file lines are passed to the file
			// manager as the 1-based number.
			mLogDB.updataPointRowLog(lineNum - 1, newContent);
		}
		else{
			mFileMgr.modifyLogByLine(fileName, lineNum, newContent);
		}
		
		return r;
	}
	
	/**
	 * The key must already be indexed; the item is serialized first and then replaces the whole
	 * indexed line.
	 */
	public boolean setItem(String key, LogParcelableI s) {
		LogParcel	lp = new LogParcel();
		s.writeToParcel(lp);
		String newContent = lp.getData();
		
		boolean r = false;
		LogIndexResource source = mIndexDB.readData(key);
		if ( source == null ) {
			mConfig.mTracer.fmtE("set log item fail", "get index db data null");
			return r;
		}
		
		r = modifyLog(source, newContent);
		if ( !r ) {
			mConfig.mTracer.fmtE(" set log item fail", "modify log file fail");
		}
		else {
			mConfig.mTracer.fmtI(" set log item succ", "key is " + key);
		}
		
		return r;
	}
	
	private String readLog(LogIndexResource source) {
		String s = null;
		String fileName = source.getFileName();
		int lineNum = source.getLineNum();
		
		if ( fileName.equals(LOG_TEMP_FILE_NAME)) {
			// temp log rows are zero-based, index line numbers start at 1
			s = mLogDB.readPointRowLog(lineNum - 1);
		}
		else{
			s = mFileMgr.readDataByLine(fileName, lineNum);
		}
		
		return s;
	}
	
	public LogManager(Context context, LogManagerConfig config) {
		mContext	= context;
		mConfig		= config;
		
		// One ConfigManager is shared by both databases and the submit manager, and the submit
		// manager gets the same file manager and databases this class uses.
		ConfigManager cm = new ConfigManager(mContext, config);
		mIndexDB		= new IndexDB(mContext, mConfig, cm);
		mLogDB			= new TempLogDB(mContext, mConfig, cm);
		mFileMgr			= new LogFileManager(config);
		mSubmitMgr		= new LogSubmitManager(mFileMgr, mIndexDB, mLogDB, mConfig, cm);
	}
	
	public void exit() {
		mIndexDB.close();
		mLogDB.close();
	}

	public void setNetConnectTester(NetConnectTester tester) {
		mSubmitMgr.setNetConnectTester(tester);
	}
	
}
