/*
 * A HorizontalScrollView that claims horizontal drags from its parents. At either end of its
 * scroll range it drags its single child past the edge and, on release, springs the child back
 * with a 200 ms animation. onFinishInflate keeps the child as inner. onInterceptTouchEvent decides
 * who owns the gesture using the touch slop. onTouchEvent passes each event to commOnTouchEvent,
 * which scrolls, shifts inner's layout and stores its resting bounds in normal until animation
 * restores them.
 */
package com.pelneren.happybus.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;

public class MyHorizontalScrollView extends HorizontalScrollView {
	/**
	 * Marks "no previous x". A touch whose x is exactly -1 is read as this marker.
	 */
	private static final int DEFAULT_POSITION = -1;
	private View inner;
	private float x = DEFAULT_POSITION;
	/**
	 * inner's bounds before it was dragged past an edge. The rect is empty while inner is at rest.
	 */
	private Rect normal = new Rect();

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
 

	@Override
	protected void onFinishInflate() {
		if (getChildCount() > 0) {
			inner = getChildAt(0);
		}
	}

	private float mLastMotionX;
	private float mLastMotionY;
	private int mTouchSlop;
	
	{  
		// The instance initializer runs after the superclass constructor, so getContext is
		// available here.
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				final float x = ev.getX(0);
				final float y = ev.getY(0);
 
				// On down, parents are told not to intercept, so the gesture reaches this view
				// until its direction is known.
				MyHorizontalScrollView.this.getParent()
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
					// A mostly horizontal move keeps the parents out and takes the gesture.
					// Otherwise the parents are released and the base class decides.
					if(disx>disy){
						MyHorizontalScrollView.this.getParent()
						.requestDisallowInterceptTouchEvent(true);  
						return true;
					} 
					MyHorizontalScrollView.this.getParent()
							.requestDisallowInterceptTouchEvent(false);

					return super.onInterceptTouchEvent(ev);
				}

				break;
			default:
				MyHorizontalScrollView.this.getParent()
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

	/**
	 * Runs before super.onTouchEvent, so the base class still handles every event afterwards.
	 */
	public void commOnTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			MyHorizontalScrollView.this.getParent()
					.requestDisallowInterceptTouchEvent(true);
			x = ev.getX();
			
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			MyHorizontalScrollView.this.getParent()
					.requestDisallowInterceptTouchEvent(false);
			if (isNeedAnimation()) {
				animation();
			} 
			x = DEFAULT_POSITION; 
			break;
		case MotionEvent.ACTION_MOVE:  

			MyHorizontalScrollView.this.getParent()
					.requestDisallowInterceptTouchEvent(true);
			
			// On the first move without a recorded x, preX equals nowX and the step is 0. For
			// example, preX 300 and nowX 280 give deltaX 20, which scrolls the content 20 px to
			// the right.
			float preX = x; 
			
			float nowX = ev.getX();
			
			preX= isDefaultPosition(x)?nowX:preX;
			
			int deltaX = (int) (preX - nowX );
			scrollBy(deltaX, 0);
			x=nowX; 
			// At either end, inner is shifted by -deltaX. normal is captured once per overscroll,
			// while it is empty.
			if (isNeedMove()) { 
				if (normal.isEmpty()) {
					normal.set(inner.getLeft(), inner.getTop(),
							inner.getRight(), inner.getBottom());
				}
				inner.layout(inner.getLeft() - deltaX, inner.getTop(),
						inner.getRight() - deltaX, inner.getBottom());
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

	/**
	 * True at scroll 0 or at the maximum, which is the child's measured width minus this view's
	 * width. For example, 1500 minus 1080 gives 420.
	 */
	public boolean isNeedMove() {
		int offset = inner.getMeasuredWidth() - getWidth();

		int scrollX = getScrollX(); 
		if (scrollX == 0 || scrollX == offset) {
			return true;
		}
		return false;
	}

	/**
	 * Animates from the displaced position back to normal, lays inner out at normal, and empties
	 * normal so the next overscroll records fresh bounds.
	 */
	public void animation() {
		 
		TranslateAnimation ta = new TranslateAnimation(inner.getLeft(),
				normal.left, 0, 0);
		ta.setDuration(200); 
		inner.startAnimation(ta);
		inner.layout(normal.left, normal.top, normal.right, normal.bottom);
		normal.setEmpty();

	}

	public boolean isNeedAnimation() {
		return !normal.isEmpty();
	}

}
