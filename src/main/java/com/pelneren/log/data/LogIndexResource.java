package com.pelneren.log.data;

/**
 * One row of the index DB: a log's key, the file it sits in ("templog" while it is in the temp
 * table, else a submit file name) and its 1-based line in that file.
 */
public class LogIndexResource {
	private String	mKey;
	private String	mFileName;
	private int		mLineNum;

	public String getKey() {
		return mKey;
	}

	public void setKey(String key) {
		mKey = key;
	}

	public String getFileName() {
		return mFileName;
	}

	public void setFileName(String fileName) {
		mFileName = fileName;
	}

	public int getLineNum() {
		return mLineNum;
	}

	public void setLineNum(int lineNum) {
		mLineNum = lineNum;
	}
}
