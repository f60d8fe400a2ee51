package com.pelneren.log.data;

import com.pelneren.io.FileHelper;
import com.pelneren.io.NetConnectTester;
import com.pelneren.log.LogManagerConfig;
import com.pelneren.log.config.ConfigManager;
import com.pelneren.log.db.IndexDB;
import com.pelneren.log.db.TempLogDB;
import com.pelneren.wrapper.FileWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Decides when a submit is due and posts the submit files to mConfig.mServerURL.
 * <p>
 * Each post is {@code POST mServerURL}, Content-Type {@code application/json; charset=UTF-8}, body
 * {@code {"uid":..,"version":..,"pkg":..,"files":[{"uuid":..,"logs":[[..],..]},..]}}: one entry per
 * submit file, its UUID from the file name and its lines as the JSON arrays LogParcel wrote. Only
 * a 2xx answer counts as accepted.
 */
public class LogSubmitManager {
	private static final int	TIMEOUT		= 20 * 1000;

	private LogFileManager		mFileMgr;
	private TempLogDB			mLogDB;
	private LogManagerConfig	mConfig;
	private ConfigManager		mConfigMgr;
	private NetConnectTester	mNetTester	= null;

	public LogSubmitManager(LogFileManager fileMgr, IndexDB indexDB, TempLogDB logDB,
			LogManagerConfig config, ConfigManager cm) {
		mFileMgr	= fileMgr;
		mLogDB		= logDB;
		mConfig		= config;
		mConfigMgr	= cm;
	}

	public void setNetConnectTester(NetConnectTester tester) {
		mNetTester = tester;
	}

	/**
	 * Due once mSubmitTimeInterval has passed since the last successful submit, when the temp rows
	 * and the submit files together hold at least one log and at least mLogMinSize.
	 */
	public boolean isNeedSubmit() {
		if ( System.currentTimeMillis() - mConfigMgr.getLastSubmitTime() < mConfig.mSubmitTimeInterval ) {
			return false;
		}
		int count = mLogDB.getTempLogCount() + mFileMgr.getTotalLogNum();
		return count > 0 && count >= mConfig.mLogMinSize;
	}

	// records the time of this successful submit, which the next isNeedSubmit measures from
	public void submitSucc() {
		mConfigMgr.setLastSubmitTime(System.currentTimeMillis());
	}

	/**
	 * Posts all submit files, combined by getSubmitLogsOnce into posts of at most mLogMaxSize logs.
	 * Files of an accepted post are deleted. Files of a refused post get their failure count raised
	 * and are deleted once it reaches mSubmutTryMaxTimes; the submit stops there. Without network
	 * (by the tester, when one is set) nothing is tried or counted. True only when there were
	 * files and every post was accepted.
	 */
	public boolean doSubmit() {
		if ( mNetTester != null && !mNetTester.isConnected() ) {
			mConfig.mTracer.fmtI("submit log", "no network");
			return false;
		}

		List<String> files = mFileMgr.getSubmitLogs();
		if ( files == null || files.size() == 0 ) {
			return false;
		}

		List<LogFileManager.LogFileInfo> infos = mFileMgr.sortLogFileBySize(files);
		while ( infos.size() > 0 ) {
			List<String> batch = mFileMgr.getSubmitLogsOnce(infos);
			if ( !post(batch) ) {
				for ( String f : batch ) {
					int times = mFileMgr.getSubmitFailureTimes(f) + 1;
					if ( times >= mConfig.mSubmutTryMaxTimes ) {
						FileHelper.deleteFile(mFileMgr.getSubmitFileName(f));
					}
					else {
						mFileMgr.renameSubmitFileNameByFailureTimes(f, times);
					}
				}
				return false;
			}

			for ( String f : batch ) {
				FileHelper.deleteFile(mFileMgr.getSubmitFileName(f));
			}
		}
		return true;
	}

	private boolean post(List<String> fileNames) {
		HttpURLConnection conn = null;
		try {
			JSONArray files = new JSONArray();
			for ( String f : fileNames ) {
				JSONObject file = new JSONObject();
				file.put("uuid", mFileMgr.getUUID(f));
				file.put("logs", readLogs(mFileMgr.getSubmitFileName(f)));
				files.put(file);
			}

			JSONObject body = new JSONObject();
			body.put("uid", mConfig.mUID);
			body.put("version", mConfig.mVersion);
			body.put("pkg", mConfig.mBundlePkgName);
			body.put("files", files);

			conn = (HttpURLConnection) new URL(mConfig.mServerURL).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

			OutputStream os = conn.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();

			int code = conn.getResponseCode();
			mConfig.mTracer.fmtI("submit log", "server answered " + code);
			return code >= 200 && code < 300;
		} catch (Exception e) {
			e.printStackTrace();
			mConfig.mTracer.fmtE("submit log fail", e.toString());
			return false;
		} finally {
			if ( conn != null ) {
				conn.disconnect();
			}
		}
	}

	// one log per line, each a JSON array written by LogParcel
	private JSONArray readLogs(String path) throws Exception {
		FileWrapper fw = new FileWrapper(path, mConfig.mEnableDataEnCrypt);
		if ( !fw.load() ) {
			mConfig.mTracer.fmtE(" readLogs submit file", "file encrypt load fail");
		}

		JSONArray logs = new JSONArray();
		BufferedReader br = new BufferedReader(fw.getInputStreamReader());
		try {
			for ( String line = br.readLine(); line != null; line = br.readLine() ) {
				logs.put(new JSONArray(line));
			}
		} finally {
			br.close();
		}
		return logs;
	}
}
