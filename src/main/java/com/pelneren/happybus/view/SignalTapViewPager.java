/*
 * A ViewPager that reports a single tap to a listener when a finger lifts at exactly the point
 * where it went down.
 */
package com.pelneren.happybus.view;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SignalTapViewPager extends ViewPager {

	PointF downP = new PointF();
	PointF curP = new PointF();
	OnSingleTouchListener onSingleTouchListener;

	public SignalTapViewPager(Context context) {
		super(context);
	}

	public SignalTapViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = true;
		curP.x = ev.getX();
		curP.y = ev.getY();
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downP.x = ev.getX();
			downP.y = ev.getY();
		}
		// The coordinates must match exactly: down at (100, 200) and up at (100, 200) is a tap,
		// while up at (101, 200) goes to the pager. A tap returns true without passing the up
		// event to the ViewPager.
		if (ev.getAction() == MotionEvent.ACTION_UP && downP.x == curP.x && downP.y == curP.y) {
			onSingleTouch();
		} else {
			result = super.onTouchEvent(ev);
		}
		return result;
	}

	public void onSingleTouch() {
		// With no listener set, a tap is still consumed, but nothing is notified.
		if (onSingleTouchListener != null) {
			onSingleTouchListener.onSingleTouch();
		}
	}

	public interface OnSingleTouchListener {
		public void onSingleTouch();
	}

	public void setOnSingleTouchListener(OnSingleTouchListener onSingleTouchListener) {
		this.onSingleTouchListener = onSingleTouchListener;
	}
}
