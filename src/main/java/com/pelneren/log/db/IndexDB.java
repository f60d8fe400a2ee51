package com.pelneren.log.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.pelneren.log.LogManagerConfig;
import com.pelneren.log.config.ConfigManager;
import com.pelneren.log.data.LogIndexResource;

/**
 * Key index of logs: where the log stored under a key sits (file name and 1-based line).
 */
public class IndexDB {
	private static final String DB_NAME			= "log_index.db";
	private static final String TABLE			= "log_index";
	private static final String COL_KEY			= "log_key";
	private static final String COL_FILE		= "file_name";
	private static final String COL_LINE		= "line_num";

	private SQLiteDatabase		mDB;
	private LogManagerConfig	mConfig;

	public IndexDB(Context context, LogManagerConfig config, ConfigManager cm) {
		mConfig	= config;
		mDB		= context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		mDB.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + COL_KEY + " TEXT PRIMARY KEY, "
				+ COL_FILE + " TEXT, " + COL_LINE + " INTEGER)");
	}

	/**
	 * Points every entry of file oldName at newName, keeping the lines. Returns the number of
	 * entries changed, or -1 when the update fails.
	 */
	public int modifyDataOfFileName(String oldName, String newName) {
		ContentValues values = new ContentValues();
		values.put(COL_FILE, newName);
		try {
			return mDB.update(TABLE, values, COL_FILE + " = ?", new String[] { oldName });
		} catch (SQLException e) {
			mConfig.mTracer.fmtE("index db modify file name fail", e.getMessage());
			return -1;
		}
	}

	// null when the key has no entry
	public LogIndexResource readData(String key) {
		Cursor c = mDB.query(TABLE, new String[] { COL_FILE, COL_LINE }, COL_KEY + " = ?",
				new String[] { key }, null, null, null);
		try {
			if ( !c.moveToFirst() ) {
				return null;
			}
			LogIndexResource source = new LogIndexResource();
			source.setKey(key);
			source.setFileName(c.getString(0));
			source.setLineNum(c.getInt(1));
			return source;
		} finally {
			c.close();
		}
	}

	// a key written again points at its newest log
	public void writeData(LogIndexResource source) {
		ContentValues values = new ContentValues();
		values.put(COL_KEY, source.getKey());
		values.put(COL_FILE, source.getFileName());
		values.put(COL_LINE, source.getLineNum());
		mDB.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void close() {
		mDB.close();
	}
}
