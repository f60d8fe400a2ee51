/*
 * Turns an entity class into table metadata and converts field values between Java and database
 * form. parseInfo reflects over the class's own fields, builds a DaoInfo, adds a default __id key
 * when no field is marked as the key, and keeps the result in mDaoInfo. setValueToEntity,
 * getValueFromEntity and preProcessValue all read mDaoInfo, so parseInfo must run first. Values
 * pass through per-type rules: booleans become 0/1, dates become milliseconds, SimpleParcelableI
 * objects become bytes, and lists become one serialized blob. When the crypt flag is on, strings,
 * parcel bytes and names are encrypted on the way in and decrypted on the way out.
 */
package com.pelneren.ormdb.info;

import com.pelneren.crypt.UtilsCrypt;
import com.pelneren.ormdb.DBException;
import com.pelneren.ormdb.reflect.ClassHelper;
import com.pelneren.ormdb.reflect.FieldHelper;
import com.pelneren.trace.Logger;
import com.pelneren.util.SimpleParcel;
import com.pelneren.util.SimpleParcelableI;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataManager {

    /**
     * Component and module tags passed to every Logger call here.
     */
    private static final String MOD = "ormdb";
    private static final String COMP = "base";
    /**
     * Column name used when the class marks no primary key field.
     */
    private static final String DEFAULT_PRIMARY_KEY_NAME= "__id";
    
    private DaoInfo mDaoInfo;
    /**
     * Set once in the constructor; both conversion directions check it, so data written with it on
     * must be read back by a manager with it on.
     */
    private boolean mIsCrypt; //加密处理flag
    /**
     * 判断一个字段是否是有效的需要作为一个数据库列的字段
     * @param field
     * @return
     */
    private boolean isNeedAsColumn(Field field) {
        // A field becomes a column unless it is marked ignored, is an enum constant, or is static
        // or final.
        if (FieldHelper.isIgnore(field)) {
            return false; 
        }
        if (field.isEnumConstant()) {
            return false;
        }
        int modify = field.getModifiers();
        if (Modifier.isStatic(modify) || Modifier.isFinal(modify)) {
            return false;
        }
        return true;
    }
    
    /**
     * 获取所有有效的字段信息
     * @param daoInfo
     * @param clz
     */
    private void fillColumnInfos(DaoInfo daoInfo, Class<?> clz) {
        // getDeclaredFields returns only the fields declared on this class, not inherited ones.
        // Fields whose type has no DataType are skipped without a log. If two fields map to the
        // same column name, mColNames lists the name twice while the map keeps the later info.
        Field[] fields = clz.getDeclaredFields();
        for (Field field: fields) {
            if (!isNeedAsColumn(field)) {
               continue; 
            }
            DataType type = FieldHelper.getDataType(field);
            if (type == null) {
                continue;
            }
            ColumnInfo info = new ColumnInfo();
            info.mColName = FieldHelper.getColumnName(field);
            info.mElmType = FieldHelper.getElmType(field);
            info.mType = type;
            info.mField = field;
            info.mDBVersion = FieldHelper.getDBVersion(field);
            info.mIsPrimaryKey = FieldHelper.isPrimaryKey(field);
            info.mIsAutoIncr = FieldHelper.isAutoIncr(field);
            
            daoInfo.mColNames.add(info.mColName);
            daoInfo.mColInfos.put(info.mColName, info);
        }
    }
    
    /**
     * 检查设置好的信息是否有效
     * @return true:有效   false:无效
     */
    private boolean checkValid(DaoInfo daoInfo) {
        // Rejects a missing key name, a class with no columns, a column without a type, or more
        // than one primary key.
        if (daoInfo.mIDName == null) {
            Logger.logE(COMP, MOD, "DataManager checkValid wrong, mIDName is NULL");
            return false;
        }
        
        if (daoInfo.mColNames.size() == 0) {
            Logger.logE(COMP, MOD, "DataManager checkValid wrong, mColNames is Empty");
            return false;
        }
        int primaryCount = 0;
        for (ColumnInfo info : daoInfo.mColInfos.values()) {
            if (info.mType == null) {
                Logger.logE(COMP, MOD, "DataManager checkValid wrong, column {} type is Empty", 
                        info.mColName);
                return false;
            }
            if (info.mIsPrimaryKey) {
                primaryCount++;
            }
        }
        // 主键的数量限制成1个
        if (primaryCount > 1) {
            Logger.logE(COMP, MOD, "DataManager checkValid wrong, primary key is too much, num is {}", Integer.valueOf(primaryCount));
            return false;
        }
        return true;
    }
    
    /**
     * 获取主键的名字
     * @return
     */
    private String getIDName(DaoInfo daoInfo) {
        // Returns the first primary key found in map order; since checkValid rejects more than
        // one, the choice is unique for a valid class.
        for (ColumnInfo info : daoInfo.mColInfos.values()) {
            if (info.mIsPrimaryKey) {
                return info.mColName;
            }
        }
        return null;
    }
    
    /**
     * 从类中解析出表信息
     * @param clz
     */
    public void parseInfo(Class<?> clz) {
        // Builds a fresh DaoInfo on each call, replacing the earlier one.
        DaoInfo daoInfo = new DaoInfo();
        daoInfo.mClass = clz;
        daoInfo.mTableName = ClassHelper.getTableName(clz);
        
        fillColumnInfos(daoInfo, clz);
        
        // Must follow fillColumnInfos, since it searches the columns just collected.
        daoInfo.mIDName = getIDName(daoInfo);
        // 如果不存在主键, 则增加一个默认主键
        if (daoInfo.mIDName == null) {
            initDefaultPrimaryKey(daoInfo);
        }
        
        // mDaoInfo is set before validation, so after a DBException it still holds the rejected
        // info.
        mDaoInfo = daoInfo;
        
        boolean valid = checkValid(daoInfo);
        if (!valid) {
            throw new DBException("parse class info is wrong");
        }
    }
    
    // 将一个Byte数据转换成一个SimpleParcelableI数据
    private Object unmarsh(ColumnInfo info, byte[] data) {
        // Creates a new instance of the field's raw type and fills it from the bytes, so that type
        // must implement SimpleParcelableI and be constructible through ClassHelper.newObject;
        // null bytes give null.
        Object ret = null;
        if (data == null) {
            return null;
        }
        
        final SimpleParcel parcel = new SimpleParcel();
        Class<?> clz = FieldHelper.getRawType(info.mField);
        SimpleParcelableI object = (SimpleParcelableI) ClassHelper.newObject(clz);
        parcel.unmarsh(object, data);
        ret = object;
        
        return ret;
    }
    
    // 将SimpleParcelableI数据序列化
    private byte[] marsh(ColumnInfo info, Object data) {
        // A null object stays null rather than becoming an empty byte array.
        if (data == null) {
            return null;
        }
        byte[] ret = null;
        
        final SimpleParcel parcel = new SimpleParcel();
        ret = parcel.marshToByte((SimpleParcelableI) data);
        return ret;
    }
    
    // 将一个单实体数据转换成SQL需要的数据
    private Object transValueToSqlForSingleType(Object obj, ColumnInfo info) {
        Object ret = obj;
        
        // Only strings and parcel bytes are encrypted; numeric values pass through unchanged.
        boolean isCrypt = mIsCrypt;
        
        switch (info.mType) {
        case TYPE_STRING:
            if (isCrypt) {
                ret = UtilsCrypt.encryptStr((String) obj);
            }
            break;
        case TYPE_INT:
        case TYPE_SHORT:
            break;
        case TYPE_LONG:
            break;
        case TYPE_FLOAT:
            break;
        case TYPE_DOUBLE:
            break;
        case TYPE_BOOLEAN:
            // Stored as 0 or 1; for example, true becomes Integer 1.
            Boolean value = (Boolean) ret; 
            if (value.booleanValue()) {
                ret = Integer.valueOf(1);
            } else {
                ret = Integer.valueOf(0);
            }
            break;
        case TYPE_SPARCEL:
            // The object is serialized first and the bytes are then encrypted; reading reverses
            // this order.
            ret = marsh(info, ret);
            if (isCrypt) {
                ret = UtilsCrypt.encryptByteArray((byte[]) ret);
            }
            break;
        case TYPE_DATE:
            // Dates are stored as epoch milliseconds; for example, the epoch itself becomes 0L.
            ret = ret == null ? null : Long.valueOf(((Date) ret).getTime());
            break;
        }
        return ret;
    }
    
    // 将一个列表按照类型转换成SQL需要的数据
    private Object transValueToSqlForListType(Object obj, ColumnInfo info) {
        Object ret = obj;
        
        // Each item goes through the single-value rules, so the list holds SQL forms (Integer for
        // booleans, Long for dates, byte[] for parcels), which is what
        // ListTypeParcelable.writeItem casts to. The whole list is then serialized into one byte
        // array, matching the BLOB type from getSQLType. For example, [true, false] becomes the
        // count 2 followed by the ints 1 and 0.
        ListTypeParcelable data = new ListTypeParcelable(info.mType);
        
        List list = (List) ret;
        if (list == null) {
            return null;
        }
        
        for (Object item : list) {
            Object writeItem = transValueToSqlForSingleType(item, info);
            data.mDatas.add(writeItem);
        }
        
        SimpleParcel parcel = new SimpleParcel();
        ret = parcel.marshToByte(data);
        return ret;
    }
    
    // 将数据按照类型分别转换成SQL需要的数据
    private Object transValueToSql(Object obj, ColumnInfo info) {
        Object ret = null;
        
        // An element type other than single or list is logged and yields null.
        if (info.mElmType == ElementType.TYPE_SINGLE) {
            ret = transValueToSqlForSingleType(obj, info);
        } else if (info.mElmType == ElementType.TYPE_LIST) {
            ret = transValueToSqlForListType(obj, info);
        } else {
            Logger.logE(COMP, MOD, "Dao transValueToSql wrong, element type {} not support", info.mElmType);
        }
        
        return ret;
    }
    
    // 将一个单实体数据按类型转换成从SQL读出的值
    private Object transValueFromSqlForSingleType(Object obj, ColumnInfo info) {
        Object ret = obj;
        
        // Uses the same flag as the write path, so decryption undoes what
        // transValueToSqlForSingleType encrypted.
        boolean isEncrypt = mIsCrypt;
        
        switch (info.mType) {
        case TYPE_STRING:
            if (isEncrypt) {
                ret = UtilsCrypt.decryptStr((String) ret);
            }
            break;
        case TYPE_INT:
        case TYPE_SHORT:
            break;
        case TYPE_LONG:
            break;
        case TYPE_FLOAT:
            break;
        case TYPE_DOUBLE:
            break;
        case TYPE_BOOLEAN:
            // Any nonzero integer reads as true; for example, 1 gives true and 0 gives false.
            Integer value = (Integer) ret; 
            if (value.intValue() == 0) {
                ret = Boolean.valueOf(false);
            } else {
                ret = Boolean.valueOf(true);
            }
            break;
        case TYPE_SPARCEL:
            // Decrypts before unmarshalling, the reverse of the write path.
            if (isEncrypt) {
                ret = UtilsCrypt.decryptByteArray((byte[])ret);
            }
            ret = unmarsh(info, (byte[]) ret);
            
            break;
        case TYPE_DATE:
            // Turns milliseconds back into a Date.
            ret = ret == null ? null : new Date((Long)ret);
            break;
        }
        return ret;
    }
    
    // 将一个列表按照类型转换成从SQL读出的值
    private Object transValueFromSqlForListType(Object obj, ColumnInfo info) {
        Object ret = obj;
        if (ret == null) {
            return null;
        }
        
        // Reads the count and the raw items using the column's DataType, then converts each item
        // back with the single-value rules into a new ArrayList.
        SimpleParcel parcel = new SimpleParcel();
        ListTypeParcelable data = new ListTypeParcelable(info.mType);
        parcel.unmarsh(data, (byte[]) ret);
        
        List list = new ArrayList();
        for (Object item : data.mDatas) {
            Object readItem = transValueFromSqlForSingleType(item, info);
            list.add(readItem);
        }
        
        ret = list;
        return ret;
    }
    
    // 将一个数据按照类型从SQL数据转换成内部数据
    private Object transValueFromSql(Object obj, ColumnInfo info) {
        Object ret = null;
        if (info.mElmType == ElementType.TYPE_SINGLE) {
            ret = transValueFromSqlForSingleType(obj, info);
        } else if (info.mElmType == ElementType.TYPE_LIST) {
            ret = transValueFromSqlForListType(obj, info);
        } else {
            Logger.logE(COMP, MOD, "Dao transValueFromSql wrong, element type {} not support", info.mElmType);
           
        }
        return ret;
    }
    
    // 将数据库的值设置到类字段中
    public <T> void setValueToEntity(T entity, String colName, Object sqlValue) {
        // 从信息表中获取该列的信息
        ColumnInfo info = mDaoInfo.mColInfos.get(colName);
        // 如果类字段不存在, 则不设置
        if (info.mField == null) {
            // Only the generated __id column has no field, so its value is never written into the
            // entity.
            return;
        }
        // 将从数据库取出的值转换成内部值
        Object value = transValueFromSql(sqlValue, info);
        // 通过反射将值设置到对象字段中
        FieldHelper.setValue(entity, value, info.mField);
    }
    
    // 从类字段中获取值, 并转换成可供数据库使用的格式
    public <T> Object getValueFromEntity(T entity, String colName) {
        // 从信息表中中获取该列的信息
        ColumnInfo info = mDaoInfo.mColInfos.get(colName);
        // 如果类字段不存在, 则返回null
        if (info.mField == null) {
            // The generated __id column has no entity value, so null is returned for it.
            return null;
        }
        // 通过反射获取值
        Object value = FieldHelper.getValue(entity, info.mField);
        // 将内部数据格式转换成数据库数据格式
        Object sqlValue = transValueToSql(value, info);
        
        return sqlValue;
    }
    
    /**
     * The crypt flag cannot change after construction.
     */
    public DataManager(boolean isCrypt) {
        mIsCrypt = isCrypt;
    }
    
    /**
     * The generated key is an auto-increment int primary key with no backing field; mElmType stays
     * null, so getSQLType reports INTEGER.
     */
    private void initDefaultPrimaryKey(DaoInfo daoInfo) {

        ColumnInfo info = new ColumnInfo();
        info.mColName = DEFAULT_PRIMARY_KEY_NAME;
        info.mType = DataType.TYPE_INT;
        info.mField = null;
        info.mDBVersion = ColumnInfo.DEFAULT_DB_VERSION;
        info.mIsPrimaryKey = true;
        info.mIsAutoIncr = true;
        
        daoInfo.mColNames.add(info.mColName);
        daoInfo.mColInfos.put(info.mColName, info);
    
        daoInfo.mIDName = info.mColName ;
    }

    public DaoInfo getDaoInfo() {
        return mDaoInfo;
    }

    /**
     * Decrypts a name that was read back when the crypt flag is on; this is the inverse of
     * preProcessName.
     */
    public String postProcessName(String name) {
        String ret = name;
        if (mIsCrypt) {
            ret = UtilsCrypt.decryptStr(ret);
        }
        return ret;
    }
    
    /**
     * Encrypts a name before it is passed on when the crypt flag is on.
     */
    public String preProcessName(String name) {
        String ret = name;
        if (mIsCrypt) {
            ret = UtilsCrypt.encryptStr(name);
        }
        return ret;
    }
    
    /**
     * Applies the same conversion as getValueFromEntity to a given value rather than to one read
     * from an entity field.
     */
    public Object preProcessValue(Object value, String colName) {
        ColumnInfo info = mDaoInfo.mColInfos.get(colName);
        Object ret = transValueToSql(value, info);
        return ret;
    }
}
