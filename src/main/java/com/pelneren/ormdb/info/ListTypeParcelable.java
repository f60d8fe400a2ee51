/*
 * Serializes a list of values of one DataType into a SimpleParcel and back. writeToParcel writes
 * the item count, then each item in list order. readFromParcel reads the count, then that many
 * items, appending them to mDatas. No type is stored in the bytes, so the reader must be built
 * with the same DataType as the writer.
 */
package com.pelneren.ormdb.info;

import com.pelneren.util.SimpleParcel;
import com.pelneren.util.SimpleParcelableI;

import java.util.ArrayList;
import java.util.List;

/**
 * 专门用于处理list中的元素
 */
public class ListTypeParcelable implements SimpleParcelableI {

    /**
     * Items are expected in SQL form, already converted, as the casts in writeItem require.
     */
    public List<Object> mDatas = new ArrayList<Object>();
    public DataType mType;
    
    public ListTypeParcelable(DataType type) {
        mType = type;
    }
    
    /**
     * Shorts are written as ints, so their items must be Integer; booleans are likewise written as
     * Integer 0/1 and dates as Long milliseconds.
     */
    private void writeItem(SimpleParcel parcel, Object item, DataType type) {
        switch (type) {
        case TYPE_BOOLEAN:
            parcel.writeInt((Integer) item);
            break;
        case TYPE_DATE:
            parcel.writeLong((Long) item);
            break;
        case TYPE_DOUBLE:
            parcel.writeDouble((Double) item);
            break;
        case TYPE_FLOAT:
            parcel.writeFloat((Float) item);
            break;
        case TYPE_INT:
            parcel.writeInt((Integer) item);
            break;
        case TYPE_LONG:
            parcel.writeLong((Long) item);
            break;
        case TYPE_SHORT:
            parcel.writeInt((Integer) item);
            break;
        case TYPE_SPARCEL:
            parcel.writeByteArray((byte[]) item);
            break;
        case TYPE_STRING:
            parcel.writeString((String) item);
            break;
        }
    }
    
    @Override
    public void writeToParcel(final SimpleParcel parcel) {
        parcel.writeInt(mDatas.size());
        for (Object item : mDatas) {
            writeItem(parcel, item, mType);
        }
    }

    /**
     * Returns boxed values whose types mirror writeItem; for example, TYPE_DATE gives a Long, not
     * a Date.
     */
    private Object readItem(SimpleParcel parcel, DataType type) {
        Object ret = null;
        
        switch (type) {
        case TYPE_BOOLEAN:
            ret = parcel.readInt();
            break;
        case TYPE_DATE:
            ret = parcel.readLong();
            break;
        case TYPE_DOUBLE:
            ret = parcel.readDouble();
            break;
        case TYPE_FLOAT:
            ret = parcel.readFloat();
            break;
        case TYPE_INT:
            ret = parcel.readInt();
            break;
        case TYPE_LONG:
            ret = parcel.readLong();
            break;
        case TYPE_SHORT:
            ret = parcel.readInt();
            break;
        case TYPE_SPARCEL:
            ret = parcel.readByteArray();
            break;
        case TYPE_STRING:
            ret = parcel.readString();
            break;
        }
        return ret;
    }
    
    @Override
    public void readFromParcel(final SimpleParcel parcel) {
        // Items are appended, so a fresh instance is needed to avoid mixing them with earlier
        // data.
        int maxSize = parcel.readInt();
        for (int i = 0; i < maxSize; i++) {
            Object item = readItem(parcel, mType);
            mDatas.add(item);
        }
    }

}
