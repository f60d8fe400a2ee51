/*
 * A Parcelable record for one item, with text fields id, des, name and unit and the integers
 * prince and num. Instances are built only from a Parcel, through CREATOR.
 */
package com.pelneren.happybus.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Goods implements Parcelable {
    public String id;
    public String des;
    public String name;
    public String unit;
    public int prince;
    public int num;
    /**
     * Reads fields in exactly the order writeToParcel writes them, four strings then prince then
     * num; reordering either side corrupts the values.
     */
    public Goods(Parcel in) {
        id = in.readString();
        des = in.readString();
        name = in.readString();
        unit = in.readString();
        prince = in.readInt();
        num = in.readInt();
    }
    
    public static final Parcelable.Creator<Goods> CREATOR = new Parcelable.Creator<Goods>() {
        public Goods createFromParcel(Parcel in) {
            return new Goods(in);
        }

        public Goods[] newArray(int size) {
            return new Goods[size];
        }
    };
    
    @Override
    public String toString() {
        // Leaves out id and des, and prints the Godds label as written.
        String str = String.format("Godds:{\nname:%s\nprince:%d\nnum:%d\nunit:%s\n}", 
                name, prince, num, unit);
        return str;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(des);
        out.writeString(name);
        out.writeString(unit);
        out.writeInt(prince);
        out.writeInt(num);
    }
}
