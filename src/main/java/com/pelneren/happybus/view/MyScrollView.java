/*
 * The vertical counterpart: a ScrollView that claims vertical drags from its parents and, at the
 * top or bottom of its range, drags its single child past the edge, springing it back over 200 ms
 * on release. onInterceptTouchEvent decides by comparing movement after the touch slop.
 * commOnTouchEvent, called from onTouchEvent, either scrolls or releases the gesture to the parent
 * on each move, and records the child's resting bounds in normal for animation to restore.
 */
package com.pelneren.happybus.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {
	private View inner;
	private Rect normal = new Rect();

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
 

	@Override
	protected void onFinishInflate() {
		if (getChildCount() > 0) {
			inner = getChildAt(0);
		}
	}

	private static final int DEFAULT_POSITION = -1;
	/**
	 * mY and mX use -1 as "no previous position". A coordinate of exactly -1 is read as this
	 * marker.
	 */
	private float mY = DEFAULT_POSITION;
	private float mX = -1;

 
	private float mLastMotionX;
	private float mLastMotionY;
	private int mTouchSlop;
	
	{  
		// Runs after the superclass constructor, so getContext is available.
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				final float x = ev.getX(0);
				final float y = ev.getY(0);
 
				MyScrollView.this.getParent()
						.requestDisallowInterceptTouchEvent(true);
				mLastMotionX = x;
				mLastMotionY = y;
				break;

			case MotionEvent.ACTION_MOVE:
				final float x1 = ev.getX(0);
				final float y1 = ev.getY(0);

				final int disx = (int) Math.abs(x1 - mLastMotionX);
				final int disy = (int) Math.abs(y1 - mLastMotionY);

				// moved beyond the touch slop
				final boolean xMoved = disx * disx + disy * disy > mTouchSlop
						* mTouchSlop;

				if (xMoved) { 
					// A mostly vertical move keeps the parents out and takes the gesture.
					// Otherwise the parents are released and the base class decides.
					if(disx<disy){
						MyScrollView.this.getParent()
								.requestDisallowInterceptTouchEvent(true);
						return true;
					}
					MyScrollView.this.getParent()
							.requestDisallowInterceptTouchEvent(false);

					return super.onInterceptTouchEvent(ev); 
				}

				break;
			default:
				MyScrollView.this.getParent()
				.requestDisallowInterceptTouchEvent(false);
				break;
			}
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (inner != null) {
			commOnTouchEvent(ev);
		}

		return super.onTouchEvent(ev);
	}

	public void commOnTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			MyScrollView.this.getParent()
					.requestDisallowInterceptTouchEvent(true);
			// mX is set only on down and reset on up, so offset_x below measures total horizontal
			// travel since the down.
			mY = ev.getY(); 
			mX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			
			MyScrollView.this.getParent()
					.requestDisallowInterceptTouchEvent(false);
			
			if (isNeedAnimation()) {
				animation();
			} 
			mY = DEFAULT_POSITION;
			mX = -1; 
			break;
		case MotionEvent.ACTION_MOVE:  
			 
			float preY = mY;
			float preX = mX;
			
			float nowY = ev.getY();
			float nowX = ev.getX();
			
			preY= isDefaultPosition(mY)?nowY:preY;
			preX= isDefaultPosition(mX)?nowX:preX;
			
			// mY advances only in the vertical branch. For example, pre (100, 500) and now (130,
			// 490) give offset 10 and offset_x -30. Since 30 > 10, the parent gets the gesture and
			// mY stays 500.
			int offset = (int) (preY - nowY);
			int offset_x = (int) (preX - nowX);
			  
			// mostly horizontal movement: let the parent handle it
			if(Math.abs(offset_x)>Math.abs(offset)){
				MyScrollView.this.getParent()
				.requestDisallowInterceptTouchEvent(false);
			}else{ 
				MyScrollView.this.getParent()
				.requestDisallowInterceptTouchEvent(true);
				scrollBy(0, offset);
				mY = nowY;  
			}
			// At the top or bottom, inner is shifted by offset, whichever branch ran above. normal
			// is captured once, while it is empty.
			if (isNeedMove()) { 
				if (normal.isEmpty()) {
					normal.set(inner.getLeft(), inner.getTop(),
							inner.getRight(), inner.getBottom());
				}
				inner.layout(inner.getLeft(), inner.getTop() - offset,
						inner.getRight(), inner.getBottom() - offset);
			}

 
			break;
		default:
			break;
		}
	}

	private boolean isDefaultPosition(float fp) {
		boolean flag = false;

		if (fp == DEFAULT_POSITION) {
			flag = true;
		}
		return flag;
	}

	public boolean isNeedMove() {
		// The maximum scroll is the child's measured height minus this view's height. Being at 0
		// or at that maximum counts as an edge.
		int offset = inner.getMeasuredHeight() - getHeight();

		int scrollY = getScrollY();
		if (scrollY == 0 || scrollY == offset) {
			return true;
		}
		return false;
	}

	/**
	 * Animates from the displaced top back to normal, lays inner out at normal, and empties normal
	 * for the next overscroll.
	 */
	public void animation() {
		 
		TranslateAnimation ta = new TranslateAnimation(0, 0, inner.getTop(),
				normal.top);
		ta.setDuration(200); 
		inner.startAnimation(ta);
		inner.layout(normal.left, normal.top, normal.right, normal.bottom);
		normal.setEmpty();

	}

	public boolean isNeedAnimation() {
		return !normal.isEmpty();
	}

}
