/*
 * One playable entry of a video (the owning video id, a URL and an index), stored in the
 * collocation table and carried inside Video's parcel as list elements. No field is marked as the
 * id, and its id column shares the name video_id with the video table, so entries can be matched
 * to a video by that column.
 */
package com.pelneren.happybus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelneren.ormdb.annotation.DBField;
import com.pelneren.ormdb.annotation.DBIgnore;
import com.pelneren.ormdb.annotation.DBTable;

@DBTable(name = "video_collocation_table")
public class VideoCollocation implements Parcelable {

	@DBIgnore
	public static final String COL_NAME_ID = "video_id";
	@DBIgnore
	public static final String COL_NAME_INDEX = "video_index";
	@DBIgnore
	public static final String COL_NAME_URL = "video_url";

	/**
	 * 视屏的ID
	 */
	@DBField(name = VideoCollocation.COL_NAME_ID)
	public long id;
	/**
	 * 视屏的Url链接的地址
	 */
	@DBField(name = VideoCollocation.COL_NAME_URL)
	public String url;
	/**
	 * 索引
	 */
	@DBField(name = VideoCollocation.COL_NAME_INDEX)
	public int index;

	public VideoCollocation() {

	}

	/**
	 * 集合的parcel的构造函数
	 * 
	 * @param parcel
	 */
	public VideoCollocation(Parcel parcel) {
		// The order long, string, int must match writeToParcel exactly, since the Parcel stores no
		// field names.
		id = parcel.readLong();
		url = parcel.readString();
		index = parcel.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(url);
		dest.writeInt(index);
	}

	public static final Creator<VideoCollocation> CREATOR = new Creator<VideoCollocation>() {

		@Override
		public VideoCollocation[] newArray(int size) {
			return new VideoCollocation[size];
		}

		@Override
		public VideoCollocation createFromParcel(Parcel source) {
			return new VideoCollocation(source);
		}
	};

}
