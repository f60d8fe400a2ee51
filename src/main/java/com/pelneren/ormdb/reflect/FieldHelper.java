/*
 * Static helpers that turn one reflected Field into ORM column metadata and read or write its
 * value. The metadata covers column name, data type, single-or-list shape, schema version,
 * auto-increment, primary key and ignore flag, read from the DBField and DBIgnore annotations.
 * getDataType calls getRawType, which unwraps a generic field to its first type argument, so a
 * List<String> field yields TYPE_STRING while getElmType separately reports TYPE_LIST. No state is
 * kept, so the methods can be called in any order.
 */
package com.pelneren.ormdb.reflect;

import com.pelneren.ormdb.annotation.DBField;
import com.pelneren.ormdb.annotation.DBIgnore;
import com.pelneren.ormdb.info.ColumnInfo;
import com.pelneren.ormdb.info.DataType;
import com.pelneren.ormdb.info.ElementType;
import com.pelneren.trace.Logger;
import com.pelneren.util.SimpleParcelableI;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

/**
 * 成员变量反射帮助类
 */
public class FieldHelper {
    
    /**
     * 组件名
     */
    private final static String COMP = "base";
    
    /**
     * 模块名
     */
    private final static String MOD = "ormdb";
    
    /**
     * 判断是否有接口
     * @param  clazz     - 类
     * @param  infClass  - 接口类
     * @return boolean   - 成功返回true
     */
    private static boolean isHaveInterface(Class<?> clazz, Class<?> infClass)
    {
        // getInterfaces returns only the interfaces clazz declares itself, so an interface
        // inherited from a superclass or a super-interface is not found here.
        Class<?>[] infs = clazz.getInterfaces();
        if (infs != null)
        {
            for (Class<?> inf : infs)
            {
                // Identity comparison is enough because each loaded Class object is unique.
                if (inf == infClass)
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 取的Field实际保存对象类型
     * @param field - 成员变量
     * @return Class 
     */
    public static Class<?> getRawType(Field field)
    {
        // The result is null when the generic type is neither parameterized nor a plain class.
        Class<?> comTyp = null;
        Type type = field.getGenericType();
        if (type instanceof ParameterizedType)
        {
            ParameterizedType pType = (ParameterizedType)type;
            // Only the first type argument is kept, e.g. List<Long> gives Long.class, and for a
            // two-argument type only the first one counts.
            comTyp = (Class<?>)pType.getActualTypeArguments()[0];
        }
        else if (type instanceof Class)
        {
            comTyp = field.getType();
        }
        return comTyp;
    }
    
    /**
     * 取的Field的数据类型
     * @param  field - 成员变量
     * @return DataType 
     */
    public static DataType getDataType(Field field)
    {
        DataType dataTyp = null;
        Class<?> comTyp = getRawType(field);
        // A primitive and its wrapper map to the same DataType, e.g. int.class and Integer.class
        // both give TYPE_INT.
        if (comTyp == String.class)
        {
            dataTyp = DataType.TYPE_STRING;
        }
        else if ((comTyp == int.class) || (comTyp == Integer.class))
        {
            dataTyp = DataType.TYPE_INT;
        }
        else if ((comTyp == long.class) || (comTyp == Long.class))
        {
            dataTyp = DataType.TYPE_LONG;
        }
        else if ((comTyp == short.class) || (comTyp == Short.class))
        {
            dataTyp = DataType.TYPE_SHORT;
        }
        else if ((comTyp == float.class) || (comTyp == Float.class))
        {
            dataTyp = DataType.TYPE_FLOAT;
        }
        else if ((comTyp == double.class) || (comTyp == Double.class))
        {
            dataTyp = DataType.TYPE_DOUBLE;
        }
        else if ((comTyp == boolean.class) || (comTyp == Boolean.class))
        {
            dataTyp = DataType.TYPE_BOOLEAN;
        }
        else if (comTyp == Date.class) 
        {
            dataTyp = DataType.TYPE_DATE;
        }
        else if (isHaveInterface(comTyp, SimpleParcelableI.class))
        {
            dataTyp = DataType.TYPE_SPARCEL;
        }
        else 
        {
            // An unsupported type is only logged, and null is returned to the caller.
            Logger.logE(COMP, MOD, "FieldHelper getDataType wrong, type {} not support", comTyp);
        }
        return dataTyp;
    }
    
    /**
     * 获取列名
     * @param  field - 成员变量
     * @return String
     */
    public static String getColumnName(Field field)
    {
        String col = null;
        DBField dbField = field.getAnnotation(DBField.class); 
        // A name that is empty or only whitespace falls back to the Java field name. A non-blank
        // name is returned untrimmed.
        if ((dbField != null) && (dbField.name().trim().length() != 0))
        {
            col = dbField.name();
        }
        else 
        {
            col = field.getName();
        }
        return col;
    }
    
    /**
     * 给field赋值，失败时记录日志
     * @param obj   - 保存对象
     * @param value - 赋值
     * @param field - 成员变量
     */
    public static void setValue(Object obj, Object value, Field field)
    {
        try
        {
            // setAccessible lets private fields of entity classes be written.
            field.setAccessible(true);
            field.set(obj, value);
        }
        catch (IllegalArgumentException ex)
        {
            // Failures are logged and swallowed, so the field keeps its old value and the caller
            // gets no signal.
            Logger.logE(COMP, MOD, "FieldHelper setValue exception :", ex);
        }
        catch (IllegalAccessException ex)
        {
            Logger.logE(COMP, MOD, "FieldHelper setValue exception :", ex);
        }
    }
    
    /**
     * 取的field值
     * @param  obj   - 保存对象
     * @param  field - 成员变量
     * @return Object
     */
    public static Object getValue(Object obj, Field field)
    {
        // On failure null is returned, which looks the same as a field whose value is null.
        Object value = null;
        try
        {
            field.setAccessible(true);
            value = field.get(obj);
        }
        catch (IllegalArgumentException ex)
        {
            Logger.logE(COMP, MOD, "FieldHelper getValue exception :", ex);
        }
        catch (IllegalAccessException ex)
        {
            Logger.logE(COMP, MOD, "FieldHelper getValue exception :", ex);
        }
        return value;
    }

    /**
     * 取的成员变量版本
     * @param  field - 成员变量
     * @return int
     */
    public static int getDBVersion(Field field)
    {
        DBField dbField = field.getAnnotation(DBField.class); 
        if (dbField == null)
        {
            // Fields without DBField fall back to ColumnInfo.DEFAULT_DB_VERSION.
            return ColumnInfo.DEFAULT_DB_VERSION;
        }
        else
        {
            return dbField.dbVersion();
        }
    }
    
    /**
     * 取的成员变量类型
     * @param  field - 成员变量
     * @return ElementType
     */
    public static ElementType getElmType(Field field)
    {
        // The check compares exactly with List.class, so a field declared as ArrayList<String> is
        // TYPE_SINGLE.
        if (field.getType() == List.class)
        {
            return ElementType.TYPE_LIST;
        }
        else 
        {
            return ElementType.TYPE_SINGLE;
        }
    }
    
    /**
     * 取的成员变量是否自增
     * @param  field - 成员变量
     * @return boolean
     */
    public static boolean isAutoIncr(Field field)
    {
        DBField dbField = field.getAnnotation(DBField.class); 
        if (dbField == null)
        {
            return false;
        }
        else
        {
            return dbField.autoIncr();
        }
    }
    
    /**
     * 取的成员变量是否忽略
     * @param  field - 成员变量
     * @return boolean
     */
    public static boolean isIgnore(Field field)
    {
        boolean ignore = false;
        DBIgnore db = field.getAnnotation(DBIgnore.class);
        // Only the presence of DBIgnore matters; it has no attributes to read here.
        if (db != null)
        {
            ignore = true;
        }
        return ignore;
    }
    
    /**
     * 取的成员变量是否是主键
     * @param  field - 成员变量
     * @return boolean
     */
    public static boolean isPrimaryKey(Field field)
    {
        DBField dbField = field.getAnnotation(DBField.class); 
        if (dbField == null)
        {
            // Without DBField a field is never a primary key. Likewise, isAutoIncr returns false
            // for it.
            return false;
        }
        else
        {
            return dbField.id();
        }
    }
}
