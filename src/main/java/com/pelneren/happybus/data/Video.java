/*
 * Describes one video with name, thumbnail, description, duration, size and play data stored in
 * the video table, plus category id, favorite flag, play history and collocations kept only in
 * memory. It travels as a Parcelable, compares by videoID alone so lists can find or remove it by
 * id, and can be copied with clone.
 */
package com.pelneren.happybus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelneren.ormdb.annotation.DBField;
import com.pelneren.ormdb.annotation.DBIgnore;
import com.pelneren.ormdb.annotation.DBTable;

import java.util.ArrayList;

@DBTable(name = Video.TABLE_NAME_NAME)
public class Video implements Parcelable ,Cloneable{
	/**
	 * 针对java的列名和表名
	 */
	@DBIgnore
	public static final String TABLE_NAME_NAME = "table_video";
	/**
	 * 针对java的列名和表名
	 */
	@DBIgnore
	public static final String COL_NAME_ID = "video_id";
	/**
	 * 针对java的列名和表名
	 */
	@DBIgnore
	public static final String COL_NAME_NAME = "video_name";
	/**
	 * 针对java的列名和表名
	 */
	@DBIgnore
	public static final String COL_NAME_THUMBNAIL = "video_thumbnail";
	/**
	 * 针对java的列名和表名
	 */
	@DBIgnore
	public static final String COL_NAME_SEVERAL = "several";
	/**
	 * 针对java的列名和表名
	 */
	@DBIgnore
	public static final String COL_NAME_LOOK_TS = "look_ts";
	/**
	 * 针对java的列名和表名
	 */
	@DBIgnore
	public static final String COL_NAME_DES = "video_des";
	/**
	 * 针对java的列名和表名
	 */
	@DBIgnore
	public static final String COL_NAME_DURATION = "video_duration";
	/**
	 * 针对java的列名和表名
	 */
	@DBIgnore
	public static final String COL_NAME_SIZE = "video_size";
	/**
	 * 视频所属的分类ID
	 */
	@DBIgnore
	public long cateId;
	/**
	 * 是否已收藏
	 */
	@DBIgnore
	public boolean isFavorite = false;

	/**
	 * 视频名字
	 */
	@DBField(name = Video.COL_NAME_NAME)
	public String name;
	/**
	 * 视频的缩略图
	 */
	@DBField(name = Video.COL_NAME_THUMBNAIL)
	public String thumbnail;
	/**
	 * 视频的ID
	 */
	@DBField(name = Video.COL_NAME_ID, id = true)
	public long videoID;
	/**
	 * 无敌的几连踩
	 */
	@DBField(name = Video.COL_NAME_SEVERAL)
	public long several;
	/**
	 * 播放的时间戳
	 */
	@DBField(name = Video.COL_NAME_LOOK_TS)
	public long lookTs;
	/**
	 * 视频的播放经历
	 */
	@DBIgnore
	public VideoHistory history;
	/**
	 * 视频的属性的描述
	 */
	@DBField(name = Video.COL_NAME_DES)
	public String des;
	/**
	 * 视频的播放的时长
	 */
	@DBField(name = Video.COL_NAME_DURATION)
	public long duration;

	/**
	 * 视频的大小
	 */
	@DBField(name = Video.COL_NAME_SIZE)
	public long size;
	/**
	 * 视频的集合的用于识别，方面播放
	 */
	@DBIgnore
	public ArrayList<VideoCollocation> collocations;

	public Video() {
	}

	/**
	 * 视频的构造的函数
	 * 
	 * @param parcel
	 */
	public Video(Parcel parcel) {
		// Fields are read in exactly the order writeToParcel writes them; only these nine values
		// cross the parcel, so lookTs, history, isFavorite and showNoDifi are left at their
		// defaults on the receiving side.
		name = parcel.readString();
		thumbnail = parcel.readString();
		videoID = parcel.readLong();
		des = parcel.readString();
		duration = parcel.readLong();
		size = parcel.readLong();
		// readArrayList rebuilds each VideoCollocation through its CREATOR, located with this
		// class loader; a null list written on the other side comes back as null.
		collocations = parcel.readArrayList(getClass().getClassLoader());
		cateId = parcel.readLong();
		several = parcel.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Video> CREATOR = new Creator<Video>() {
		@Override
		public Video[] newArray(int size) {
			return new Video[size];
		}

		@Override
		public Video createFromParcel(Parcel source) {
			return new Video(source);
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(thumbnail);
		dest.writeLong(videoID);
		dest.writeString(des);
		dest.writeLong(duration);
		dest.writeLong(size);
		dest.writeList(collocations);
		dest.writeLong(cateId);
		dest.writeLong(several);
	}

	/**
	 * 针对ArrayList的函数的复写处理
	 */
	@Override
	public boolean equals(Object o) {
		// Two videos are equal when their ids match, whatever their other fields hold, so a stale
		// copy still matches the current one.
		return o instanceof Video && this.videoID == ((Video) o).videoID;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int the same way Long.hashCode does, keeping it consistent
		// with equals; for videoID = 4294967301 (high word 1, low word 5) the result is 1 ^ 5 = 4.
		return (int) (videoID ^ (videoID >>> 32));
	}

	@Override
	public Video clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy, so the clone shares the same collocations list and
		// history object with this instance.
		return (Video) super.clone();
	}
	
	/**
	 * 针对Adapter的显示的处理
	 */
	@DBIgnore
	public boolean showNoDifi = false;

}
