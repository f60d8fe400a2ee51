/*
 * Manages batch files in the "sl" folder under mDataDir, named
 * sub_<version>_<uuid>_<count>_<failures>.bat. The count and failure fields are read back by
 * locating underscores. Logs are written one per line in UTF-8 through FileWrapper with the
 * encryption flag, then read back by 1-based line or rewritten by loading the whole file and
 * splicing one line. Listing, sorting by count and grouping pick files to submit, and the oldest
 * file is dropped when the folder reaches its file limit.
 */
package com.pelneren.log.data;

import com.pelneren.io.FileHelper;
import com.pelneren.log.LogManagerConfig;
import com.pelneren.wrapper.FileWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogFileManager {	
	
	private static final String SUBMIT_LOG_FILE_MARK = "sub";
	/**
	 * For version "2", uuid u, 37 logs and 0 failures the name is "sub_2_u_37_0.bat"; random UUIDs
	 * use hyphens, not underscores.
	 */
	private static final String LOG_SUBMIT_FILENAME_FMT = SUBMIT_LOG_FILE_MARK + "_" + "%s" + "_" + "%s" + "_" + "%d" + "_" + "%d" + ".bat";	
	private static final String SUBMIT_LOG_DIR_NAME		= "sl";
	
	private LogManagerConfig	mConfig;
	
	public LogFileManager(LogManagerConfig config) {
		mConfig = config;
	}
	
	public class LogFileInfo {
		public String fileName;
		public int logSize;
	}
	
	/**
	 * For "sub_2_u_37_0.bat" the underscores sit at 3 and 5, so this returns 6, the start of the
	 * uuid.
	 */
	private int getUUIDIndexFromFileName(String fileName) {
		int i =  fileName.indexOf("_");
		return fileName.indexOf("_", i + 1)+"_".length(); 
	}
	
	private int getLogSizeIndexFromFileName(String logFile) {
		// Continuing the example, the search from 7 finds "_" at 7 and returns 8, the start of
		// "37"; the next helper finds 10 and returns 11, the start of "0".
		return logFile.indexOf("_", getUUIDIndexFromFileName(logFile) + 1) + "_".length();
	}
	
	private int getSubmitFailureTimesFromFileName(String logFile) {
		return logFile.indexOf("_", getLogSizeIndexFromFileName(logFile) + 1) + "_".length();
	}
	
	private int getLogSize(String fileName) {
		int logSizeIndex = getLogSizeIndexFromFileName(fileName);
		// In the example this takes substring(8, 10), "37", so the count comes from the name and
		// not from the file.
		return Integer.parseInt(fileName.substring(logSizeIndex, getSubmitFailureTimesFromFileName(fileName) - "_".length()));
	}
	
	private void sortLogInfos(List<LogFileInfo> infos) {
		Collections.sort(infos, new Comparator<LogFileInfo>() { 
			@Override 
			public int compare(LogFileInfo s1, LogFileInfo s2) {
			   // Sorts ascending by log count.
			   return s1.logSize - s2.logSize; 
			} 
		});
	}
	
	public void deleteAllSubmitFiles() {
		mConfig.mTracer.fmtI("log file manager delete all log files", null);
		FileHelper.deleteAllFile(getSubmitDir());
	}
	
	public List<LogFileInfo> sortLogFileBySize(List<String> logFiles) {
		List<LogFileInfo> logInfos = new ArrayList<LogFileInfo>();
		
		for ( String f : logFiles ) {
			LogFileInfo info = new LogFileInfo();
			
			info.fileName	= f;
			info.logSize	= getLogSize(f);
			logInfos.add(info);
		}
		
		sortLogInfos(logInfos);
		
		return logInfos;
	}
			
	private String getSubmitDir() {
		String logDir = new StringBuilder().append(mConfig.mDataDir).append("/").append(SUBMIT_LOG_DIR_NAME).toString();
		
		if (FileHelper.isExistFolder(logDir) == false) {
			FileHelper.createFolder(logDir);
		}
		
		return logDir;
	}
	
	// every submit, small log file and big log file could be combined into one.
	// get one combined file to submit.
	public List<String> getSubmitLogsOnce(List<LogFileInfo> logs) {
		if (logs == null || logs.size() == 0) {
			return null;
		}
		
		List<String> submitLogs =  new ArrayList<String>();
		int startIndex = logs.size() - 1;
		LogFileInfo bigLog = logs.get(startIndex);
		int logSize = bigLog.logSize;
		submitLogs.add(bigLog.fileName);
		logs.remove(startIndex);
		
		while (logs.size() > 0) {
			LogFileInfo smallLog = logs.get(0);
			logSize = logSize + smallLog.logSize;
			if (logSize <= mConfig.mLogMaxSize) {
				submitLogs.add(smallLog.fileName);
				logs.remove(0);
			}
			else {
				break;
			}
		}
		
		return submitLogs;
	}
	
	/**
	 * Returns bare names starting with "sub", not paths, or null if the directory cannot be
	 * listed.
	 */
	public  List<String> getSubmitLogs() {
		String submitDir = getSubmitDir();
		if (false == FileHelper.isExistFolder(submitDir)) {
			return null;
		}
		
		List<String> fileList = null;
		File dir = new File(submitDir);
		String[] files = dir.list();
		if (files != null) {
			fileList = new ArrayList<String>();
			for(String f : files) {
				if (f.startsWith(SUBMIT_LOG_FILE_MARK)) {
					fileList.add(f);
				}
			}
		}
		
		return fileList;
	}
	
	public int getTotalLogNum() {
		int logNum = 0;
		
		List<String> logs = getSubmitLogs();
		if (logs != null) {
			for (String log : logs) {
				logNum = logNum + getLogSize(log);
			}
		}
		
		return logNum;
	}
	
	/**
	 * Compares every entry FileHelper.getFiles returns with mLogFilesMaxNum.
	 */
	private boolean isLogFilesFull() {
		String[] logFiles = FileHelper.getFiles(getSubmitDir());
		if (logFiles != null && logFiles.length >= mConfig.mLogFilesMaxNum) {
			return true;
		}
		
		return false;
	}
	
	private void deleteOldesdtLogFile() {
		File dir = new File(getSubmitDir());
		File[] files = dir.listFiles();
		String filePath = null;
		// Starts from the current time and keeps the file with the smallest lastModified below it.
		long lastModified = System.currentTimeMillis();
		for (File f : files) {
			long t =  f.lastModified();
			if (t < lastModified) {
				lastModified = t;
				filePath = f.getAbsolutePath();
			}
		}
		FileHelper.deleteFile(filePath);
	}
	
	public String saveLogsToSubmit(List<String> logList) {
		if (isLogFilesFull()) {
			deleteOldesdtLogFile();
		}
		//set UUID to identify log
		UUID uuid = UUID.randomUUID();
		// The count field is the number of logs and the failure field starts at 0; the bare name
		// is returned because the index stores names, not paths.
		String fileName = String.format(LOG_SUBMIT_FILENAME_FMT, mConfig.mVersion, uuid.toString(), logList.size(), 0);
		
		FileWrapper fw;
		try {
			fw = new FileWrapper(getSubmitFileName(fileName), mConfig.mEnableDataEnCrypt);
			OutputStream os = fw.getOutputStream();
			
			for ( String log : logList ) {
				// in java, string is 16 bit character, from 1 - 65535.
				// first, convert string to utf-8 byte array
				// or, you will meet unknown char at each char.
				os.write(log.getBytes("UTF-8"));
				// Ending each log with "\n" makes file line N hold log N, matching the 1-based
				// index line numbers.
				os.write("\n".getBytes("UTF-8"));
			}
			os.close();
			
			if ( !fw.save() ) {
				mConfig.mTracer.fmtE("moveTempToSubmit fail", "save submit file fail");
				return null;
			}
			return fileName;
		} catch (IOException e) {
			e.printStackTrace();
			mConfig.mTracer.fmtE("moveTempToSubmit fail", "encrypt submit file fail");
			return null;
		}
	}
	
	// index db store file name. but file name may be not exist yet.
	// get dir name now.
	public String getSubmitFileName(String logFileName) {
		String logDir = getSubmitDir();
		return new StringBuilder().append(logDir).append("/").append(logFileName).toString();
	}
	
	public String getUUID(String fileName) {
		int uuidIndex = getUUIDIndexFromFileName(fileName);
		int logSizeIndex = getLogSizeIndexFromFileName(fileName);
		
		return fileName.substring(uuidIndex, logSizeIndex - "_".length());
	}
	
	public String readDataByLine(String fileName, int lineNum) {	
		String logFullPath = getSubmitFileName(fileName);
		return readLineData(logFullPath, lineNum);
	}
	
	public void renameSubmitFileNameByFailureTimes(String fileName, int failureTimes) {
		int startIndex = getSubmitFailureTimesFromFileName(fileName);
		// Drops exactly one character after the failure index, so the old count is read as one
		// digit: "sub_2_u_37_0.bat" with 1 becomes "sub_2_u_37_1.bat".
		String newFileName = new StringBuilder().append(fileName.substring(0, startIndex)).append(failureTimes)
				.append(fileName.substring(startIndex + 1)).toString();
		String srcFile = getSubmitFileName(fileName);
		String destFile = getSubmitFileName(newFileName);
		FileHelper.renameFile(srcFile, destFile);
	}
	
	/**
	 * Returns false if the file cannot be read or the write throws; otherwise it returns the
	 * result of FileWrapper.save.
	 */
	public boolean modifyLogByLine(String fileName, int lineNum, String content) {
		boolean r = false;
		
		String file = getSubmitFileName(fileName);
		String filecontent = readLogFromFile(file);
		if ( filecontent == null ) {
			return r;
		}
		String result = replaceStringOfLineNum(content, lineNum, filecontent);
		if ( result != null ) {
			FileWrapper fw = new FileWrapper(file, mConfig.mEnableDataEnCrypt);
			OutputStream os = fw.getOutputStream();
			try {
				os.write(result.getBytes("UTF-8"));
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
				return r;
			}
			
			r = fw.save();
		}
		
		return r;
	}
	
	private String replaceStringOfLineNum(String content, int lineNum, String filecontent) {
		int endPos = 0;
		int line = 0;
		int linePos = 0;
		
		for( ;; ) {
			if ( endPos >= filecontent.length() ) {
				endPos = 0;
				break;
			}
			endPos = filecontent.indexOf("\n", endPos);
			if ( endPos < 0 ) {
				endPos = 0;
				break;
			}
			
			line ++;
			if ( line == lineNum - 1 ) {
				linePos = endPos + 1;
			}

			if ( line == lineNum ) {
				break;
			}
			endPos ++;
		}
		
		String result = filecontent.substring(0, linePos);
		result += content;
		result += "\n";
		
		if ( endPos != filecontent.length() - 1 ) {
			// remove the char of "\n"
			endPos ++;
			String s = filecontent.substring(endPos);
			result += s;
		}
				
		return result;
	}
	
	/*
	 * read the log block from the path, should maintain "\n" at the end of each line.
	 */
	private String readLogFromFile(String path) {
		StringWriter logContent = new StringWriter();
		
		try {
			FileWrapper fw = new FileWrapper(path, mConfig.mEnableDataEnCrypt);
			if ( !fw.load() ) {
				mConfig.mTracer.fmtE(" readLogFromFile","file encrypt load fail");
			}
			
			InputStreamReader	fsr	= fw.getInputStreamReader();
			
			for( ;; ) {
				int info = fsr.read();
				
				if ( info != -1 ) {
					// first, read the info as char
					char ch = (char)info;
					
					// second, write the char to the content
					logContent.write(ch);
				}
				else {
					break;
				}
			}
			
			logContent.write("\n");
			fsr.close();
			logContent.close();
		} catch (IOException e) {
			e.printStackTrace();
			mConfig.mTracer.fmtE(" readLogFromFile fail, e",e.getMessage());
			return null;
		}
		
		return logContent.toString();
	}
	
	/**
	 * Line numbers are 1-based; returns null if the file has fewer lines or any exception is
	 * thrown.
	 */
	private String readLineData(String da, int lineNum) {
		BufferedReader dfr = null;
		String logContent = null;
		
		try {
			FileWrapper fw = new FileWrapper(da, mConfig.mEnableDataEnCrypt);
			if ( !fw.load() ) {
				mConfig.mTracer.fmtE(" readLineData log file", "file encrypt load fail");
			}
			
			dfr	= new BufferedReader(fw.getInputStreamReader());
			
			int l = 1;
			String s = dfr.readLine();
			while ( s != null ) {
				if ( l == lineNum ) {
					logContent = s;
					break;
				}

				s = dfr.readLine();
				l ++;
			}
			
			dfr.close();
		} catch (Exception e) {
			e.printStackTrace();
			logContent = null;
		}
		
		return logContent;
	}

	// parse each submit file name to get submit failure times
	public int getSubmitFailureTimes(String fileName) {
		// For "sub_2_u_37_12.bat" this takes "12.bat", strips the non-digits to "12" and returns
		// 12.
		String s = fileName.substring(getSubmitFailureTimesFromFileName(fileName));
		Pattern p = Pattern.compile("[^0-9]");
        Matcher m = p.matcher(s);
        s = m.replaceAll("").trim();
        
        return Integer.parseInt(s);
	}
	
	
}
