/*
 * Runs create, read, update and delete for one entity class against a SQLiteDatabase supplied by
 * DBManager. Each operation has SqlBuilder write the base statement into a fresh SqlInfo. An
 * optional ConditionBuilder then appends clauses and bind arguments, and the result runs on mDB.
 * Query rows are turned back into new entity instances through the DataManager, which also maps
 * column names and values. Public operations synchronize on the Dao, but the transaction methods
 * do not. setDatabase must have run, via DBManager.open, before any public call.
 */
package com.pelneren.ormdb;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.pelneren.ormdb.info.ColumnInfo;
import com.pelneren.ormdb.info.DaoInfo;
import com.pelneren.ormdb.info.DataManager;
import com.pelneren.ormdb.info.ElementType;
import com.pelneren.ormdb.reflect.ClassHelper;
import com.pelneren.ormdb.sql.SqlBuilder;
import com.pelneren.ormdb.sql.SqlInfo;
import com.pelneren.trace.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Dao<T, ID> {

	private static final String MOD = "ormdb";
	private static final String COMP = "base";
	private SqlBuilder mSQLBuilder;
	private SQLiteDatabase mDB;
	private DaoInfo mDaoInfo;
	private DataManager mDataMgr;

	/**
	 * Set by DBManager.open; mDB stays null until then.
	 */
	void setDatabase(SQLiteDatabase db) {
		mDB = db;
	}

	/**
	 * Uses the db passed in rather than mDB, because it runs during the helper's onCreate, before
	 * setDatabase.
	 */
	void createTable(SQLiteDatabase db) {
		SqlInfo sqlInfo = new SqlInfo();
		mSQLBuilder.buildCreateTableSql(sqlInfo);
		dumpSql(sqlInfo);
		db.execSQL(sqlInfo.getSql());
	}

	/**
	 * Only columns reported new between the two versions are added, one statement each, as SQLite
	 * adds one column per ALTER TABLE; if there are none, no statement runs.
	 */
	void alterTable(SQLiteDatabase db, int oldVer, int newVer) {
		// alter if need
		List<String> cols = mDaoInfo.getNewColNames(oldVer, newVer);
		if (cols != null && !cols.isEmpty()) {
			for (String col : cols) {
				// A fresh SqlInfo per column means each ALTER statement carries exactly one
				// column.
				SqlInfo sqlInfo = new SqlInfo();
				mSQLBuilder.buildAlterTableSql(sqlInfo, Collections.singletonList(col));
				db.execSQL(sqlInfo.getSql());
			}
		}
	}

	public void dropTable() {
		synchronized (this) {
			SqlInfo sqlInfo = new SqlInfo();
			mSQLBuilder.buildDropTableSql(sqlInfo);
			dumpSql(sqlInfo);
			mDB.execSQL(sqlInfo.getSql());
		}
	}

	/**
	 * Intentionally empty; every call site routes its SQL here, and nothing is logged.
	 */
	private void dumpSql(SqlInfo sqlInfo) {
	}

	/**
	 * List columns are stored as a blob, so the raw bytes are returned and the DataManager does
	 * any conversion.
	 */
	private Object getValueFromCursorForListType(ColumnInfo colInfo, Cursor c,
			int colIdx) {
		return c.getBlob(colIdx);
	}

	/**
	 * Chooses the Cursor getter from the column's declared type. Booleans come back as int, dates
	 * as a long, or null when the column is NULL, and parcelable values as bytes.
	 */
	private Object getValueFromCursorForSingleType(ColumnInfo colInfo,
			Cursor c, int colIdx) {
		Object value = null;
		switch (colInfo.mType) {
		case TYPE_STRING:
			value = c.getString(colIdx);
			break;
		case TYPE_INT:
			value = c.getInt(colIdx);
			break;
		case TYPE_LONG:
			value = c.getLong(colIdx);
			break;
		case TYPE_SHORT:
			value = c.getShort(colIdx);
			break;
		case TYPE_FLOAT:
			value = c.getFloat(colIdx);
			break;
		case TYPE_DOUBLE:
			value = c.getDouble(colIdx);
			break;
		case TYPE_BOOLEAN:
			value = c.getInt(colIdx);
			break;
		case TYPE_DATE:
			value = c.isNull(colIdx) ? null : c.getLong(colIdx);
			break;
		case TYPE_SPARCEL:
			value = c.getBlob(colIdx);
			break;
		// Unknown types are logged and read as a string, so the row is still filled.
		default:
			Logger.logE(COMP, MOD,
					"Dao getValueFromCursorForSingleType wrong, type {} not support",
					colInfo.mType);
			value = c.getString(colIdx);
			break;
		}
		return value;
	}

	/**
	 * colName must be a key of mColInfos; getEntityFromCursor checks this before calling.
	 */
	private Object getValueFromCursor(Cursor c, String colName, int colIdx) {
		Object value = null;
		ColumnInfo colInfo = mDaoInfo.mColInfos.get(colName);
		if (colInfo.mElmType == ElementType.TYPE_LIST) {
			value = getValueFromCursorForListType(colInfo, c, colIdx);
		} else if (colInfo.mElmType == ElementType.TYPE_SINGLE) {
			value = getValueFromCursorForSingleType(colInfo, c, colIdx);
		} else {
			Logger.logE(COMP, MOD,
					"Dao getValueFromCursor wrong, element type {} not support",
					colInfo.mElmType);
		}

		return value;
	}

	/**
	 * Cursor column names are mapped back through postProcessName to the entity's column keys.
	 * Result columns without a ColumnInfo are skipped, so their fields keep the values the new
	 * object starts with.
	 */
	private <T> T getEntityFromCursor(Cursor c) {
		// 生成一个对象
		Object obj = ClassHelper.newObject(mDaoInfo.mClass);
		int colNum = c.getColumnCount();

		for (int i = 0; i < colNum; ++i) {
			String colName = mDataMgr.postProcessName(c.getColumnName(i));
			if (mDaoInfo.mColInfos.containsKey(colName)) {
				// 从cursor中提取数据
				Object value = getValueFromCursor(c, colName, i);
				// 把数据填充到对象中
				mDataMgr.setValueToEntity(obj, colName, value);
			}
		}

		return (T) obj;
	}

	/**
	 * A null builder selects every row. A query that returns no rows gives null rather than an
	 * empty list, which is why every caller tests for null.
	 */
	private List<T> queryInter(ConditionBuilder condBuilder) {
		SqlInfo sqlInfo = new SqlInfo();
		mSQLBuilder.buildSelectSql(sqlInfo);
		if (condBuilder != null) {
			condBuilder.buildConditionSql(sqlInfo);
		}
		dumpSql(sqlInfo);
		Cursor c = mDB.rawQuery(sqlInfo.getSql(), sqlInfo.getBindArgsAsStr());
		List<T> list = null;
		if (c != null) {
			// With zero rows the cursor is closed here and list stays null.
			if(c.getCount() == 0) {
				c.close();
			} else {
				try {
					List<T> rows = new ArrayList<T>();
					while(c.moveToNext()) {	
					    Object obj = getEntityFromCursor(c);
					    rows.add((T)obj);
					}
					// a failed read leaves the result null
					list = rows;
				} catch(Exception e) {
					Logger.logE(COMP, MOD, "Dao queryInter have exception", e);
				} finally {
				 	// The finally block closes the cursor whether mapping finished or threw.
				 	if(c != null) {
				 		c.close();
				 	}
				}
			}
		}
		return list;
	}

	/**
	 * A non-null list has at least one row, so get(0) cannot fail; if several rows match, the
	 * first is returned.
	 */
	public T queryById(ID id) {
		synchronized (this) {
			ConditionBuilder cb = new ConditionBuilder(mDataMgr);
			cb.where(ConditionBuilder.OP_EQUAL, mDaoInfo.mIDName, id);
			List<T> list = queryInter(cb);
		    if (list == null) {
			    return null;
		    } else {
			    return list.get(0);
		    }
		}
	}

	public List<T> queryAll() {
		synchronized (this) {
			return queryInter(null);
		}
	}

	public List<T> queryByCondition(ConditionBuilder condBuilder) {
		synchronized (this) {
			// A null builder yields null instead of the full table; queryAll is the way to select
			// everything.
			if (condBuilder == null) {
				return null;
			}
			return queryInter(condBuilder);
		}
	}

	public T querySingleByCondition(ConditionBuilder condBuilder) {
		synchronized (this) {
			List<T> list = queryByCondition(condBuilder);
			return list == null ? null : list.get(0);
		}
	}

	/**
	 * Runs the count statement plus any conditions and reads column 0 of the first row as the
	 * count; a null cursor gives 0.
	 */
	private int getRecNumInter(ConditionBuilder condBuilder) {
		SqlInfo sqlInfo = new SqlInfo();
		mSQLBuilder.buildCountSql(sqlInfo);
		if (condBuilder != null) {
			condBuilder.buildConditionSql(sqlInfo);
		}
		dumpSql(sqlInfo);
		Cursor c = mDB.rawQuery(sqlInfo.getSql(), sqlInfo.getBindArgsAsStr());
		int count = 0;
		if (c != null) {
			c.moveToFirst();
			count = c.getInt(0);
			c.close();
		}
		return count;
	}

	public int getRecNumAll() {
		synchronized (this) {
			return getRecNumInter(null);
		}
	}

	public int getRecNumByID(ID id) {
		synchronized (this) {
			ConditionBuilder cb = new ConditionBuilder(mDataMgr);
			cb.where(ConditionBuilder.OP_EQUAL, mDaoInfo.mIDName, id);
			return getRecNumInter(cb);
		}
	}

	public int getRecNumByCondition(ConditionBuilder condBuilder) {
		synchronized (this) {
			// A null builder returns 0 rather than counting all rows.
			return condBuilder == null ? 0 : getRecNumInter(condBuilder);
		}
	}

	/**
	 * Only SQLException is caught, logged and reported as false; other exceptions, for example
	 * from building the SQL, propagate.
	 */
	public boolean insert(T entity) {
		synchronized (this) {
			SqlInfo sqlInfo = new SqlInfo();
			mSQLBuilder.buildInsertSql(sqlInfo, entity);
			dumpSql(sqlInfo);
			boolean ret = false;
			try {
				mDB.execSQL(sqlInfo.getSql(), sqlInfo.getBindArgs());
				ret = true;
			} catch (SQLException e) {
				Logger.logE(COMP, MOD, "run insert sql have exception {}", e);
				Logger.logE(COMP, MOD, "exception is ", e);
			}
			return ret;
		}
	}

	/**
	 * The bind arguments are the update values from SqlBuilder followed by the condition values,
	 * matching the order of the placeholders.
	 */
	private boolean updateInter(T item, ConditionBuilder condBuilder,
			String[] specifiedUpdColumns) {
		boolean ret = false;
		SqlInfo sqlInfo = new SqlInfo();
		mSQLBuilder.buildUpdateSql(sqlInfo, item, specifiedUpdColumns);
		if (condBuilder != null) {
			condBuilder.buildConditionSql(sqlInfo);
		}
		dumpSql(sqlInfo);

		try {
			mDB.execSQL(sqlInfo.getSql(), sqlInfo.getBindArgs());
			ret = true;
		} catch (SQLException e) {
			Logger.logE(COMP, MOD, "run update sql have exception {}", e);
			Logger.logE(COMP, MOD, "exception is ", e);
		}
		return ret;
	}

	public boolean updateByCondition(T item, ConditionBuilder condBuilder) {
		synchronized (this) {
			// Passing null for the column list leaves the choice of columns to SqlBuilder.
			return updateByCondition(item, condBuilder, null);
		}
	}

	public boolean updateByCondition(T item, ConditionBuilder condBuilder,
			String[] specifiedUpdColumns) {
		synchronized (this) {
			// A null builder returns false instead of updating every row.
			return condBuilder == null ? false : updateInter(item, condBuilder,
					specifiedUpdColumns);
		}
	}

	public boolean updateByID(T item, ID id) {
		synchronized (this) {
			return updateByID(item, id, null);
		}
	}

	public boolean updateByID(T item, ID id, String[] specifiedUpdColumns) {
		synchronized (this) {
			ConditionBuilder cb = new ConditionBuilder(mDataMgr);
			cb.where(ConditionBuilder.OP_EQUAL, mDaoInfo.mIDName, id);
			return updateInter(item, cb, specifiedUpdColumns);
		}
	}

	/**
	 * With a null builder no condition is appended, so every row is deleted; only deleteAll
	 * reaches this path.
	 */
	private boolean deleteInter(ConditionBuilder condBuilder) {
		SqlInfo sqlInfo = new SqlInfo();
		mSQLBuilder.buildDeleteSql(sqlInfo);
		if (condBuilder != null) {
			condBuilder.buildConditionSql(sqlInfo);
		}
		dumpSql(sqlInfo);
		boolean ret = false;
		try {
			mDB.execSQL(sqlInfo.getSql(), sqlInfo.getBindArgs());
			ret = true;
		} catch (SQLException e) {
			Logger.logE(COMP, MOD, "run delete sql have exception {}", e);
			Logger.logE(COMP, MOD, "exception is ", e);
		}
		return ret;
	}

	public boolean deleteById(ID id) {
		synchronized (this) {
			ConditionBuilder cb = new ConditionBuilder(mDataMgr);
			cb.where(ConditionBuilder.OP_EQUAL, mDaoInfo.mIDName, id);
			return deleteInter(cb);
		}
	}

	public boolean deleteByCondition(ConditionBuilder condBuilder) {
		synchronized (this) {
			// A null builder returns false; deleting everything requires deleteAll.
			return condBuilder == null ? false : deleteInter(condBuilder);
		}
	}

	public void deleteAll() {
		synchronized (this) {
			// The success flag from deleteInter is discarded, so a failure shows up only in the
			// log.
			deleteInter(null);
		}
	}

	public ConditionBuilder newCondBuilder() {
		// Shares this Dao's DataManager, so condition names and values are converted the same way
		// the columns are stored.
		return new ConditionBuilder(mDataMgr);
	}

	/**
	 * Not synchronized. Pair each begin with endTransaction, which rolls back unless marked
	 * successful, or with commitTranscation, which marks it successful and then ends it.
	 */
	public void beginTransaction() {
		mDB.beginTransaction();
	}

	public void endTransaction() {
		mDB.endTransaction();
	}

	public void commitTranscation() {
		mDB.setTransactionSuccessful();
		mDB.endTransaction();
	}

	/**
	 * Package-private; built by DBManager.createDao from an already parsed DataManager.
	 */
	Dao(DataManager dataInf) {
		mDaoInfo = dataInf.getDaoInfo();
		mDataMgr = dataInf;
		mSQLBuilder = new SqlBuilder(dataInf);
	}
}
