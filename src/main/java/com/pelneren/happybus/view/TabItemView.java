/*
 * One tab cell with an icon, a title, an underline and an optional badge image, all selected
 * together. Clicks on the root view are forwarded to the listener given through
 * setOnClickListener, with the tab itself as the view. The badge is shown at most once per
 * instance, tracked by the isShowed flag.
 */
package com.pelneren.happybus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelneren.base.BaseView;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;

public class TabItemView extends BaseView implements View.OnClickListener {
	@ViewInject(id = R.id.tab_root)
	private View mRoot;
	@ViewInject(id = R.id.tab_title)
	private TextView mTitle;
	@ViewInject(id = R.id.tab_image)
	private ImageView mImage;
	@ViewInject(id = R.id.tab_line)
    private TextView mLine;
	@ViewInject(id = R.id.tab_image_tag)
	private ImageView mImageTag;
	View.OnClickListener onClickListener;
	private int index;
	private boolean isShowed;
	public void setTabImageDrawable(Drawable drawable) {
		if(drawable != null) {
			mImage.setImageDrawable(drawable);
		}
	}
	public void setImageBitmap(Bitmap bitmap) {
		if(bitmap != null && !bitmap.isRecycled()) {
			mImage.setImageBitmap(bitmap);
		}
	}
	public void setImageTagDrawable(Drawable imageTagDrawable) {
		// Example: the first call with a drawable shows the badge and sets isShowed. Any later
		// call, even one with a drawable, hides it, and a null drawable always hides it.
		if (imageTagDrawable == null || isShowed()) {
			mImageTag.setVisibility(View.GONE);
		} else {
			mImageTag.setVisibility(View.VISIBLE);
			mImageTag.setImageDrawable(imageTagDrawable);
			setShowed(true);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == mRoot && onClickListener != null) {
				onClickListener.onClick(this);
		}
	}

	public TabItemView(Context context, int index) {
		super(context, null, R.layout.tab_view);
		this.index = index;
	}

	public int getIndex(){
		return index;
	}

	public boolean isShowed() {
    	return isShowed;
    }
    
    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
		mRoot.setOnClickListener(this);
	}
	
	@Override
	public void setSelected(boolean selected) {
		mImage.setSelected(selected);
		mTitle.setSelected(selected);
		mRoot.setSelected(selected);
		mLine.setSelected(selected);
	}
	public void setShowed(boolean isShowed) {
    	this.isShowed = isShowed;
    }

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setTitle(int titleId) {
		mTitle.setText(titleId);
	}

	public void setTabImageResource(int imageResId) {
		mImage.setImageResource(imageResId);
	}
}
