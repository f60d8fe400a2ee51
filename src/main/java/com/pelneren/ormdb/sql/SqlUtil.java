package com.pelneren.ormdb.sql;

/**
 * 数据库语句创建帮助类
 */
public class SqlUtil {
    
    /**
     * 添加引号
     * @param  str - 字符串修饰
     * @return String 带引号的字符串
     */
    public static String addQuote(String str)
    {
        // Double quotes mark an identifier in SQL, e.g. book becomes "book".
        str = String.format("\"%s\"", str);
        return str;
    }
}
