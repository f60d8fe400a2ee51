/*
 * Feeds an expandable list in which each group row is one task, with three step-progress icons and
 * an awards summary, and each group has a single child that stacks one sub-row per step.
 * getGroupView reuses rows through a GroupHolder kept in the view tag and fills them in
 * setGropView. getChildView reuses a ChildView, which rebinds or rebuilds its ChildHolder rows.
 * Each step is classed by state (1 is done), locState (4 offers submit) and residualDelay (0 is
 * ready, above 0 is waiting, -1 is not open). One shared TimerUpdater counts down a single waiting
 * step at a time by changing its residualDelay inside mList, and button clicks go out through
 * OnTaskAdapterListener.
 */
package com.pelneren.happybus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.pelneren.base.BaseHolder;
import com.pelneren.base.BaseView;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.AppSTask;
import com.pelneren.happybus.util.UtilHelper;
import com.pelneren.trace.Logger;

import java.util.List;

public class MyTaskAdapter extends BaseExpandableListAdapter {
	Context mCtx;

	LayoutInflater mInflater;
	List<AppSTask> mList;

	OnTaskAdapterListener mOnTaskAdapterListener;

	TimerUpdater mTimerUpdater = null;

	DisplayImageOptions mIconOptions;

	/**
	 * Stops any pending countdown tick; does nothing until a waiting step has created the timer.
	 */
	public void closeTimerUpdater() {
		if (mTimerUpdater != null)
			mTimerUpdater.close();
	}

	public MyTaskAdapter(List<AppSTask> list, Context ctx) {
		// Icons use the default app drawable as the stub and for empty or failed URIs, are cached
		// in memory and on disc, and are decoded as RGB_565.
		mIconOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ico_app_default)
				.showImageForEmptyUri(R.drawable.ico_app_default)
				.showImageOnFail(R.drawable.ico_app_default).cacheInMemory()
				.cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// The list is kept by reference, so the countdown's changes to residualDelay land in the
		// caller's task objects.
		mList = list;
		mCtx = ctx;
		mInflater = LayoutInflater.from(mCtx);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Because getChildrenCount returns 1, the list only asks for childPosition 0, so this
		// yields the task's first step.
		return mList.get(groupPosition).taskSteps.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildView childView;
		// A recycled view is cast to ChildView because the list only passes back child views that
		// this method created.
		if (convertView == null) {
			childView = new ChildView(mCtx);
			convertView = childView;
		} else {
			childView = (ChildView) convertView;
		}
		childView.setChildView(groupPosition);
		return convertView;
	}

	// All steps of a task are shown inside a single child view
	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder holder = null;
		if (convertView == null) {
			// The holder is stored as the tag, so a recycled row reuses its bound views instead of
			// inflating again.
			convertView = mInflater.inflate(R.layout.item_my_task, null, false);
			holder = new GroupHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}
		

		setGropView(groupPosition, holder);
		 // The background and fold arrow are set on every bind because a recycled row may still
		 // show the other expansion state.
		 if (isExpanded) {
			 convertView.setBackgroundResource(R.drawable.selector_my_task_expand_item);
			 holder.flod.setImageResource(R.drawable.ico_personal_task_unflod);
			 } else {
				 convertView.setBackgroundResource(R.drawable.selector_my_task_item);
				 holder.flod.setImageResource(R.drawable.ico_personal_task_flod);
				 }

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, which shift when setList swaps the data, so they are not
		// reported as stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * Reads exactly the first three steps, so every task needs at least three taskSteps or get(2)
	 * throws.
	 */
	private void setGropView(int groupPosition, GroupHolder holder) {
		AppSTask task = mList.get(groupPosition);
		// quantity sums the done steps and taskquantity sums all three, so the text can show
		// earned and remaining amounts.
		int quantity = 0;
		int taskquantity = 0;
		holder.des.setText(mCtx.getString(R.string.task_require) + task.title);

		ImageLoader.getInstance().displayImage(task.app.getIconUrl(),
				holder.icon, mIconOptions);

		AppSTask.AppSTaskStep taskStep = (AppSTask.AppSTaskStep) task.taskSteps.get(0);
		taskquantity += taskStep.quantity;
		// A done step gets the done icon; otherwise a zero delay gives the ready icon, and any
		// other delay, including -1, gives the undone icon.
		if (taskStep.state == 1) {
			holder.pro1.setImageResource(R.drawable.ico_personal_task_progress_done);

			quantity += taskStep.quantity;

		} else {
			if (taskStep.residualDelay == 0) {
				holder.pro1
						.setImageResource(R.drawable.ico_personal_task_progress_ready);
			} else {
				holder.pro1
						.setImageResource(R.drawable.ico_personal_task_progress_undone);
			}
		}
		taskStep = (AppSTask.AppSTaskStep) task.taskSteps.get(1);
		taskquantity += taskStep.quantity;
		if (taskStep.state == 1) {
			holder.pro2.setImageResource(R.drawable.ico_personal_task_progress_done);

			quantity += taskStep.quantity;
		} else {
			if (taskStep.residualDelay == 0) {
				holder.pro2
						.setImageResource(R.drawable.ico_personal_task_progress_ready);
			} else {
				holder.pro2
						.setImageResource(R.drawable.ico_personal_task_progress_undone);
			}
		}
		taskStep = (AppSTask.AppSTaskStep) task.taskSteps.get(2);
		taskquantity += taskStep.quantity;
		if (taskStep.state == 1) {
			holder.pro3.setImageResource(R.drawable.ico_personal_task_progress_done);
			quantity += taskStep.quantity;
		} else {
			if (taskStep.residualDelay == 0) {
				holder.pro3
						.setImageResource(R.drawable.ico_personal_task_progress_ready);
			} else {
				holder.pro3
						.setImageResource(R.drawable.ico_personal_task_progress_undone);
			}
		}

		// If the quantities are 10, 20 and 30 and only the first step is done, 10 goes into the
		// first string and 50 into the second, and the two are joined.
		String stradded = mCtx.getString(R.string.task_awards_des_1);
		String str2add = mCtx.getString(R.string.task_awards_des_2);
		String stradd = String.format(stradded, quantity);
		String str2 = String.format(str2add, taskquantity - quantity);
		holder.awards.setText(stradd + str2);

	}

	public void setList(List<AppSTask> list) {
		// Replaces the backing list and redraws every visible row.
		mList = list;
		notifyDataSetChanged();
	}

	public void setOnTaskAdapterListener(OnTaskAdapterListener listener) {
		mOnTaskAdapterListener = listener;
	}

	/**
	 * One step row, inflated from item_my_task_sub by BaseView with its fields bound through
	 * ViewInject.
	 */
	class ChildHolder extends BaseView {

		@ViewInject(id = R.id.item_my_task_sub_index)
		TextView index;

		@ViewInject(id = R.id.item_my_task_sub_line)
		TextView line;

		@ViewInject(id = R.id.item_my_task_sub_awards)
		TextView awards;

		@ViewInject(id = R.id.item_my_task_sub_right_btn)
		Button rightBtn;

		@ViewInject(id = R.id.item_my_task_sub_submit_view)
		View submitView;

		public ChildHolder(Context context) {
			this(context, null);
		}

		public ChildHolder(Context context, AttributeSet attrs) {
			super(context, attrs, R.layout.item_my_task_sub);
		}

	}

	/**
	 * Vertical container that holds one ChildHolder per step of the group's task.
	 */
	class ChildView extends LinearLayout {
		public ChildView(Context context) {
			super(context);
			setOrientation(VERTICAL);
			setBackgroundResource(R.drawable.bg_list_unflod);
		}

		public void setChildView(int groupPosition) {

			// A null or empty list leaves the current rows untouched.
			if (mList == null || mList.isEmpty())
				return;

			final int taskStepCount = mList.get(groupPosition).taskSteps.size();
			final int childCount = getChildCount();

			// With a matching row count, the existing rows are rebound in place; otherwise every
			// row is dropped and one new row is built per step.
			if (childCount == taskStepCount) {
				for (int i = 0; i < taskStepCount; i++) {
					ChildHolder holder = (ChildHolder) getChildAt(i);
					setChildView(groupPosition, i, holder);
				}

			} else if (childCount != taskStepCount) {
				removeAllViews();
				for (int i = 0; i < taskStepCount; i++) {
					ChildHolder holder = new ChildHolder(mCtx);
					addView(holder);
					setChildView(groupPosition, i, holder);
				}
			}
		}

		/**
		 * Resets the row's controls, then chooses the text and button from the step's state,
		 * locState and residualDelay.
		 */
		private void setChildView(final int taskpos, final int stepPos,
				final ChildHolder holder) {

			final AppSTask.AppSTaskStep step = (AppSTask.AppSTaskStep) mList.get(taskpos).taskSteps
					.get(stepPos);
			final int taskStep = step.step;
			// A recycled row stops any countdown still bound to it; a waiting step restarts it below.
			if (mTimerUpdater != null && mTimerUpdater.mChildHolder == holder)
				mTimerUpdater.close();
			// The third step hides its connector line; INVISIBLE still keeps the line's space in
			// the layout.
			if (stepPos == 2) {
				holder.line.setVisibility(View.INVISIBLE);
			} else {
				holder.line.setVisibility(View.VISIBLE);
			}

			// The button and submit view are hidden first so a recycled row does not keep the
			// previous step's controls.
			holder.rightBtn.setVisibility(View.GONE);
			holder.submitView.setVisibility(View.GONE);

			holder.index.setText("" + taskStep);
			Logger.logI("ChildView", "setChildView",
					"taskStep:{}  step.state:{}   step.locState:{}   taskDelay:{}",
					stepPos, step.state, step.locState, step.residualDelay);

			// A done step shows its awards after a literal prefix and the ok icon, with no button.
			if (step.state == 1) {
				String awards = "已获得" + step.awards;
				holder.awards.setText(Html.fromHtml(awards));
				holder.index
						.setBackgroundResource(R.drawable.ico_personal_task_step_ok);
			} else {
				
				StringBuilder sb = new StringBuilder();
				sb.append(getResources().getString(R.string.task_require))
						.append(step.title).append("<br/>")
						.append("<font color=#00aeef>").append(getResources().getString(R.string.task_reward)).append(step.awards)
						.append("</font>");

				holder.awards
						.setText(Html.fromHtml(sb.toString()));
				holder.index
						.setBackgroundResource(R.drawable.ico_personal_task_step);
				// locState 4 offers submit: the click shows submitView, sets locState to 5 on the
				// step object, and reports the whole task through onSubmitTask, so the next bind
				// no longer shows submit.
				if (step.locState == 4) {
					holder.rightBtn.setEnabled(true);
					holder.rightBtn
							.setBackgroundResource(R.drawable.button_1_selector);
					holder.rightBtn.setVisibility(View.VISIBLE);
					holder.rightBtn.setText(R.string.submit_task);
					holder.rightBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View view) {
							holder.submitView.setVisibility(View.VISIBLE);
							step.locState = 5;
							if (mOnTaskAdapterListener != null) {
								mOnTaskAdapterListener.onSubmitTask((mList
										.get(taskpos)));
							}
						}

					});

				} else {

					// A zero delay shows an enabled finish button that reports the task through
					// onDoTask.
					if (step.residualDelay == 0) {
						holder.rightBtn.setEnabled(true);
						holder.rightBtn
								.setBackgroundResource(R.drawable.button_1_selector);
						holder.rightBtn.setVisibility(View.VISIBLE);
						holder.rightBtn.setText(R.string.finish_task);
						holder.rightBtn
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										if (mOnTaskAdapterListener != null)
											mOnTaskAdapterListener
													.onDoTask((mList.get(taskpos)));

									}
								});
					} else if (step.residualDelay > 0) {

						// A positive delay shows the remaining time and the waiting text, disables
						// the button, and hands this row to the shared timer.
						String strt = mCtx.getResources().getString(
								R.string.task_state_wait_open);
						StringBuilder sb2 = new StringBuilder();
						sb2.append(getResources().getString(R.string.task_require))
								.append(step.title).append("<br/>")
								.append("<font color=#00aeef>").append(UtilHelper.formatTimer(step.residualDelay)).append(strt)
								.append("</font>");

						holder.awards.setText(Html.fromHtml(sb2.toString()));
						holder.rightBtn.setEnabled(false);
						holder.rightBtn
								.setBackgroundResource(R.drawable.button_4_selector);
						holder.rightBtn.setVisibility(View.VISIBLE);
						holder.rightBtn.setText(R.string.waitting_task);
						// Created once for the adapter, so setTimer moves the single countdown to
						// this row and drops whatever row it tracked before.
						if (mTimerUpdater == null) {
							mTimerUpdater = new TimerUpdater();
						}
						mTimerUpdater.setTimer(holder, taskpos, stepPos);

					} else if (step.residualDelay == -1) {
						// -1 means the step is not open; stepPos (0-based) is formatted into the
						// message, and the button stays hidden from the reset above. Other
						// negative delays keep the requirement text set earlier.
						String strt = getResources().getString(
								R.string.task_state_not_open);
						strt = String.format(strt, stepPos);
						StringBuilder sb2 = new StringBuilder();
						sb2.append(strt).append("<br/>")
								.append("<font color=#00aeef>").append(getResources().getString(R.string.task_reward)).append(step.awards)
								.append("</font>");

						holder.awards.setText(Html.fromHtml(sb2.toString()));
					}
				}
			}

		}
	}

	/**
	 * Views of a group row, bound from the inflated root by BaseHolder.
	 */
	class GroupHolder extends BaseHolder {

		@ViewInject(id = R.id.item_my_task_flod)
		ImageView flod;
		@ViewInject(id = R.id.item_my_task_pro1)
		ImageView pro1;
		@ViewInject(id = R.id.item_my_task_pro2)
		ImageView pro2;
		@ViewInject(id = R.id.item_my_task_pro3)
		ImageView pro3;
		@ViewInject(id = R.id.item_my_task_icon)
		ImageView icon;
		@ViewInject(id = R.id.item_my_task_des)
		TextView des;
		@ViewInject(id = R.id.item_my_task_awards)
		TextView awards;

		public GroupHolder(View root) {
			super(root);
		}

	}

	// Counts down the unlock delay of one step every second and refreshes its view
	class TimerUpdater {
		/**
		 * Each message is one tick; the Handler runs on the looper of the thread that built the
		 * timer.
		 */
		Handler mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				// Locks the list object that is current when the tick runs.
				synchronized (mList) {
					// If the list has shrunk below taskPos, the tick ends without scheduling
					// another, which stops the countdown.
					if (taskPos >= mList.size())
						return;

					AppSTask.AppSTaskStep step = (AppSTask.AppSTaskStep) mList.get(taskPos).taskSteps
							.get(stepPos);
					// A step with delay 3 becomes 2, then 1, then 0 on three ticks one second
					// apart; on the zero tick the row switches to the finish button. Values below
					// zero are clamped to 0.
					step.residualDelay -= 1;
					if (step.residualDelay <= 0) {
						step.residualDelay = 0;
						StringBuilder sb = new StringBuilder();
						sb.append(mStrTask).append(step.title).append("<br/>")
								.append("<font color=#00aeef>").append(mStrAwards).append(step.awards)
								.append("</font>");

						mChildHolder.awards.setText(Html.fromHtml(sb.toString()));

						mChildHolder.rightBtn.setEnabled(true);
						mChildHolder.rightBtn
								.setBackgroundResource(R.drawable.button_1_selector);
						mChildHolder.rightBtn.setVisibility(View.VISIBLE);
						mChildHolder.rightBtn.setText(R.string.finish_task);
						mChildHolder.rightBtn
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if (mOnTaskAdapterListener != null)
											mOnTaskAdapterListener
													.onDoTask((mList.get(taskPos)));

									}
								});

						// Marks the countdown finished; no further tick is queued after this one.
						isCloseed = true;

					} else {

						StringBuilder sb = new StringBuilder();
						sb.append(mStrTask).append(step.title).append("<br/>")
								.append("<font color=#00aeef>")
								.append(UtilHelper
										.formatTimer(step.residualDelay))
								.append(mStr).append("</font>");
						mChildHolder.awards.setText(Html.fromHtml(sb
								.toString()));
						// The next tick is queued only while close has not been called.
						if (!isCloseed) {
							mHandler.sendEmptyMessageDelayed(0, 1000);
						}
					}
				}
			}
		};
		ChildHolder mChildHolder;
		int taskPos;
		int stepPos;

		/**
		 * Setting the flag and removing queued ticks together stop both the next tick and any
		 * rescheduling.
		 */
		public void close() {
			isCloseed = true;
			mHandler.removeMessages(0);
		}

		boolean isCloseed = false;
		/**
		 * Strings are read once, when the timer is built.
		 */
		String mStr = mCtx.getResources().getString(
				R.string.task_state_wait_open);
		String mStrAwards = mCtx.getResources().getString(R.string.task_reward);
		String mStrTask = mCtx.getResources().getString(R.string.task_require);

		/**
		 * Retargets the countdown: the closed flag is cleared and any queued tick is removed, so
		 * only one tick chain runs, and the first tick fires one second later.
		 */
		public void setTimer(ChildHolder tv, int taskPos, int stepPos) {
			mChildHolder = tv;
			this.taskPos = taskPos;
			this.stepPos = stepPos;

			isCloseed = false;

			mHandler.removeMessages(0);
			mHandler.sendEmptyMessageDelayed(0, 1000);

			Logger.logD("TimerUpdater", "setTimer", "====tpos:{} spos:{}",
					taskPos, stepPos);
		}
	}

	/**
	 * onDoTask comes from finish buttons and onSubmitTask from the submit button; each receives
	 * the whole task.
	 */
	public interface OnTaskAdapterListener {
		public void onDoTask(AppSTask task);

		public void onSubmitTask(AppSTask task);
	}

}
