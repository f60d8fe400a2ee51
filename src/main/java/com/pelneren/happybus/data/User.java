/*
 * Carries a user's name, session, type, state, token and numeric id between Android components as
 * a Parcelable, with no database annotations. writeToParcel and the Parcel constructor must handle
 * the six values in the same order, Uid first and token last.
 */
package com.pelneren.happybus.data;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {
	String user;
	String session;
	int type;
	int state;
	String token;
	long Uid;

	/**
	 * Android looks up the static field named CREATOR when unparceling, which is why this same
	 * creator is also assigned to that name below.
	 */
	public static final Creator<User> USERS = new Creator<User>() {

		@Override
		public User createFromParcel(Parcel source) {
			return new User(source);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

	public static final Creator<User> CREATOR = USERS;
	
	public User(){		
	}
	
	/**
	 * Each read matches one write in writeToParcel; a mismatch in type or order would make every
	 * later read return the wrong value.
	 */
	public User(Parcel parcel) {
		this.setUid(parcel.readLong());
		this.setUser(parcel.readString());
		this.setType(parcel.readInt());
		this.setState(parcel.readInt());
		this.setSession(parcel.readString());
		this.setToken(parcel.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getSession() {
		return session;
	}

	public int getState() {
		return state;
	}

	public String getToken() {
		return token;
	}

	public int getType() {
		return type;
	}

	public long getUid() {
		return Uid;
	}

	public String getUser() {
		return user;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUid(long uid) {
		Uid = uid;
	}

	public void setUser(String user) {
		this.user = user;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(Uid);
		dest.writeString(user);
		dest.writeInt(type);
		dest.writeInt(state);
		dest.writeString(session);
		dest.writeString(token);
	}

}
