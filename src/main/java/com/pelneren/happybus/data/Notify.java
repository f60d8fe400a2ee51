/*
 * A push-notification payload of four strings (title, content, action and params) that can travel
 * between components as a Parcelable. It is filled by the four-argument constructor, by the
 * setters, or from a Parcel through CREATOR, and NotifyBuilder fills it from a flat text form.
 */
package com.pelneren.happybus.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Notify implements Parcelable {
	/**
	 * PARAM holds the text param, while NotifyBuilder writes and reads the fourth field under the
	 * literal params.
	 */
	public static final String TITLE = "title";
	public static final String CONTENT = "content";
	public static final String ACTION = "action";
	public static final String PARAM = "param";

	public String title;
	public String content;
	public String action;
	public String params;

	public Notify() {

	}

	/**
	 * Reads through the setters in the same order writeToParcel writes: title, content, action,
	 * params.
	 */
	public Notify(Parcel in) {
		setTitle(in.readString());
		setContent(in.readString());
		setAction(in.readString());
		setParams(in.readString());
	}

	public String getAction() {
		return action;
	}

	public String getContent() {
		return content;
	}

	public String getParams() {
		return params;
	}

	public String getTitle() {
		return title;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Notify(String title, String content, String action, String params) {
		this.title = title;
		this.content = content;
		this.action = action;
		this.params = params;
	}

	@Override
	public String toString() {
		// Prints null fields as the text null, for example
		// title:Hi;content:null;action:task;params:null.
		return "title:" + title + ";content:" + content + ";action:" + action
				+ ";params:" + params;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(content);
		dest.writeString(action);
		dest.writeString(params);
	}

	public static final Parcelable.Creator<Notify> CREATOR = new Parcelable.Creator<Notify>() {
		public Notify createFromParcel(Parcel in) {
			return new Notify(in);
		}

		public Notify[] newArray(int size) {
			return new Notify[size];
		}
	};
}
