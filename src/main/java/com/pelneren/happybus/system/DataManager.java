/*
 * Singleton that owns the app's ORM databases. Building it registers the entity classes for five
 * named databases, stores each manager by name, and opens them all. getDBManager hands out these
 * shared managers by name constant, while openDB(name, version) makes a new manager that is not
 * stored. A static block loads two native libraries and ignores any that cannot be linked.
 */
package com.pelneren.happybus.system;

import android.content.Context;

import com.pelneren.happybus.MyApplication;
import com.pelneren.happybus.data.AcceptedSTask;
import com.pelneren.happybus.data.AcceptingSTask;
import com.pelneren.happybus.data.AcountInfo;
import com.pelneren.happybus.data.App;
import com.pelneren.happybus.data.AppInfo;
import com.pelneren.happybus.data.BusLine;
import com.pelneren.happybus.data.SuccessSTask;
import com.pelneren.happybus.data.Video;
import com.pelneren.happybus.data.VideoCollocation;
import com.pelneren.happybus.data.VideoHistory;
import com.pelneren.ormdb.DBManager;

import java.util.HashMap;
import java.util.Map;

public class DataManager {

	public static final String DB_NAME_DIFI = "db_difi";
	public static final String DB_NAME_ACOUNT = "db_acount";
	public static final String DB_NAME_DOWNLOAD = "db_download";
	public static final String DB_NAME_NOTICE = "notice";
	public static final String DB_NAME_VIDEO = "db_video";
	public static final String DB_NAME_VIDEO_HISTORY = "db_video_history";
	public static final String DB_NAME_VIDEO_FAVORITE = "db_video_favorite";
	public static final String DB_NAME_APPS = "apps";
	public static final int DB_VERSION_NOTICE = 1;

	/**
	 * Volatile for the double-checked locking in getInstance.
	 */
	static volatile DataManager instance;
	boolean isInit = false;

	/**
	 * Only the five names put here resolve; DB_NAME_NOTICE, DB_NAME_VIDEO and DB_NAME_APPS give
	 * null from getDBManager.
	 */
	HashMap<String, DBManager> mDBManagers = new HashMap<String, DBManager>();
	public Context mContext = null;

	/**
	 * 获得DataManager单例
	 */
	public static DataManager getInstance() {
		if (instance == null) {
			synchronized (DataManager.class) {
				if (instance == null) {
					instance = new DataManager(MyApplication.getInstans());
				}
			}
		}
		return instance;
	}

	static {
		// An UnsatisfiedLinkError is swallowed, so the class still loads on a device without these
		// libraries.
		try {
			System.loadLibrary("encode");
			System.loadLibrary("encode2");
		} catch (UnsatisfiedLinkError e) {
		}
	}

	/**
	 * Each DBManager.create call takes a database name and version, and the classes given to
	 * createDao are the entities kept in that database. App appears in both the difi and download
	 * databases, and Video and VideoCollocation in both video databases.
	 */
	private void init() {
		synchronized (this) {
			if (!isInit) {
				DBManager dbManager;
				dbManager = DBManager.create(mContext, DB_NAME_DIFI, 2);
				dbManager.createDao(App.class);
				dbManager.createDao(AcceptingSTask.class);
				dbManager.createDao(SuccessSTask.class);
				dbManager.createDao(AcceptedSTask.class);
				dbManager.createDao(BusLine.class);
				mDBManagers.put(DB_NAME_DIFI, dbManager);

				dbManager = DBManager.create(mContext, DB_NAME_ACOUNT, 1,
						null, true);
				dbManager.createDao(AcountInfo.class);
				mDBManagers.put(DB_NAME_ACOUNT, dbManager);

				dbManager = DBManager.create(mContext, DB_NAME_DOWNLOAD, 1,
						null, false);
				dbManager.createDao(App.class);
				dbManager.createDao(AppInfo.class);
				mDBManagers.put(DB_NAME_DOWNLOAD, dbManager);

				dbManager = DBManager.create(mContext, DB_NAME_VIDEO_HISTORY, 1);
				dbManager.createDao(Video.class);
				dbManager.createDao(VideoCollocation.class);
				dbManager.createDao(VideoHistory.class);
				mDBManagers.put(DB_NAME_VIDEO_HISTORY, dbManager);
				
				dbManager = DBManager.create(mContext, DB_NAME_VIDEO_FAVORITE, 1);
				dbManager.createDao(Video.class);
				dbManager.createDao(VideoCollocation.class);
				mDBManagers.put(DB_NAME_VIDEO_FAVORITE, dbManager);
				
				// Opening runs after every manager is in the map, because openDB only walks the
				// map.
				openDB();
			}
		}
	}

	private void openDB() {
		for (Map.Entry<String, DBManager> entry : mDBManagers.entrySet()) {
			entry.getValue().open();
		}
		isInit = false;
	}

	/**
	 * Closes every registered manager but leaves them in the map, so getDBManager still returns
	 * them.
	 */
	public void closeDB() {
		for (Map.Entry<String, DBManager> entry : mDBManagers.entrySet()) {
			entry.getValue().close();
		}
	}

	public void closeDB(DBManager DBManager, String db) {
		if (DBManager != null) {
			DBManager.close();
		}
	}

	private DataManager(Context mContext) {
		this.mContext = mContext;
		init();
	}

	public DBManager getDBManager(String dbname) {
		return mDBManagers.get(dbname);
	}

	/**
	 * Makes a new manager each call and does not add it to mDBManagers, so closeDB() never reaches
	 * it.
	 */
	public DBManager openDB(String dbname, int version) {
		DBManager db = DBManager.create(mContext, dbname, version);

		return db;
	}
}
