/*
 * Lists the value kinds a column can hold, each carrying its SQL column type string in mSqlType;
 * several kinds share INTEGER or REAL.
 */
package com.pelneren.ormdb.info;

/**
 * 数据库列支持的数据类型
 *
 */
public enum DataType {
    TYPE_STRING("NTEXT"),
    TYPE_INT("INTEGER"),
    TYPE_LONG("INTEGER"),
    TYPE_SHORT("INTEGER"),
    TYPE_FLOAT("REAL"),
    TYPE_DOUBLE("REAL"),
    TYPE_BOOLEAN("INTERGER"),
    TYPE_DATE("INTEGER"),
    TYPE_SPARCEL("BLOB");
    
    public String mSqlType; //对应数据库的类型
    
    private DataType(String sqlType) {
        mSqlType = sqlType;
    }
}
