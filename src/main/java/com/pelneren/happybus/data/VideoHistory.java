package com.pelneren.happybus.data;

import com.pelneren.ormdb.annotation.DBField;
import com.pelneren.ormdb.annotation.DBIgnore;
import com.pelneren.ormdb.annotation.DBTable;

/**
 * 
 * 视频的播放的经历的工具类，视屏播放完成后的保存和documentation,这个是一个比较单一的数据的工具对象
 * 
 */
@DBTable(name = "video_history")
public class VideoHistory {

	/**
	 * 视频ID的列名
	 */
	@DBIgnore
	public static final String COL_VIDEO_ID = "video_id";
	/**
	 * 视频的ID索引的标识
	 */
	@DBIgnore
	public static final String COL_VIDEO_INDEX = "video_index";
	/**
	 * 视频的时间的播放的时间的属性
	 */
	@DBIgnore
	public static final String COL_VIDEO_CURRENT_TIME = "video_current_time";
	/**
	 * 视屏的总时长的属性
	 */
	@DBIgnore
	public static final String COL_VIDEO_DURATION_TIME = "video_duration_time";

	/**
	 * 视频Id
	 */
	@DBField(name = VideoHistory.COL_VIDEO_ID, id = true)
	public long id;
	/**
	 * 视频的索引
	 */
	@DBField(name = VideoHistory.COL_VIDEO_INDEX)
	public int mIndex;
	/**
	 * 视屏的播放的时间的位置
	 */
	@DBField(name = VideoHistory.COL_VIDEO_CURRENT_TIME)
	public long mCurrentTime;
	/**
	 * 视频的总时长
	 */
	@DBField(name = VideoHistory.COL_VIDEO_DURATION_TIME)
	public long mDurationTime;

}
