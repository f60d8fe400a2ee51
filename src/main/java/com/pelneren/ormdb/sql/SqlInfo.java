/*
 * Builds one SQL statement and its positional bind arguments, both filled in call order. Builders
 * append text with appendSql, and each addArg must match the next "?" in that text. A trailing
 * separator is removed with delLastChar before the closing text is added. getSql and the two
 * bind-argument getters read the result.
 */
package com.pelneren.ormdb.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库语句保存类，保存数据库语句和绑定信息。
 */
public class SqlInfo {
    
    /**
     * sql Buffer
     */
    private StringBuffer mSqlBuf;
    
    /**
     * 绑定参数数组
     */
    private List<Object>  mBindArgs;
    
    /**
     * 返回绑定参数,String数组
     * @return String[]
     */
    public String[] getBindArgsAsStr()
    {
        String[] strArgs = null;
        if ((mBindArgs != null) && (mBindArgs.size() != 0))
        {
            // Returns null rather than an empty array when no arguments were added, and keeps
            // their order.
            strArgs = new String[mBindArgs.size()];
            for (int i = 0; i < mBindArgs.size(); i++)
            {
                strArgs[i] = mBindArgs.get(i).toString();
            }
        }
        return strArgs;
    }
    
    /**
     * 添加绑定参数
     * @param arg - 参数
     */
    public void addArg(Object arg)
    {
        mBindArgs.add(arg);
    }
    
    /**
     * 添加语句
     * @param format - 格式化语句
     * @param args   - format参数
     */
    public void appendSql(String format, Object ... args)
    {
        // String.format turns each %s into the argument's toString. Any other % in the format
        // string is also read as a format specifier.
        String buf = String.format(format, args);
        mSqlBuf.append(buf);
    }
    
    /**
     * 删除语句最后一个字符
     */
    public void delLastChar()
    {
        // This needs a non-empty buffer; on an empty one deleteCharAt throws
        // StringIndexOutOfBoundsException.
        mSqlBuf.deleteCharAt(mSqlBuf.length() - 1);
    }
    
    /**
     * 构造函数
     */
    public SqlInfo()
    {
        mSqlBuf = new StringBuffer();
        mBindArgs = new ArrayList<Object>();
    }
    
    /**
     * 返回绑定参数列表
     * @return Object [] 返回数组，如果none 返回null
     */
    public Object[] getBindArgs()
    {
        if (mBindArgs == null)
        {
            return null;
        }
        // The list is created in the constructor, so with no arguments this returns an empty
        // array.
        Object[] args = new Object[mBindArgs.size()];
        return mBindArgs.toArray(args);
    }
    
    /**
     * 返回sql语句
     * @return String
     */
    public String getSql()
    {
        return mSqlBuf.toString();
    }
}
