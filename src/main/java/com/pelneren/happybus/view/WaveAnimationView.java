/*
 * Draws a pulsing halo from two stacked copies of one image that take turns growing to 1.7x and
 * fading out over 3 seconds. startWaveAnimation shows the view, starts the first halo and posts a
 * delayed message. The handler then keeps alternating between the halos, each message posting the
 * next one, until stopWaveAnimation removes the pending message and clears both animations. Each
 * halo hides itself when its animation ends, and the handler makes it visible again before the
 * next run.
 */
package com.pelneren.happybus.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelneren.happybus.R;

public class WaveAnimationView extends RelativeLayout {
	ImageView img1;
	ImageView img2;
	boolean isAnimaRunning = false;
	/**
	 * Delay in ms between halo launches; with 1000 each image is restarted every 2000 ms, before
	 * its 3000 ms run ends.
	 */
	int mDuration = 1000;

	public void startWaveAnimation() {
		// Guards against starting a second message chain, which would double the launch rate.
		if (!isAnimaRunning) {
			isAnimaRunning = true;
			img1.startAnimation(newAnimation(img1));
			Message msg = Message.obtain();
			// arg1 names the next halo to launch: 2 starts img2, 1 starts img1.
			msg.arg1 = 2;
			msg.what = 1;
			mHandler.sendMessageDelayed(msg, mDuration);
			this.setVisibility(View.VISIBLE);
		}
	}

	public WaveAnimationView(Context context) {
		super(context);
		// Lets the halos draw outside this layout's bounds when scaled up to 1.7x.
		setClipChildren(false);
		addWaveView();
	}

	public WaveAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClipChildren(false);
		addWaveView();
	}

	public WaveAnimationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClipChildren(false);
		addWaveView();
	}

	public static int dip2px(Context context, int dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel; e.g. 3dp at density 1.5 gives
		// 4.5 + 0.5, so 5.
		return (int) (dpValue * scale + 0.5f);
	}

	void addWaveView() {
		RelativeLayout.LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		img1 = new ImageView(getContext());
		img1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		img1.setImageResource(R.drawable.halo);
		img2 = new ImageView(getContext());
		img2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		img2.setImageResource(R.drawable.halo);
		// The second halo stays hidden until the first handler message launches it.
		img2.setVisibility(View.INVISIBLE);
		addView(img1, params);
		addView(img2, params);
		// The whole view stays hidden until startWaveAnimation.
		this.setVisibility(View.INVISIBLE);
	}

	Animation newAnimation(View v) {
		// true makes the set's DecelerateInterpolator apply to both the fade and the scale.
		AnimationSet set = new AnimationSet(true);
		Animation alpha = new AlphaAnimation(1f, 0f);
		// Scales about the image's own center, so the halo grows evenly in every direction.
		Animation scale = new ScaleAnimation(1f, 1.7f, 1f, 1.7f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		set.addAnimation(alpha);
		set.addAnimation(scale);
		set.setDuration(3000);
		set.setAnimationListener(new MyAnimationListener(v));
		set.setInterpolator(new DecelerateInterpolator());
		return set;
	}

	public void stopWaveAnimation() {
		isAnimaRunning = false;
		// Removing the pending message ends the chain; without it the handler would launch halos
		// again after stop.
		mHandler.removeMessages(1);
		img1.clearAnimation();
		img2.clearAnimation();
		this.setVisibility(View.INVISIBLE);
	}

	class MyAnimationListener implements Animation.AnimationListener {

		View mContiner;

		public MyAnimationListener(View v) {
			mContiner = v;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Once the animation ends the image snaps back to full opacity at normal size, so
			// hiding it stops a static halo from showing between runs.
			mContiner.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Handles only what == 1. Each message launches one halo and posts the next message for the
	 * other one.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (msg.arg1 == 1) {
					// Made visible again, since the end of its last run hid it.
					img1.setVisibility(View.VISIBLE);
					img1.startAnimation(newAnimation(img1));
					Message newmsg = Message.obtain();
					newmsg.arg1 = 2;
					newmsg.what = 1;
					mHandler.sendMessageDelayed(newmsg, mDuration);
				} else {
					img2.setVisibility(View.VISIBLE);
					img2.startAnimation(newAnimation(img2));
					Message newmsg = Message.obtain();
					newmsg.arg1 = 1;
					newmsg.what = 1;
					mHandler.sendMessageDelayed(newmsg, mDuration);
				}
			}
		}
	};
}
