/*
 * Holds the settings as public mutable fields that the log classes read directly. The constructor
 * fills in defaults: a one-day submit interval, key indexing off, 500 logs per batch, 20 submit
 * files, 3 submit tries, the file prefix "log", and encryption off.
 */
package com.pelneren.log;

public class LogManagerConfig {
	/**
	 * 1000 * 3600 * 24 = 86,400,000 ms, which fits in int arithmetic before it is widened to long.
	 */
	private static final long	DEF_SUBMIT_TIME_INTERVAL 	= 1000 * 3600 * 24; // 1 day
	private static final boolean DEF_ENABLE_KEY_INDEX		= false;
	private static final boolean DEF_ENALBE_EMPTY_IMSI		= false;
	
	private static final int	DEF_LOG_MAX_SIZE			= 500;
	private static final int	DEF_LOG_MIN_SIZE			= 0;
	private static final int	DEF_LOG_FILES_MAX_NUM		= 20;
	private static final int	DEF_LOG_SUBMIT_TRY_MAX_TIMES = 3;
	
	private static final String	DEF_FILE_NAME_PREFIX		= "log";
	
	private static final boolean DEF_ENABLE_DATA_ENCRYPT	= false;
	
	/**
	 * Null by default, but LogManager and LogFileManager call it without a check, so it must be
	 * set before those are built.
	 */
	public TraceI			mTracer;
	public long			mSubmitTimeInterval = DEF_SUBMIT_TIME_INTERVAL;
	public boolean		mEableKeyIndex = DEF_ENABLE_KEY_INDEX;
	public boolean		mEnableEmptyIMSI = DEF_ENALBE_EMPTY_IMSI;
	public String		mServerURL = null;
	public String		mNetTryerUrl = null;
	public String		mDataDir;
	public String		mTempDbTable;		// temp log's database table name.
	public String		mImsi = null;
	/**
	 * The temp store is flushed when its count reaches this value, and it also caps the combined
	 * count in getSubmitLogsOnce.
	 */
	public int 			mLogMaxSize;
	public int			mLogMinSize;
	/**
	 * Once the submit directory holds this many files, the oldest is deleted before a new one is
	 * saved.
	 */
	public int			mLogFilesMaxNum;
	public boolean		mEnableDataEnCrypt;
	public String		mFileNamePrefix;
	public String		mSessionID;
	public String		mUID;
	public String		mChannelID;
	public String		mBundlePkgName;
	/**
	 * Written into each submit file name, so an underscore here would shift every underscore-based
	 * field parse.
	 */
	public String       mVersion;
	public int			mSubmutTryMaxTimes;
	
	public LogManagerConfig() {
		mTracer				= null;
		mLogMaxSize			= DEF_LOG_MAX_SIZE;
		mLogMinSize			= DEF_LOG_MIN_SIZE;
		mLogFilesMaxNum			= DEF_LOG_FILES_MAX_NUM;
		mServerURL 			= null;
		mNetTryerUrl		= null;
		mEnableDataEnCrypt	= DEF_ENABLE_DATA_ENCRYPT;
		mFileNamePrefix		= DEF_FILE_NAME_PREFIX;
		mSessionID			= null;
		mUID				= null;
		mChannelID			= null;
		mBundlePkgName		= null;
		mVersion			= null;
		mSubmutTryMaxTimes = DEF_LOG_SUBMIT_TRY_MAX_TIMES;
	}
}
