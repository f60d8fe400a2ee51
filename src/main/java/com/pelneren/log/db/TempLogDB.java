package com.pelneren.log.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.pelneren.log.LogManagerConfig;
import com.pelneren.log.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The temp log: one row per log, in the order written. Rows are addressed zero-based by that
 * order. The table is mConfig.mTempDbTable as it is at each call, since ActionLog points the
 * config at another owner's table between two submits.
 */
public class TempLogDB {
	private static final String DB_NAME		= "log_temp.db";
	private static final String COL_ID		= "_id";
	private static final String COL_LOG		= "log";

	private SQLiteDatabase		mDB;
	private LogManagerConfig	mConfig;

	public TempLogDB(Context context, LogManagerConfig config, ConfigManager cm) {
		mConfig	= config;
		mDB		= context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
	}

	private String table() {
		String table = "\"" + mConfig.mTempDbTable + "\"";
		mDB.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + COL_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_LOG + " TEXT)");
		return table;
	}

	public boolean writeLog(String log) {
		ContentValues values = new ContentValues();
		values.put(COL_LOG, log);
		return mDB.insert(table(), null, values) != -1;
	}

	public List<String> readAllLogs() {
		List<String> logs = new ArrayList<String>();
		Cursor c = mDB.query(table(), new String[] { COL_LOG }, null, null, null, null, COL_ID);
		try {
			while ( c.moveToNext() ) {
				logs.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return logs;
	}

	public void clearLogs() {
		mDB.delete(table(), null, null);
	}

	public int getTempLogCount() {
		return (int) DatabaseUtils.queryNumEntries(mDB, table());
	}

	// row is zero-based; null past the last row
	public String readPointRowLog(int row) {
		Cursor c = mDB.rawQuery("SELECT " + COL_LOG + " FROM " + table() + " ORDER BY " + COL_ID
				+ " LIMIT 1 OFFSET ?", new String[] { String.valueOf(row) });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public void updataPointRowLog(int row, String log) {
		String table = table();
		mDB.execSQL("UPDATE " + table + " SET " + COL_LOG + " = ? WHERE " + COL_ID + " = (SELECT "
				+ COL_ID + " FROM " + table + " ORDER BY " + COL_ID + " LIMIT 1 OFFSET ?)",
				new Object[] { log, row });
	}

	public void close() {
		mDB.close();
	}
}
