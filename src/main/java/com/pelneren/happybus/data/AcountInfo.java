/*
 * Holds an account's data in two forms. It is an ormdb row of the acount table that stores only
 * the phone number key, password and token, because every other field carries @DBIgnore. It is
 * also a Parcelable that carries nine fields between components. The Parcel constructor must read
 * in the same order writeToParcel writes: five strings, two ints, then two strings. bandWidth,
 * flow4g, residualTime, acountState and bounty are neither stored nor parcelled, so after either
 * trip they come back at their defaults.
 */
package com.pelneren.happybus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelneren.ormdb.annotation.DBField;
import com.pelneren.ormdb.annotation.DBIgnore;
import com.pelneren.ormdb.annotation.DBTable;

@DBTable(name = "acount")
public class AcountInfo implements Parcelable {
    /**
     * The phone number is the primary key column, and this placeholder remains until something
     * assigns a real number.
     */
    @DBField(name = COL_NAME_PHONE_NUM, id = true)
    public String acountNum = "00000000000";
    @DBIgnore
    public String nick = "xxx";
    @DBIgnore
    public String photoUrl;
    @DBIgnore
    public int sex;
    @DBIgnore
    public int coin;
    @DBIgnore
    public String networkEndDate;
    @DBIgnore
    public String ss;
    @DBField(name = COL_NAME_PASSWORD)
    public String password;
    @DBField(name = COL_NAME_TOKEN)
    public String token;
    @DBIgnore
    public int bandWidth;
    @DBIgnore
    public int flow4g;
    @DBIgnore
    public int residualTime;// 剩余时间
    @DBIgnore
    public int acountState;// 账号状态

    @DBIgnore
    public int bounty = 0;// 赏金

    public static final String COL_NAME_PHONE_NUM = "phone_num";
    public static final String COL_NAME_NICK = "nick";
    public static final String COL_NAME_SEX = "sex";
    public static final String COL_NAME_COIN = "coin";
    public static final String COL_NAME_NETWORK_END_DATE = "network_end_date";
    public static final String COL_NAME_PASSWORD = "password";
    public static final String COL_NAME_PHOTO_URL = "photo_url";
    public static final String COL_NAME_TOKEN = "token";

    public AcountInfo() {

    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. Swapping two reads of the same
     * type would not fail but would silently move values between fields.
     */
    public AcountInfo(Parcel parcel) {
        acountNum = parcel.readString();
        password = parcel.readString();
        token = parcel.readString();
        nick = parcel.readString();
        photoUrl = parcel.readString();

        sex = parcel.readInt();
        coin = parcel.readInt();
        networkEndDate = parcel.readString();
        ss = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(acountNum);
        dest.writeString(password);
        dest.writeString(token);
        dest.writeString(nick);
        dest.writeString(photoUrl);

        dest.writeInt(sex);
        dest.writeInt(coin);
        dest.writeString(networkEndDate);
        dest.writeString(ss);
    }

    @Override
    public String toString() {
        // Prints only the account number, nick, sex, coin and network end date; password, token,
        // photoUrl and ss are left out.
        return String
                .format("AcountInfo:{\nacountNum:%s\nnick:%s\nsex:%d\ncoin:%d\nnetworkEndDate:%s\n}",
                        acountNum, nick, sex, coin, networkEndDate);
    }

    /**
     * Android finds this static CREATOR field by name to rebuild AcountInfo objects from a Parcel;
     * it delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<AcountInfo> CREATOR = new Parcelable.Creator<AcountInfo>() {
        public AcountInfo createFromParcel(Parcel in) {
            return new AcountInfo(in);
        }

        public AcountInfo[] newArray(int size) {
            return new AcountInfo[size];
        }
    };

}
