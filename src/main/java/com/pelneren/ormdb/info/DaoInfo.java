/*
 * Holds what was parsed from one class: the table name, the column names in field order,
 * per-column info keyed by name, and the primary key column name.
 */
package com.pelneren.ormdb.info;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DaoInfo {

    /**
     * 类所对应的表名
     */
    public String mTableName; 
   
    /**
     * 列名列表
     */
    public List<String> mColNames = new ArrayList<String>(); 
    /**
     * 列名到列信息的对应表
     */
    public Map<String, ColumnInfo> mColInfos = new HashMap<String, ColumnInfo>();
    /**
     * dao信息对应的类
     */
    public Class<?> mClass; 
    
    /**
     * 取升级信息
     * @param oldVersion
     * @param newVersion
     * @return
     */
    public List<String> getNewColNames(int oldVersion, int newVersion) {
        // Collects the columns added after oldVersion, up to and including newVersion; columns
        // without a version (-1) are never returned. For example, a column with version 3 is
        // returned for an upgrade from 2 to 4 but not for one from 3 to 4. The order follows
        // HashMap iteration, not mColNames.
        List<String> list = new ArrayList<String>();
        Iterator<ColumnInfo> iterator = mColInfos.values().iterator();
        while (iterator.hasNext()) {
            ColumnInfo cf = iterator.next();
            if (cf.mDBVersion == ColumnInfo.DEFAULT_DB_VERSION) {
                continue;
            }
            if (cf.mDBVersion <= oldVersion) {
                continue;
            }
            if (cf.mDBVersion > newVersion) {
                continue;
            }
            list.add(cf.mColName);
        }
        return list;
    }
    
    // 获取一个列信息
    public ColumnInfo getColInfo(String colName) {
        return mColInfos.get(colName);
    }
    
    // 获取列的数目
    public int getColumnNum() {
        return mColNames.size();
    }
    
    public String mIDName;
}
