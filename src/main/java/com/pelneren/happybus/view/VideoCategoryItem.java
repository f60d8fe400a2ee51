/*
 * One row of a video category grid, showing one or two categories, each with a title, a background
 * and an icon loaded by ImageLoader. setCategorys picks the layout from whether a second category
 * exists. On its own, the first icon is centred and a tip is shown; as a pair, both icons sit at
 * the bottom and the second cell becomes visible. A tap on either cell reports this row and that
 * category to the listener.
 */
package com.pelneren.happybus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.pelneren.base.BaseView;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.VideoCategory;

public class VideoCategoryItem extends BaseView {
	@ViewInject(id = R.id.video_item_category_first)
	View itemCategoryFirst;
	@ViewInject(id = R.id.video_item_category_first_title)
	TextView itemCategoryFirstTitle;
	@ViewInject(id = R.id.video_item_category_first_icon)
	ImageView itemCategoryFirstIcon;
	@ViewInject(id = R.id.video_item_category_second)
	View itemCategorySecond;
	@ViewInject(id = R.id.video_item_category_second_title)
	TextView itemCategorySecondTitle;
	@ViewInject(id = R.id.video_item_category_second_icon)
	ImageView itemCategorySecondIcon;
	@ViewInject(id = R.id.video_item_category_first_tip)
	TextView itemCategoryFirstTip;
	
	OnVideoCategoryListener videoCategoryListener;
	/**
	 * Images are cached in memory and on disk, fade in over 200 ms, and are decoded as RGB_565,
	 * which uses 2 bytes per pixel instead of the 4 of ARGB_8888.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
		    .displayer(new FadeInBitmapDisplayer(200))
			.bitmapConfig(Bitmap.Config.RGB_565).build();
	/**
	 * These are read during construction, so they stay fixed for the view's life. bottom is the
	 * icon margin, used only when two categories share the row.
	 */
	int bottom = getResources().getDimensionPixelSize(R.dimen.video_category_bottom);
	int itemSize = getResources().getDimensionPixelSize(R.dimen.video_category_item_size);
	public void setCategorys(final VideoCategory first, final VideoCategory second) {
		// A null first category leaves the row exactly as it was.
		if (first == null) {
			return;
		}
		// One params object is given to both icons, so they always get the same size, rules and
		// margin.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(itemSize, itemSize);
		if (second == null) {
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			lp.bottomMargin = 0;
		} else {
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.bottomMargin = bottom;
		}
		itemCategoryFirstIcon.setLayoutParams(lp);
		itemCategorySecondIcon.setLayoutParams(lp);
		if (first != null) {
			setCategoryFirstBg(first.cateColor);
			// The listener is read at tap time, so setting it after setCategorys still works. Each
			// call replaces the click handler.
			itemCategoryFirst.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (videoCategoryListener != null) {
						videoCategoryListener.onCategoryClick(VideoCategoryItem.this, first);
					}
				}
			});
			String firstName = first.name;
			if (TextUtils.isEmpty(firstName)) {
				firstName = "";
			}
			itemCategoryFirstTitle.setText(firstName);
			ImageLoader.getInstance().displayImage(first.imgUrl, itemCategoryFirstIcon, options);
		}
		// Example: a first category alone gives a VISIBLE tip and a GONE second cell; two
		// categories give a GONE tip and a VISIBLE second cell.
		itemCategoryFirstTip.setVisibility(second == null ? View.VISIBLE : View.GONE);
		itemCategorySecond.setVisibility(second == null ? View.GONE : View.VISIBLE);
		if (second != null) {
			setCategorySecondBg(second.cateColor);
			itemCategorySecond.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (videoCategoryListener != null) {
						videoCategoryListener.onCategoryClick(VideoCategoryItem.this, second);
					}
				}
			});
			String secondName = second.name;
			if (TextUtils.isEmpty(secondName)) {
				secondName = "";
			}
			itemCategorySecondTitle.setText(secondName);
			ImageLoader.getInstance().displayImage(second.imgUrl, itemCategorySecondIcon, options);
		}
	}
	void setCategoryFirstBg(int resId) {
		// The value is used as a drawable resource id; 0 keeps whatever background the cell
		// already had.
		if (itemCategoryFirst == null || resId == 0) {
			return;
		}
		itemCategoryFirst.setBackgroundResource(resId);
	}
	void setCategorySecondBg(int resId) {
		if (itemCategorySecond == null || resId == 0) {
			return;
		}
		itemCategorySecond.setBackgroundResource(resId);
	}
	public VideoCategoryItem(Context context) {
		this(context, null);
	}

	public VideoCategoryItem(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.video_category_item);
	}
	public void setVideoCategoryListener(OnVideoCategoryListener videoCategoryListener) {
		this.videoCategoryListener = videoCategoryListener;
	}
}
