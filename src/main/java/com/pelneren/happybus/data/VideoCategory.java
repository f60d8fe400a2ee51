/*
 * Models a video category whose id, name, sort number and image URL are stored in the category
 * table, along with an in-memory list of its videos and a display color. It travels as a
 * Parcelable carrying id, name, image URL and the video list, with each Video rebuilt through its
 * own CREATOR.
 */
package com.pelneren.happybus.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelneren.ormdb.annotation.DBField;
import com.pelneren.ormdb.annotation.DBIgnore;
import com.pelneren.ormdb.annotation.DBTable;

import java.util.ArrayList;

/**
 * 视频的分类所有的视频的分类的元数据, 一个分类包含多个视频ID的映射， 和视频列表的数据
 */
@DBTable(name = "video_cat_table")
public class VideoCategory implements Parcelable {

	/**
	 * 视频的分类的ID
	 */
	public static final String COL_NAME_ID = "vcat_id";
	/**
	 * 视频的分类时候的sort的no用于排序时候的显现
	 */
	public static final String COL_NAME_SORT = "sort_no";
	/**
	 * 视频的分类的图片
	 */
	public static final String COL_NAME_IMAGE = "vcat_img";
	/**
	 * 所有视屏的分类的值
	 */
	public static final String COL_NAME_NAME = "vcat_name";

	/**
	 * 在图表的显示的时候用来做分类的颜色的值
	 */
	@DBIgnore
	public int cateColor;

	/**
	 * 视频的分类ID的标识的参数
	 */
	@DBField(name = VideoCategory.COL_NAME_ID, id = true)
	public long id;
	/**
	 * 视频的名字的分类
	 */
	@DBField(name = VideoCategory.COL_NAME_NAME)
	public String name;
	/**
	 * 排序用使用的数
	 */
	@DBField(name = VideoCategory.COL_NAME_SORT)
	int sort_no;

	/**
	 * 视频的分类的图片地址
	 */
	@DBField(name = VideoCategory.COL_NAME_IMAGE)
	public String imgUrl;

	/**
	 * 针对所有的视频的list的列表的创建List
	 */
	@DBIgnore
	public ArrayList<Video> videoList;

	public VideoCategory() {
		// The empty list lets callers add videos right away without a null check on a freshly
		// created category.
		videoList = new ArrayList<Video>();
	}

	/**
	 * 视频的分类的对象
	 * 
	 * @param parcel
	 */
	public VideoCategory(Parcel parcel) {
		// Reads follow writeToParcel's order. sort_no and cateColor are not in the parcel and stay
		// 0 here, and this path creates no empty list, so videoList is null if null was written.
		id = parcel.readLong();
		name = parcel.readString();
		imgUrl = parcel.readString();
		videoList = parcel.readArrayList(getClass().getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(imgUrl);
		dest.writeList(videoList);
	}

	public static final Creator<VideoCategory> CREATOR = new Creator<VideoCategory>() {

		@Override
		public VideoCategory[] newArray(int size) {
			return new VideoCategory[size];
		}

		@Override
		public VideoCategory createFromParcel(Parcel source) {
			return new VideoCategory(source);
		}
	};
}
