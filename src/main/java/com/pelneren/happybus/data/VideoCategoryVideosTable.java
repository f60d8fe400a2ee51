/*
 * Rows of a link table that map a video id to a category id, with a sort number for ordering; its
 * column names match the id columns used by the video and category tables. Only vid and cid travel
 * through the parcel, so sort_no is 0 on the receiving side.
 */
package com.pelneren.happybus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelneren.ormdb.annotation.DBField;
import com.pelneren.ormdb.annotation.DBIgnore;
import com.pelneren.ormdb.annotation.DBTable;

/**
 * 视屏类别和视屏的数据操作的方法
 * 
 */
@DBTable(name = "video_cat_table_videos")
public class VideoCategoryVideosTable implements Parcelable {
	/**
	 * 视屏的ID
	 */
	@DBIgnore
	public static final String COL_NAME_VIDEO_ID = "video_id";
	/**
	 * 视频的分类的ID
	 */
	@DBIgnore
	public static final String COL_NAME_CAT_ID = "vcat_id";
	/**
	 * 排序用的属性
	 */
	@DBIgnore
	public static final String COL_NAME_SORT = "sort_no";

	/**
	 * 视屏的ID
	 */
	@DBField(name = VideoCategoryVideosTable.COL_NAME_VIDEO_ID)
	public long vid;
	/**
	 * 视屏分之的ID
	 */
	@DBField(name = VideoCategoryVideosTable.COL_NAME_CAT_ID)
	public long cid;
	/**
	 * 排序使用的Column的数据早防止重复
	 */
	@DBField(name=VideoCategoryVideosTable.COL_NAME_SORT)
	int sort_no;

	public VideoCategoryVideosTable() {

	}

	/**
	 * 视屏和类别的构造函数
	 * 
	 * @param parcel
	 */
	public VideoCategoryVideosTable(Parcel parcel) {
		// vid is read before cid, the same order writeToParcel writes them; since both are longs,
		// swapping either side would silently exchange the two ids with no error.
		vid = parcel.readLong();
		cid = parcel.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(vid);
		dest.writeLong(cid);
	}

	/**
	 * Parcelable的Creator
	 */
	public static final Creator<VideoCategoryVideosTable> CREATOR = new Creator<VideoCategoryVideosTable>() {

		@Override
		public VideoCategoryVideosTable[] newArray(int size) {
			return new VideoCategoryVideosTable[size];
		}

		@Override
		public VideoCategoryVideosTable createFromParcel(Parcel source) {
			return new VideoCategoryVideosTable(source);
		}
	};
}
