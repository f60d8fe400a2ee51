package com.pelneren.ormdb.reflect;

import com.pelneren.ormdb.annotation.DBTable;
import com.pelneren.trace.Logger;

import java.lang.reflect.Constructor;

/**
 * 类反射帮助类
 */
public class ClassHelper {
    
    /**
     * 组件名
     */
    private final static String COMP = "base";
    
    /**
     * 模块名
     */
    private final static String MOD = "ormdb";
    
    /**
     * 取得表名
     * @param  clazz - 类型
     * @return String - 表名
     */
    public static String getTableName(Class<?> clazz)
    {
        // A blank or whitespace-only DBTable name counts as unset, so the class name is used
        // instead, e.g. com.a.Book becomes com_a_Book.
        String name = null;
        DBTable tbl = clazz.getAnnotation(DBTable.class); 
        if ((tbl != null) && (tbl.name().trim().length() != 0))
        {
            name = tbl.name();
        }
        else 
        {
            name = clazz.getName().replace('.', '_');
        }
        return name;
    }
    
    /**
     * 根据Class取得实例，使用第一个声明的无参构造函数
     * @param clazz - 类
     * @return <T> - 对象
     */
    public static <T> T newObject(Class<T> clazz)
    {
        T obj = null;
        try
        {
            Constructor<?>[] consList = clazz.getDeclaredConstructors();
            if (consList != null)
            {
                // The no-argument constructor: a class without one (or an interface) throws
                // here, and null is returned.
                Constructor<?> prv = clazz.getDeclaredConstructor();
                prv.setAccessible(true);
                Object nObj = prv.newInstance();
                obj = (T)nObj;
            }
        }
        catch (Exception ex)
        {
            Logger.printStackTrace(ex);
            Logger.logE(COMP, MOD, "ClassHelper newObject exception :", ex);
        }
        return obj;
    }
}
