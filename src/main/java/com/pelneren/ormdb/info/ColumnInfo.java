/*
 * Holds the mapping of one table column: its name, value type, single-or-list shape, backing
 * field, version and key flags.
 */
package com.pelneren.ormdb.info;

import java.lang.reflect.Field;

public class ColumnInfo {
    public String mColName;         // 列的名称
    public DataType mType;          // 列的类型
    public ElementType mElmType;    // 列的元素类型
    public Field mField;            // 列属于哪个Field

    public int mDBVersion;          // 该字段是哪个版本添加的
    public static int DEFAULT_DB_VERSION = -1;
    
    public boolean mIsAutoIncr; 
    public boolean mIsPrimaryKey; 
    
    /**
     * Auto-increment takes effect only for an int primary key; the flag alone is not enough.
     */
    public boolean isAutoIncr() {
        return mIsAutoIncr && mIsPrimaryKey && mType == DataType.TYPE_INT;
    }

    /**
     * Lists are stored as one serialized byte blob, so their SQL type ignores mType.
     */
    public String getSQLType() {
        if (mElmType == ElementType.TYPE_LIST) {
            return "BLOB";
        } else {
            return mType.mSqlType;
        }
    }
}
