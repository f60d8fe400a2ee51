/*
 * Keeps one manager per database name and one Dao per entity class inside each manager. open()
 * obtains the writable database, and that call is what triggers table creation or upgrade. Both
 * steps iterate only the DAOs cached at that moment, then hand the handle to each of them. So the
 * order of calls is: create, then createDao for every entity class, then open. createDao does not
 * pass a database to a Dao it builds. The static map and each manager's Dao map are accessed under
 * locks.
 */
package com.pelneren.ormdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelneren.ormdb.info.DataManager;

import java.util.HashMap;
import java.util.Map;

public class DBManager {

	// 保存所有的db manager, key为db name
	private static Map<String, DBManager> mDBMgrs = new HashMap<>();

	private DBOpenHelper mDBHelper;
	private SQLiteDatabase mDB = null;
	private DBListener mListener;
	private Map<Class<?>, Dao<?, ?>> mDaos;
	private boolean mIsCrypt;

	private DBManager(Context context, String dbName, int dbVersion,
			DBListener listener, boolean isCrypt) {
		mDBHelper = new DBOpenHelper(context, dbName, dbVersion);
		mDaos = new HashMap<Class<?>, Dao<?, ?>>();
		mListener = listener;
		mIsCrypt = isCrypt;
	}

	private static DBManager getInstance(Context context, String dbName,
			int dbVersion, DBListener listener, boolean isCrypt) {
		// Locks on the class so concurrent create calls for one name end up sharing a single
		// instance.
		synchronized (DBManager.class) {

			DBManager dbMgr = mDBMgrs.get(dbName);
			if (dbMgr == null) {
				dbMgr = new DBManager(context, dbName, dbVersion, listener,
						isCrypt);
				mDBMgrs.put(dbName, dbMgr);
			}
			return dbMgr;
		}
	}

	public static DBManager create(Context context, String dbName, int dbVersion) {
		return getInstance(context, dbName, dbVersion, null, false);
	}

	public static DBManager create(Context context, String dbName,
			int dbVersion, DBListener listener) {
		return getInstance(context, dbName, dbVersion, listener, false);
	}

	public static DBManager create(Context context, String dbName,
			int dbVersion, DBListener listener, boolean isCrypt) {
		return getInstance(context, dbName, dbVersion, listener, isCrypt);
	}

	public <D extends Dao<T, ?>, T> D createDao(Class<T> clazz) {
		synchronized (this) {
			return createDao(clazz, null);
		}
	}
	/**
	 * 
	 * @param clazz
	 * @param tableName  表名
	 * @return
	 */
	public <D extends Dao<T, ?>, T> D createDao(Class<T> clazz, String tableName) {
		// The cache is keyed by class only. tableName takes effect only when the Dao is first
		// built, and later calls return the cached Dao whatever name they pass.
		synchronized (this) {
			D dao = (D) mDaos.get(clazz);
			if (dao == null) {
				// Each entity class gets its own DataManager, parsed from the class and carrying
				// this manager's crypt flag.
				DataManager daoDataMgr = new DataManager(mIsCrypt);
				daoDataMgr.parseInfo(clazz);
				if (tableName != null) {
					daoDataMgr.getDaoInfo().mTableName = tableName;
				}

				dao = (D) new Dao<T, Object>(daoDataMgr);
				mDaos.put(clazz, dao);
			}
			return dao;
		}
	}

	/**
	 * Returns null if createDao was never called for the class.
	 */
	public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) {
		synchronized (this) {
			return (D) mDaos.get(clazz);
		}
	}

	/**
	 * SQLiteOpenHelper invokes these callbacks from inside getWritableDatabase, that is, during
	 * open().
	 */
	private class DBOpenHelper extends SQLiteOpenHelper {
		public DBOpenHelper(Context context, String dbName, int version) {
			super(context, dbName, null, version);
		}

		public void onCreate(SQLiteDatabase db) {
			for (Dao<?, ?> dao : mDaos.values()) {
				dao.createTable(db);
			}
		}

		/**
		 * Column additions run before the listener, so the listener sees tables that already carry
		 * the new columns.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
			for (Dao<?, ?> dao : mDaos.values()) {
				dao.alterTable(db, oldVer, newVer);
			}
			if (mListener != null) {
				mListener.onUpgrade(DBManager.this, oldVer, newVer);
			}
		}
	}

	public void open() {
		synchronized (this) {
			// The null check makes repeated open calls no-ops. The handle is then given to every
			// cached Dao.
			if (mDB == null) {
				mDB = mDBHelper.getWritableDatabase();

				for (Dao<?, ?> dao : mDaos.values()) {
					dao.setDatabase(mDB);
				}
			}
		}
	}

	public void close() {
		synchronized (this) {
			// Resetting mDB lets a later open() fetch a fresh handle and pass it to the DAOs
			// again.
			if (mDB != null) {
				mDB.close();
				mDB = null;
			}
			mDBHelper.close();
		}
	}

}
