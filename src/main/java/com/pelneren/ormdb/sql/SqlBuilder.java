package com.pelneren.ormdb.sql;

import com.pelneren.ormdb.info.ColumnInfo;
import com.pelneren.ormdb.info.DaoInfo;
import com.pelneren.ormdb.info.DataManager;

import java.util.List;

/**
 * sql语句创建类
 */
public class SqlBuilder {
    
    /**
     * dao信息
     */
    private DaoInfo mDaoInfo;
    
    /**
     * 数据管理
     */
    private DataManager mDataMgr;
    
    /**
     * 构造函数
     * @param  dataMgr - 数据管理
     */
    public SqlBuilder(DataManager dataMgr)
    {
        mDaoInfo = dataMgr.getDaoInfo();
        mDataMgr = dataMgr;
    }
    
    /**
     * 取的表名
     * @return String
     */
    private String getTableName()
    {
        // Every table and column name passes through preProcessName and is then double-quoted, so
        // names are used exactly as processed.
        return SqlUtil.addQuote(mDataMgr.preProcessName(mDaoInfo.mTableName));
    }
    
    /**
     * 创建删表语句 
     * DROP TABLE IF EXISTS tableName
     * @param info - sql信息
     */
    public void buildDropTableSql(SqlInfo info)
    {
        info.appendSql("DROP TABLE IF EXISTS %s", getTableName());
    }
    
    /**
     * 创建建表语句
     * CREATE TABLE TableName
     * ( BookId Integer PRIMARY KEY, BookAuthor String, BookPress String )
     * @param info - sql信息
     */
    public void buildCreateTableSql(SqlInfo info)
    {
        info.appendSql("CREATE TABLE %s ( ", getTableName());
        for (String colName : mDaoInfo.mColNames)
        {
            // Each entry in mColNames must have a ColumnInfo in mColInfos, or this throws.
            ColumnInfo colInfo = mDaoInfo.mColInfos.get(colName);
            if (colInfo.mIsPrimaryKey)
            {
                info.appendSql("%s %s PRIMARY KEY,", SqlUtil.addQuote(mDataMgr.preProcessName(colName)), colInfo.getSQLType());
            }
            else
            {
                info.appendSql("%s %s,", SqlUtil.addQuote(mDataMgr.preProcessName(colName)), colInfo.getSQLType());
            }
        }
        // Drops the trailing comma of the last column, e.g. CREATE TABLE "t" ( "id" <type> PRIMARY
        // KEY,"n" <type> ). With no columns it drops the space after the bracket instead.
        info.delLastChar();
        info.appendSql(" )");
    }
    
    /**
     * 创建改表语句
     * ALTER TABLE TableName ADD addCol Type  ADD addCol2 Type
     * @param info  - sql信息
     * @param addCol - 添加版本相关数据
     */
    public void buildAlterTableSql(SqlInfo info, List<String> addCol)
    {
        info.appendSql("ALTER TABLE %s ", getTableName());
        // Each column adds its own ADD clause; SQLite takes one per statement, so Dao passes one
        // column at a time. An empty list leaves only "ALTER TABLE t ".
        for (String col : addCol)
        {
            ColumnInfo colInfo = mDaoInfo.getColInfo(col);
            info.appendSql(" ADD %s %s ", SqlUtil.addQuote(mDataMgr.preProcessName(col)), colInfo.getSQLType());
        }
    }
    
    /**
     * 创建插入语句
     * INSERT INTO TableName ( col1, col2, col3  ) VALUES ( ?,?,?  )
     * @param info   - sql信息
     * @param object - 插入的对象
     */
    public void buildInsertSql(SqlInfo info, Object object)
    {
        info.appendSql("INSERT INTO %s ( ", getTableName());
        // The placeholder count starts from the full column count and drops one per auto-increment
        // column, so it matches the bound arguments; three columns with one auto-increment give (
        // ?, ? ).
        int args = mDaoInfo.getColumnNum();
        for (String colName : mDaoInfo.mColNames)
        {
            ColumnInfo colInfo = mDaoInfo.mColInfos.get(colName);
            if (colInfo.isAutoIncr())
            {
                args--;
                continue;
            }
            info.appendSql(" %s,", SqlUtil.addQuote(mDataMgr.preProcessName(colName)));
            // Arguments are bound in mColNames order, the same order as the column list above.
            info.addArg(mDataMgr.getValueFromEntity(object, colName));
        }
        info.delLastChar();
        info.appendSql(" ) VALUES ( ");
        for (int i = 0; i < args; i++)
        {
            info.appendSql(" ?,");
        }
        info.delLastChar();
        info.appendSql(" )");
    }
    
    /**
     * 查询某列是否需要更新
     * @param  colName - 列名
     * @param  updateColumn - 更新列
     * @return boolean，true 需要更新
     * 
     */
    private boolean colIsNeedUpdate(String colName, String[] updateColumn)
    {
        boolean need = false;
        
        // A null list means every column; an empty array means none. Matching is exact and
        // case-sensitive against the unprocessed name.
        if (updateColumn != null)
        {
            for (String col : updateColumn)
            {
                if (col.equals(colName))
                {
                    need = true;
                    break;
                }
            }
        }
        else 
        {
            need = true;
        }
        return need;
    }

    /**
     * 创建update语句
     * UPDATE TableName SET col1=?,col2=?
     * @param info         - sql信息
     * @param object       - 插入对象
     * @param updateColumn - 更新的列
     * 
     */
    public void buildUpdateSql(SqlInfo info, Object object, String[] updateColumn)
    {
        // No WHERE clause is added here; without one appended later the statement touches every
        // row.
        info.appendSql("UPDATE %s SET ", getTableName());
        for (String colName : mDaoInfo.mColNames)
        {
            if (!colIsNeedUpdate(colName, updateColumn))
            {
                continue;
            }
            ColumnInfo colInfo = mDaoInfo.mColInfos.get(colName);
            // Auto-increment columns are never written, even if named in updateColumn.
            if (!colInfo.isAutoIncr())
            {
                info.appendSql(" %s=?,", SqlUtil.addQuote(mDataMgr.preProcessName(colName)));
                info.addArg(mDataMgr.getValueFromEntity(object, colName));
            }
        }
        // Removes the trailing comma; if no column was chosen it removes the space after SET.
        info.delLastChar();
    }
    
    /**
     * 构造count语句
     * SELECT count(*) FROM TableName
     * @param  info  - sql信息
     */
    public void buildCountSql(SqlInfo info)
    {
        info.appendSql("SELECT count(*) FROM %s", getTableName());
    }
    
    /**
     * 构造delete sql
     * DELETE FROM tableName
     * @param  info  - sql信息
     */
    public void buildDeleteSql(SqlInfo info)
    {
        info.appendSql("DELETE FROM %s", getTableName());
    }
    
    /**
     * 构造select语句
     * SELECT * FROM tableName
     * @param info - sql信息
     */
    public void buildSelectSql(SqlInfo info)
    {
        info.appendSql("SELECT * FROM %s", getTableName());
    }
}
