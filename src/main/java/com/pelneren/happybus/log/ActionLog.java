/*
 * Queues action-log records and submit or reconfigure requests onto one background HandlerThread,
 * where a LogManager stores and uploads them. The LogManager is set up per user id: the account
 * number, or the IMSI when there is no account, with its own data directory and temporary table
 * named after that id. The public methods only post messages, so the work on config and mLogMgr
 * runs in order on the log thread; setSubmitTimeInterval is the exception and changes them on the
 * caller's thread. This class is also the LogManager's TraceI, passing its messages on to Logger.
 */
package com.pelneren.happybus.log;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.pelneren.happybus.MyApplication;
import com.pelneren.happybus.system.AcountManager;
import com.pelneren.happybus.util.MyPreference;
import com.pelneren.happybus.util.RequestHelper;
import com.pelneren.log.LogManager;
import com.pelneren.log.LogManagerConfig;
import com.pelneren.log.TraceI;
import com.pelneren.trace.Logger;
import com.pelneren.util.MyLogger;
import com.pelneren.util.PhoneHelper;

public class ActionLog implements TraceI {

	/**
	 * Volatile, together with the second null check inside the lock, means two threads calling
	 * getInstance at once still create only one instance.
	 */
	private static volatile ActionLog instans;
	Context context;

	private LogManager mLogMgr;
	private String TAG = "ActionLog";

	HandlerThread log_thread = null;
	Handler mLogHandler = null;
	private static final int MSG_WRITE_LOG = 1;
	private static final int MSG_SUBMIT_LOG = 2;
	private static final int MSG_SET_CONFIG = 3;

	public static ActionLog getInstance() {
		if (instans == null) {
			synchronized (ActionLog.class) {
				if (instans == null) {
					instans = new ActionLog();
				}
			}
		}
		return instans;
	}

	LogManagerConfig config;

	/**
	 * Rebuilds the manager only when there is no config yet or the current user id differs from
	 * config.mUID. For example, after a logout the id falls back to the IMSI, so the data moves to
	 * table "table_"+IMSI and directory filesDir/IMSI. The old manager is exited before it is
	 * replaced.
	 */
	private void configLog() {
		String uid = AcountManager.getInstance().getAcountNum();
		if (uid == null) {
			uid = PhoneHelper.getIMSI(context);
		}

		if (config == null || !config.mUID.equals(uid)) {

			if (mLogMgr != null) {
				mLogMgr.exit();
			}

			config = new LogManagerConfig();
			config.mEableKeyIndex = false;
			config.mSubmitTimeInterval = 0;
			config.mServerURL = getServerUrl();
			config.mTracer = this;
			config.mEnableDataEnCrypt = false;
			config.mSessionID = null;
			config.mVersion = "2";
			config.mLogMaxSize = 200;
			config.mLogMinSize = 1;
			config.mBundlePkgName = context.getPackageName();
			config.mTempDbTable = "table_" + uid;
			config.mDataDir = context.getFilesDir() + "/" + uid;
			config.mUID = uid;
			MyLogger.logI(TAG, "date dir=" + config.mDataDir + " table="
					+ config.mTempDbTable);
			MyLogger.logI(TAG, "setConfig:config.mSesstionID="
					+ config.mSessionID + " config.mVersion=" + config.mVersion
					+ "config.mUID=" + config.mUID);
			mLogMgr = new LogManager(context, config);
		}
	}

	/**
	 * Runs on the caller's thread, not the log thread. If there is no config, only the manager
	 * creation applies.
	 */
	public void setSubmitTimeInterval(long interval) {
		MyLogger.logD(TAG, "setSubmitTimeInterval=" + interval);
		if (config != null) {
			config.mSubmitTimeInterval = interval;
		}
		if (mLogMgr == null) {
			mLogMgr = new LogManager(context, config);
		}
	}

	/**
	 * The thread is started before configLog, so messages can be queued as soon as the constructor
	 * returns. The first configLog runs on the constructing thread.
	 */
	private ActionLog() {

		context = MyApplication.getInstans();
		log_thread = new HandlerThread("log_thread");
		log_thread.start();
		mLogHandler = new Handler(log_thread.getLooper(), new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_WRITE_LOG: {
					LogResource log = (LogResource) msg.obj;
					// Sets up the manager lazily if no manager exists yet when the first record
					// arrives.
					if (mLogMgr == null) {
						configLog();
					}
					mLogMgr.addItem(log);
					// 写入到sharefreference中，以备恢复
					MyPreference.writeLogInLocal(MyPreference.su2_log_file,
							log.toString());
					Logger.logI(TAG, "handleMessage", "add log={}",
							log.toString());
				}
					break;
				case MSG_SUBMIT_LOG: {
					Logger.logI(TAG, TAG, "handleMessage submit ");
					long now = System.currentTimeMillis();
					long lastSubmit = MyPreference.getLastSubmitTime(context);
					// A stored time of 0 means no submit has been recorded. Now is saved and an
					// upload is made without the one-second check.
					if(lastSubmit==0){						
						MyPreference.setLastSubmitTime(context, now);
						mLogMgr.submitLog();
						Logger.logI(TAG, TAG, "lastSubmitTime == 0,don't submit");
					}else{
						// Limits uploads to one per 1000 ms. For example, with the last submit 700
						// ms ago the request is only logged.
						if((now-lastSubmit)>= 1000){
							if (mLogMgr.submitLog()) {
								MyPreference.setLastSubmitTime(context,
										System.currentTimeMillis());
								// After the user's records are uploaded, the shared config is
								// pointed at the IMSI table and directory and submitted again.
								// configLog then compares that IMSI with the current id. If an
								// account is signed in, the ids differ and the manager is rebuilt
								// for the account; otherwise it is left as is.
								config.mSubmitTimeInterval = 0;
								// 登录用户的日志提交后，再提交未登录（按IMSI）的日志
								String uid = PhoneHelper.getIMSI(context);
								config.mTempDbTable = "table_"+uid;
								Logger.logI(TAG, "test", " submit log unlogin={}",config.mTempDbTable);
								
								config.mDataDir = context.getFilesDir() + "/" + uid;
								config.mUID = uid;
								mLogMgr.submitLog();
								configLog();
							}
						}else{
							long inteval = Math.abs(lastSubmit-now);
							Logger.logI(TAG, TAG, "need't submit ,lastsubmit={},interval ={}",MyLogger.formatLongToTimeStr(lastSubmit),MyLogger.formatLongToTimeStr(inteval));
						}
					}
					
				}
					break;
				case MSG_SET_CONFIG:
					configLog();
					break;
				}

				return true;
			}
		});

		configLog();

	}

	private String getOutputDir() {
		return context.getFilesDir() + "/" + "log";
	}

	private String getServerUrl() {
		return RequestHelper.COURSER_LOG;
	}

	/**
	 * Returns at once. The record is stored later on the log thread, in the same order as the
	 * calls.
	 */
	public void addLog(LogResource log) {
		Logger.logD(TAG, "addLog", "Action:{} state:{}", log.action, log.state);
		Message msg = mLogHandler.obtainMessage();
		msg.what = MSG_WRITE_LOG;
		msg.obj = log;
		mLogHandler.sendMessage(msg);
	}

	/**
	 * The tag argument is ignored and this class's TAG is used. Null content is logged as an empty
	 * string.
	 */
	@Override
	public void fmtE(String tag, String content) {
		Logger.logE(TAG, TAG, content == null ? "" : content);
	}

	@Override
	public void fmtI(String tag, String content) {
		Logger.logI(TAG, TAG, content == null ? "" : content);
	}

	/**
	 * Lets callers re-run configLog on the log thread, for example after the signed-in account
	 * changes.
	 */
	public void setConfig() {
		Logger.logI(TAG, "test", "submit ");
		Message msg = mLogHandler.obtainMessage();
		msg.what = MSG_SET_CONFIG;
		mLogHandler.sendMessage(msg);
	}
	
	public void submit() {
		Logger.logI(TAG, "test", "submit ");
		Message msg = mLogHandler.obtainMessage();
		msg.what = MSG_SUBMIT_LOG;
		mLogHandler.sendMessage(msg);
	}

}
