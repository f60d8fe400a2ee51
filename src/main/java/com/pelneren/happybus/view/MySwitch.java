/*
 * A two-state switch drawn from three bitmaps: an on or off background, plus a thumb that follows
 * the finger while dragging. It handles its own touches as an OnTouchListener. Down records the
 * start, move sets onSlip and nowX, and up or cancel settles nowChoose, then notifies the listener
 * if the state changed. onDraw derives the thumb's left edge from these fields. setChecked changes
 * the state without notifying.
 */
package com.pelneren.happybus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.pelneren.happybus.R;

public class MySwitch extends View implements View.OnTouchListener {
	private boolean nowChoose =true; 
	private boolean onSlip = false;
	/**
	 * nowX is the latest finger x, used to centre the thumb while dragging. downX is the start x,
	 * used for the slop check.
	 */
	private float nowX, downX; 
	private Bitmap onBg;
	private Bitmap offBg;
	private Bitmap slipBg;

	private OnChangedListener listener;

	public MySwitch(Context context) {
		super(context);
		init();
	}

	public MySwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
 
	/**
	 * onBg's width is the track. The thumb's travel is that width minus slipBg's width.
	 */
	private void init() {
		onBg = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg_switch_on);
		offBg = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg_switch_off);
		slipBg = BitmapFactory.decodeResource(getResources(),
				R.drawable.ico_switch);
		setOnTouchListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Matrix matrix = new Matrix();
		Paint paint = new Paint();
		if (!nowChoose) {
			canvas.drawBitmap(offBg, matrix, paint);
		} else {
			canvas.drawBitmap(onBg, matrix, paint);
		}

		// For example, with a 100 px track and a 40 px thumb: dragging at nowX 50 gives 30,
		// resting on gives 60, and off gives 0. Dragging beyond the track gives 100 - 20 = 80,
		// which the clamp below cuts to 60.
		float left_Slip;
		if (onSlip) {
			if (nowX >= onBg.getWidth()) {
				float off = onBg.getWidth() - slipBg.getWidth() / 2;
				left_Slip = off;
			} else {
				float off = nowX - slipBg.getWidth() / 2.0f;
				left_Slip = off;
			}
		} else {
			if (nowChoose) {
				float off = onBg.getWidth() - slipBg.getWidth();
				left_Slip = off;
			} else {
				left_Slip = 0;
			}
		}

		if (left_Slip < 0) {
			left_Slip = 0;
		} else if (left_Slip > onBg.getWidth() - slipBg.getWidth()) {
			left_Slip = onBg.getWidth() - slipBg.getWidth();
		}

		canvas.drawBitmap(slipBg, left_Slip, 0, paint);
	} 

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			nowX = event.getX();
			onSlip = true;
			break;
		case MotionEvent.ACTION_DOWN:
			// A touch that starts to the right of or below the background bitmap returns false and
			// is not consumed here.
			if (event.getX() > onBg.getWidth() || event.getY() > onBg.getHeight()) {
				return false;
			}
			downX = event.getX();
			nowX = downX;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// An UP after a drag past the touch slop settles on the side the thumb is released over;
			// any other UP toggles the state and a CANCEL keeps it. The listener fires on a change.
			boolean init = nowChoose;
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (onSlip && Math.abs(event.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
					// For example, with a 100 px track, a release at x 50 or more settles on and
					// anything less settles off.
					nowChoose = event.getX() >= onBg.getWidth() / 2.0f;
				} else if (!nowChoose) {
					nowChoose = true;
				} else {
					nowChoose = false;
				}
			}
			onSlip = false;
			if (listener != null) {
				if (init != nowChoose)
					listener.OnChanged(this, nowChoose);
			}
			break;
		}
		// Every event redraws, so the thumb follows each move.
		invalidate();
		return true;
	}

	/**
	 * Redraws only on a real change and never calls the listener.
	 */
	public void setChecked(boolean isChecked) {
		if (nowChoose != isChecked) {
			nowChoose = isChecked;
			invalidate();
		}
	}

	public boolean getCheckState() {
		return nowChoose;
	} 

	public void setOnChangedListener(OnChangedListener listener) {
		this.listener = listener;
	}

	public interface OnChangedListener {
		void OnChanged(View v, boolean checkState);
	}
}
