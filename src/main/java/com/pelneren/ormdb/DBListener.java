/*
 * Callback run during a schema upgrade, after every cached Dao has added its new columns.
 */
package com.pelneren.ormdb;

public interface DBListener {
    public void onUpgrade(DBManager dbMgr, int oldVer, int newVer);
}
