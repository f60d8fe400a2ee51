/*
 * Callback for list clicks: one method for a category item with its VideoCategory, one for a video
 * item with its Video.
 */
package com.pelneren.happybus.view;

import com.pelneren.happybus.data.Video;
import com.pelneren.happybus.data.VideoCategory;

public interface OnVideoCategoryListener {
	void onCategoryClick(VideoCategoryItem item,VideoCategory category);
	
	void onCategoryVideoListener(VideoItem item,Video video);
	
}
