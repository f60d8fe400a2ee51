/*
 * Represents a bus line kept in history in two forms: an ormdb row of table_history_bus_line keyed
 * by the line number, and a Parcelable for passing between components. The Parcel constructor
 * reads the same ten fields in the exact order writeToParcel writes them: two ints, then eight
 * strings. Adding or moving a field therefore needs the same change on both sides. equals compares
 * only the line number, and hashCode returns one constant, so equal lines always hash alike.
 */
package com.pelneren.happybus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelneren.ormdb.annotation.DBField;
import com.pelneren.ormdb.annotation.DBTable;

@DBTable(name = "table_history_bus_line")
public class BusLine implements Parcelable{
    /**
     * Column names used by the DBField annotations below.
     */
    public static final String HISTORY_BUS_DEPART_TIME = "history_bus_depart_time";
    public static final String HISTORY_BUS_FIRST_TIME = "history_bus_first_time";
    public static final String HISTORY_BUS_LAST_TIME = "history_bus_last_time";
    public static final String HISTORY_BUS_LINE_DIRECTION = "history_bus_line_direction";
    public static final String HISTORY_BUS_LINE_ID = "history_bus_line_id";
    public static final String HISTORY_BUS_LINE_NAME = "history_bus_line_name";
    public static final String HISTORY_BUS_LINE_NO = "history_bus_line_no";
    public static final String HISTORY_BUS_SATRT_NAME = "history_bus_satrt_name";
    public static final String HISTORY_BUS_STOP_NAME = "history_bus_stop_name";
    public static final String HISTORY_BUS_STOP_NUM = "history_bus_stop_num";

    /**
     * Stored as a column, but it is not the key; rows are identified by mStrLineNO.
     */
    @DBField(name = HISTORY_BUS_LINE_ID)
    public String mStrLineId;
    /**
     * The line number is the primary key and the only field equals compares.
     */
    @DBField(id = true,name = HISTORY_BUS_LINE_NO)
    public String mStrLineNO;
    @DBField(name = HISTORY_BUS_LINE_NAME)
    public String mStrLineName;
    @DBField(name = HISTORY_BUS_LINE_DIRECTION)
    public int mIDirection;
    @DBField(name = HISTORY_BUS_STOP_NUM)
    public int mIStopNum;
    /**
     * The depart, first and last times are kept as plain strings; nothing here parses or validates
     * them.
     */
    @DBField(name = HISTORY_BUS_DEPART_TIME)
    public String mStrDepartTime;
    @DBField(name = HISTORY_BUS_FIRST_TIME)
    public String mStrFirstTime;
    @DBField(name = HISTORY_BUS_LAST_TIME)
    public String mStrLastTime;
    @DBField(name = HISTORY_BUS_SATRT_NAME)
    public String mStrStartStopName;
    @DBField(name = HISTORY_BUS_STOP_NAME)
    public String mStrEndStopName;

	public BusLine(){

	}

    /**
     * Reads in writeToParcel's order. Eight of the reads are strings, so a mismatch would move
     * text between fields without any error.
     */
    public BusLine(Parcel parcel) {
        setmIDirection(parcel.readInt());
        setmIStopNum(parcel.readInt());
        setmStrDepartTime(parcel.readString());
        setmStrEndStopName(parcel.readString());
        setmStrFirstTime(parcel.readString());
        setmStrLastTime(parcel.readString());
        setmStrLineId(parcel.readString());
        setmStrLineName(parcel.readString());
        setmStrLineNO(parcel.readString());
        setmStrStartStopName(parcel.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Lines with the same number are equal whatever their direction, stops or times; this
        // requires mStrLineNO to be set on this object.
        if(o instanceof BusLine){
            return mStrLineNO.equals(((BusLine)o).getmStrLineNO());
        }else{
            return false;
        }
    }

    public int getmIDirection() {
        return mIDirection;
    }

    public int getmIStopNum() {
        return mIStopNum;
    }

    public String getmStrDepartTime() {
        return mStrDepartTime;
    }

    public String getmStrEndStopName() {
        return mStrEndStopName;
    }

    public String getmStrFirstTime() {
        return mStrFirstTime;
    }

    public String getmStrLastTime() {
        return mStrLastTime;
    }

    public String getmStrLineId() {
        return mStrLineId;
    }

    public String getmStrLineNO() {
        return mStrLineNO;
    }

    public String getmStrLineName() {
        return mStrLineName;
    }

    public String getmStrStartStopName() {
        return mStrStartStopName;
    }

    @Override
    public int hashCode() {
        // Every BusLine returns 0x51, so the hash agrees with equals, but hash-based collections
        // put all lines in one bucket.
        return 0x51;
    }

    public void setmIDirection(int mIDirection) {
        this.mIDirection = mIDirection;
    }

    public void setmIStopNum(int mIStopNum) {
        this.mIStopNum = mIStopNum;
    }

    public void setmStrDepartTime(String mStrDepartTime) {
        this.mStrDepartTime = mStrDepartTime;
    }

    public void setmStrEndStopName(String mStrEndStopName) {
        this.mStrEndStopName = mStrEndStopName;
    }

    public void setmStrFirstTime(String mStrFirstTime) {
        this.mStrFirstTime = mStrFirstTime;
    }

    public void setmStrLastTime(String mStrLastTime) {
        this.mStrLastTime = mStrLastTime;
    }

    public void setmStrLineId(String mStrLineId) {
        this.mStrLineId = mStrLineId;
    }

    public void setmStrLineNO(String mStrLineNO) {
        this.mStrLineNO = mStrLineNO;
    }

    public void setmStrLineName(String mStrLineName) {
        this.mStrLineName = mStrLineName;
    }

    public void setmStrStartStopName(String mStrStartStopName) {
        this.mStrStartStopName = mStrStartStopName;
    }

    /**
     * Layout is two ints followed by eight strings; the Parcel constructor depends on exactly this
     * order.
     */
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeInt(mIDirection);
        parcel.writeInt(mIStopNum);
        parcel.writeString(mStrDepartTime);
        parcel.writeString(mStrEndStopName);
        parcel.writeString(mStrFirstTime);
        parcel.writeString(mStrLastTime);
        parcel.writeString(mStrLineId);
        parcel.writeString(mStrLineName);
        parcel.writeString(mStrLineNO);
        parcel.writeString(mStrStartStopName);
    }

	/**
	 * Android finds this static CREATOR field by name to rebuild BusLine objects from a Parcel; it
	 * delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<BusLine> CREATOR = new Parcelable.Creator<BusLine>() {
		public BusLine createFromParcel(Parcel in) {
			return new BusLine(in);
		}

		public BusLine[] newArray(int size) {
			return new BusLine[size];
		}
	};

}
