/*
 * Lays out a grid of video cells in two rows and fills them from one or two categories. The
 * constructor sizes both rows from the screen width and collects the children of both rows, first
 * row then second, into one ordered list. setCategorys then walks that list: each
 * VideoCategoryItem gets the categories, and each VideoItem gets a video or is hidden. The
 * listener must be set before setCategorys, because it is handed to the children only during that
 * call.
 */
package com.pelneren.happybus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelneren.base.BaseView;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.Video;
import com.pelneren.happybus.data.VideoCategory;
import com.pelneren.trace.Logger;

import java.util.ArrayList;

/*
 *3列两行
 */
public class VideoCategoryView extends BaseView {
	/**
	 * Children of the first row followed by those of the second, in layout order; the index here
	 * decides which video a cell gets in setCategorys.
	 */
	ArrayList<View> views = new ArrayList<View>();
	@ViewInject(id = R.id.video_category_view)
	View mRootView;

	@ViewInject(id = R.id.video_category_first)
	LinearLayout firstView;

	@ViewInject(id = R.id.video_category_second)
	LinearLayout secondView;

	OnVideoCategoryListener videoCategoryListener;

	public VideoCategoryView(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.video_category_view);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int dp50 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				50, metrics);
		// Row height is the cover height VideoItem uses (a third of the screen width times 17/18)
		// plus 50dp; e.g. width 1080 and density 3 give 360*17/18 = 340, plus 150, so 490px.
		int height = (metrics.widthPixels / 3) * 17 / 18 + dp50;
		ViewGroup.LayoutParams params = firstView.getLayoutParams();
		params.height = height;
		firstView.setLayoutParams(params);
		
		params = secondView.getLayoutParams();
		params.height = height;
		secondView.setLayoutParams(params);

		int count = firstView.getChildCount();
		for (int i = 0; i < count; i++) {
			views.add(firstView.getChildAt(i));
		}

		count = secondView.getChildCount();
		for (int i = 0; i < count; i++) {
			views.add(secondView.getChildAt(i));
		}
	}

	public VideoCategoryView(Context context) {
		this(context, null);
	}

	/**
	 * 设置过滤后的类别列表
	 * 
	 * @param category
	 */
	public void setCategory(VideoCategory category) {
		setCategorys(category, null);
	}
	
	public void setCategorys(VideoCategory second,VideoCategory third){
		// With no second category nothing is changed, so the cells keep whatever they showed
		// before.
		if (second == null)
			return;
		ArrayList<Video> videoList = new ArrayList<Video>();
		int size = 0;
        if (second!=null) {
        	// At most five videos in total: five from the second category alone, or two from it
        	// plus up to three from the third. E.g. 8 and none gives 5; 8 and 4 gives 2 + 3.
        	int maxsize = 5;
            if (third!=null) {
                maxsize = 2;
            }
            ArrayList<Video> videos= second.videoList;
            if (videos!=null && !videos.isEmpty()){
            	size = videos.size();
            	Logger.logI("VideoCategory", "setCategory", "The first Category video's size is:{}", size);
            	videoList.addAll(videos.subList(0, size < maxsize ? size: maxsize));
            }
        }

        if (third!=null) {
        	ArrayList<Video> videos= third.videoList;
            if (videos!=null && !videos.isEmpty()){
            	size = videos.size();
            	Logger.logI("VideoCategory", "setCategory", "The second Category video's size is:{}", size);
            	videoList.addAll(videos.subList(0, size < 3 ? size: 3));
            }
        }

        int total = views.size(); 
        int videoSize = videoList.size();
        Logger.logI("VideoCategory", "setCategory", "Video's size is:{}", videoSize);
        // The second row is shown only when there are more than two videos; otherwise it takes no
        // space.
        secondView.setVisibility(videoSize > 2 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < total; i++) {
        	View view = views.get(i);
        	if (view instanceof VideoCategoryItem) {
				VideoCategoryItem item = (VideoCategoryItem) view;
				item.setVideoCategoryListener(videoCategoryListener);
				// Category cells get both categories, not the trimmed video list.
				item.setCategorys(second,third);
			}else if (view instanceof VideoItem) {
				VideoItem item = (VideoItem)view;
				// Videos are placed with an offset of one, so child i shows video i-1. Cells past
				// the end of the list turn INVISIBLE rather than GONE, so they keep their slot in
				// the row.
				if ((i - 1) < videoSize) {
					item.setVisibility(View.VISIBLE);
					final Video video = videoList.get(i - 1);
					item.setVideoCategoryListener(videoCategoryListener);
					item.setVideo(video);
				}else {
					item.setVisibility(View.INVISIBLE);
				}
			}
        }
	}

	public void setVideoCategoryListener(OnVideoCategoryListener listener) {
		this.videoCategoryListener = listener;
	}
}
