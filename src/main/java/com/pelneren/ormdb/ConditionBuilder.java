/*
 * Collects SQL clauses in call order and renders them onto a statement that already holds its base
 * SQL. Each of where, and, or and order records one item, so the clauses appear in the SQL in
 * exactly the order the methods were called, each with its own keyword. buildConditionSql passes
 * column names through the shared DataManager and quotes them. Non-null values become "?"
 * placeholders, and their preprocessed values are added as bind arguments in the same order.
 */
package com.pelneren.ormdb;

import com.pelneren.ormdb.info.DataManager;
import com.pelneren.ormdb.sql.SqlInfo;
import com.pelneren.ormdb.sql.SqlUtil;

import java.util.ArrayList;
import java.util.List;

public class ConditionBuilder {

    /**
     * Clause items in call order; rendering walks this list front to back, so reordering calls
     * reorders the SQL.
     */
    private List<CondintionItem> mCondItems = new ArrayList<>();
    private DataManager mDataMgr;
    public static final String OP_LIKE = "LIKE";
    public static final String OP_EQUAL = "=";
    public static final String OP_NOT_EQUAL = "<>";
    public static final String OP_LESS = "<";
    public static final String OP_LESS_EQUAL = "<=";
    public static final String OP_GREATER = ">";
    public static final String OP_GREATER_EQUAL = ">=";

    /**
     * Renders every item as " keyword column operator". A placeholder is added only when the item
     * has a value. Example: where("=", "name", "abc") then order("age", false) appends " WHERE
     * <quoted name> = ? ORDER BY <quoted age> DESC" with the single bind argument "abc".
     */
    void buildConditionSql(SqlInfo sqlInfo) {

        sqlInfo.appendSql(" ");
        for (CondintionItem item : mCondItems) {
            sqlInfo.appendSql(" %s %s %s", item.mCondSql,
                    SqlUtil.addQuote(mDataMgr.preProcessName(item.mColName)),
                    item.mOPSql);
            // Items with a null value, which includes every ORDER BY item, add neither a
            // placeholder nor an argument, so placeholders and arguments stay in step.
            if (item.mValue != null) {
                sqlInfo.appendSql(" ?");
                // The value is converted per column by the DataManager, using the raw column name,
                // so it matches the stored form of that column.
                sqlInfo.addArg(mDataMgr.preProcessValue(item.mValue, item.mColName));
            }
        }
    }

    /**
     * When ascending is true, mOPSql stays "", so nothing follows the column and SQL's default
     * ascending order applies.
     */
    public ConditionBuilder order(String colName, boolean ascending) {
        CondintionItem item = new CondintionItem();
        item.mCondSql = "ORDER BY";
        item.mColName = colName;
        if (!ascending) {
            item.mOPSql = "DESC";
        }
        mCondItems.add(item);
        return this;
    }

    /**
     * Package-private; callers get instances from Dao.newCondBuilder so the builder shares that
     * Dao's DataManager.
     */
    ConditionBuilder(DataManager parser) {
        mDataMgr = parser;
    }

    /**
     * 添加一个AND 条件
     *
     * @param op      操作符, =,<>,>,<,>=,<= ...
     * @param colName 比较的列名
     * @param value   跟比较列名比较的值, 例如 name = 'abc'
     * @return
     */
    public ConditionBuilder and(String op, String colName, Object value) {
        CondintionItem item = new CondintionItem();
        item.mCondSql = "AND";
        item.mColName = colName;
        item.mOPSql = op;
        item.mValue = value;
        mCondItems.add(item);
        return this;
    }

    /**
     * 添加一个OR 条件
     *
     * @param op      操作符, =,<>,>,<,>=,<= ...
     * @param colName 比较的列名
     * @param value   跟比较列名比较的值, 例如 name = 'abc'
     * @return
     */
    public ConditionBuilder or(String op, String colName, Object value) {
        CondintionItem item = new CondintionItem();
        item.mCondSql = "OR";
        item.mColName = colName;
        item.mOPSql = op;
        item.mValue = value;
        mCondItems.add(item);
        return this;
    }

    /**
     * 添加一个Where 条件
     *
     * @param op      操作符, =,<>,>,<,>=,<= ...
     * @param colName 比较的列名
     * @param value   跟比较列名比较的值, 例如 name = 'abc'
     * @return
     */
    public ConditionBuilder where(String op, String colName, Object value) {
        CondintionItem item = new CondintionItem();
        item.mCondSql = "WHERE";
        item.mColName = colName;
        item.mOPSql = op;
        item.mValue = value;
        mCondItems.add(item);
        return this;
    }

    /**
     * One clause; the "" defaults keep the %s format from printing "null" for parts an item does
     * not set.
     */
    private class CondintionItem {
        // and,or,where, order by
        public String mCondSql = "";
        public String mColName = "";
        public String mOPSql = "";
        public Object mValue = null;
    }
}
