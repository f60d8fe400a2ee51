package com.pelneren.happybus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.pelneren.base.BaseView;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;

/**
 * Tip shown over TaskActivity when a task step is rewarded: hidden until show(), then it plays
 * R.anim.task_finish_tip_anim once and hides again.
 */
public class TaskFinishTipView extends BaseView {

	@ViewInject(id = R.id.day_num)
	TextView mDayNum;

	public TaskFinishTipView(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.task_finish_tip_view);
		setVisibility(View.GONE);
	}

	/**
	 * quantity is the reward of the finished step.
	 */
	public void show(int quantity) {
		mDayNum.setText(String.valueOf(quantity));
		setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(getContext(),
				R.anim.task_finish_tip_anim);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.GONE);
			}
		});
		startAnimation(anim);
	}
}
