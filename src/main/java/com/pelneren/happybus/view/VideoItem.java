/*
 * Shows one video card: a cover image sized to a third of the screen width, a title, a
 * watch-progress or episode-update line, and optional delete or notice overlays. setVideo resets
 * the card before filling it, which matters when a card is reused for another video. The cover
 * loads through Universal Image Loader while a placeholder layout stays visible until a bitmap
 * arrives. Taps on the card go to the category listener with the bound video. Taps on the delete
 * button go to the delete listener with the position given at construction.
 */
package com.pelneren.happybus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.pelneren.base.BaseView;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.Video;
import com.pelneren.happybus.data.VideoHistory;

import java.util.List;

public class VideoItem extends BaseView {
	@ViewInject(id = R.id.video_item_cover)
	ImageView itemCover;

	@ViewInject(id = R.id.video_item_title)
	TextView itemTitle;

	@ViewInject(id = R.id.video_item_description)
	TextView itemDescription;
	
	@ViewInject(id = R.id.video_item_memory_time)
	TextView itemTime;

	@ViewInject(id = R.id.defaultImageHolder)
	RelativeLayout defaultImageHolder;

	@ViewInject(id = R.id.imageHolder)
	RelativeLayout imageHolder;

	@ViewInject(id = R.id.delete_button)
	Button deleteButton;
	
	@ViewInject(id = R.id.delete_cover)
	RelativeLayout deleteCover;
	
	@ViewInject(id=R.id.nodifi)
	TextView noDifi;
	
	/**
	 * A third of the screen width in pixels, set in the constructor; the cover height is derived
	 * from it.
	 */
	int itemWidth = 0;
	/**
	 * Set only through the four-argument constructor; otherwise 0 is reported on delete.
	 */
	int position = 0;
	boolean showNoDifi = false;

	OnVideoCategoryListener videoCategoryListener;
	OnVideoItemDeleteListener deleteListener;


	public VideoItem(Context context) {
		this(context, null);
	}

	public interface OnVideoItemDeleteListener {
		public void onVideoItemDelete(int position);
	}

	/**
	 * Chains to the one-argument constructor, so the layout is inflated and the delete click
	 * handler wired first. The handler reads position and deleteListener at click time, so setting
	 * them afterwards still takes effect.
	 */
	public VideoItem(Context context, int type, int pos,OnVideoItemDeleteListener l) {
		this(context);
		this.position = pos;
		this.deleteListener = l;
	}

	public VideoItem(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.video_item);
		itemWidth = getResources().getDisplayMetrics().widthPixels / 3;

		deleteButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no delete listener the button press is ignored.
				if (v == deleteButton && deleteListener != null) {
					deleteListener.onVideoItemDelete(position);
				}
			}
		});
	}

	public void setVideoTitle(String title) {
		// A null or empty title leaves the previous text in place, so a reused card can keep an
		// old title.
		if (!TextUtils.isEmpty(title)) {
			itemTitle.setText(title);
		}
	}

	public void setVideoDescription(String text) {
		if (!TextUtils.isEmpty(text)) {
		}
	}



	public void setVideo(final Video video, boolean isMy) {
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageHolder
				.getLayoutParams();
		params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		// Cover height is 17/18 of a third of the screen width; e.g. width 1080 gives 360*17/18 =
		// 340px.
		params.height = itemWidth * 17 / 18;
		imageHolder.setLayoutParams(params);
		// Each call replaces the click handler with one bound to this video. The category listener
		// is read at click time, so it may be set after setVideo.
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (videoCategoryListener != null) {
					videoCategoryListener.onCategoryVideoListener(
							VideoItem.this, video);
				}
			}
		});
		// Shows the placeholder again and clears the old bitmap before loading, so a reused card
		// does not show the previous cover while the new one loads.
		defaultImageHolder.setVisibility(View.VISIBLE);
		itemCover.setImageBitmap(null);
		itemCover.setScaleType(ImageView.ScaleType.FIT_XY);
		ImageLoader.getInstance().displayImage(video.thumbnail, itemCover,
				options, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// The placeholder hides only on a successful load; after a failed or
						// cancelled load it stays visible.
						if (loadedImage != null) {
							defaultImageHolder.setVisibility(View.GONE);
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
		setVideoTitle(video.name);
		setVideoDescription(video.des);
		// In the "my" mode the delete cover is shown, and the notice stays hidden whatever the
		// video's flag says.
		if (isMy) {
			deleteCover.setVisibility(View.VISIBLE);
			noDifi.setVisibility(View.GONE);
		}else {
			deleteCover.setVisibility(View.GONE);
			if (video.showNoDifi) {
				noDifi.setVisibility(View.VISIBLE);
			}else {
				noDifi.setVisibility(View.GONE);
			}
			
		}
		
		
		VideoHistory mHistory = video.history;
		if (mHistory!=null) {
	        // Compares whole seconds, so a position within the last partial second counts as
	        // finished; e.g. 59500 of 59900 ms gives 59 >= 59.
	        if ((mHistory.mCurrentTime/1000)>=(mHistory.mDurationTime/1000)) {
	            // 已经看完
	        	itemTime.setText("已看完");
	        } else {
	        	// Integer percent, truncated; e.g. 30000 of 120000 ms gives 25.
	        	long percent = mHistory.mCurrentTime*100 / mHistory.mDurationTime;
	        	itemTime.setText("已播放"+percent+"%");
	        }
	        itemTime.setVisibility(View.VISIBLE);
	    }else{
	    	List<?> mCollocations = video.collocations;
	    	// Without history, a multi-part video shows the update tip with the number of parts
	    	// present while that count differs from several, and the finished tip once they match.
	    	// E.g. several 10 with 6 parts formats the tip with 6.
	    	if (mCollocations!=null && video.several>1) {
		    	int nSections=mCollocations.size();
		    	if(video.several!=nSections){
		    		String updateStr=getResources().getString(R.string.video_update_tip);
		    		itemTime.setText(String.format(updateStr, nSections));
		    	}else{
		    		itemTime.setText(getResources().getString(R.string.video_update_finished));
		    	}
	    		itemTime.setVisibility(View.VISIBLE);
	    	}else{
	    		itemTime.setVisibility(View.GONE);
	    	}
	    }
	}
	
	/**
	 * Independent of setVideo; the next setVideo call sets the notice again from its own rules.
	 */
	public void setNoDifiShow(boolean show){
	    if (show) {
	        noDifi.setVisibility(View.VISIBLE);
	    }else {
	        noDifi.setVisibility(View.GONE);
        }
	}
	
	public void setVideo(Video video){
		setVideo(video, false);
	}

	public void setVideoCategoryListener(OnVideoCategoryListener listener) {
		this.videoCategoryListener = listener;
	}

	/**
	 * Cached in memory and on disk, faded in over 200 ms, and decoded as RGB_565 at 2 bytes per
	 * pixel instead of 4 for ARGB_8888.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory().cacheOnDisc()
			.displayer(new FadeInBitmapDisplayer(200))
			.bitmapConfig(Bitmap.Config.RGB_565).build();
}
