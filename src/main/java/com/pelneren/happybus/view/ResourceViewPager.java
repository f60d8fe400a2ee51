/*
 * A ViewPager that claims horizontal drags from its parent and whose paging can be switched off.
 * Down and move events ask the parent not to intercept, and a move is taken over once horizontal
 * travel passes the touch slop and is not smaller than vertical travel. Other actions hand control
 * back to the parent. An IllegalArgumentException from the pager's touch handling is swallowed and
 * reported as not handled.
 */
package com.pelneren.happybus.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class ResourceViewPager extends ViewPager {

	private boolean isScrollable = true;
	private float mLastMotionX, mLastMotionY;
	/**
	 * Set during construction, after the ViewPager constructor, from the device's scaled touch
	 * slop.
	 */
	private int mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean result = false;
		try {
			final float x = event.getX(0);
			final float y = event.getY(0);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				getParent().requestDisallowInterceptTouchEvent(true);
				mLastMotionX = x;
				mLastMotionY = y;
				result = super.onInterceptTouchEvent(event);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				getParent().requestDisallowInterceptTouchEvent(true);
				// Distances are measured from the down position, not from the previous move. With
				// a slop of 16, a move of 20 px across and 5 px down is intercepted.
				int xDiff = (int) Math.abs(x - mLastMotionX);
				int yDiff = (int) Math.abs(y - mLastMotionY);
				// Ties are intercepted once horizontal travel exceeds the touch slop.
				if (xDiff > mTouchSlop && xDiff >= yDiff) {
					result = true;
				}
				break;
			}
			default: {
				getParent().requestDisallowInterceptTouchEvent(false);
				result = super.onInterceptTouchEvent(event);
				break;
			}
			}
		} catch (IllegalArgumentException e) {
			result = false;
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent arg0) {
		boolean result = false;
		// With scrolling off, every touch returns false, so no drag pages the view.
		if (isScrollable) {
			try {
				result = super.onTouchEvent(arg0);
			} catch (IllegalArgumentException e) {
				result = false;
			}
		}
		return result;
	}

	public ResourceViewPager(Context context) {
		this(context, null);
	}

	public ResourceViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isScrollable() {
		return isScrollable;
	}

	public void setScrollable(boolean scrollable) {
		isScrollable = scrollable;
	}

}
