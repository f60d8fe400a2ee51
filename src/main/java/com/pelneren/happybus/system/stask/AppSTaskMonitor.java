/*
 * Launches the app of an AppSTask, follows the task's state reports and shows a floating countdown
 * while a step runs. startSTask registers this monitor on the task, launches the package and
 * starts the task. The task then reports through onSTask, which turns each state into a message
 * for a TaskHandler created with this monitor as its MessageProcessor, and process() acts on those
 * codes. State 1 shows the countdown for the step's duration. States 4 and 2 mark the overlay,
 * notify the listener and schedule removal 500 ms later, which also frees the monitor for the next
 * task; close() must run when the owner is destroyed.
 */
package com.pelneren.happybus.system.stask;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelneren.base.BaseView;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.AppSTask;
import com.pelneren.happybus.data.STaskStep;
import com.pelneren.happybus.message.MessageProcessor;
import com.pelneren.happybus.message.TaskHandler;
import com.pelneren.happybus.util.UtilHelper;
import com.pelneren.trace.Logger;
import com.pelneren.util.ApplicationHelper;

/**
 * 应用任务监视器:监测任务步骤的完成信息，并给出任务的成功与失败。
 * 
 */
public class AppSTaskMonitor extends STaskMonitor implements MessageProcessor {
	final String TAG = "AppSTaskMonitor";

	public interface OnAppSTaskMonitor {
		/**
		 * 开启应用任务完成
		 * 
		 * @param success
		 *            真表示成功
		 * @param task
		 */
		public abstract void onDoTaskFinish(boolean success, AppSTask task);
	}

	/**
	 * Overlay counting down once per second from the step duration; the Handler made in the
	 * constructor reschedules its tick only while curNum stays above zero.
	 */
	public class STaskTimerView extends BaseView {

		@ViewInject(id = R.id.timer_text)
		public TextView timer;
		long curNum;

		/**
		 * Pending ticks are removed so the result text is not overwritten by the next updateTimer.
		 */
		void finishTimer(boolean state) {
			if (state)
				timer.setText(R.string.app_stask_success);
			else
				timer.setText(R.string.app_stask_fail);
			handle.removeMessages(0);

		}

		public STaskTimerView(Context context, AttributeSet attrs, int layoutId,
				int time) {
			super(context, attrs, layoutId);
			curNum = time;
			// The starting value is shown at once, before the first tick one second later.
			updateTimer();
			// The no-argument Handler binds to the looper of the thread running this constructor.
			handle = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 0) {
						reducte();
						// With time 3 the view shows 3, then 2, 1 and 0 at one-second steps; after
						// reaching 0 no further tick is queued.
						if (curNum > 0)
							handle.sendEmptyMessageDelayed(0, 1000);
					}
				}

			};
			handle.sendEmptyMessageDelayed(0, 1000);
		}

		Handler handle;

		public void close() {
			// The tick already queued still runs once, then finds curNum not above zero and does
			// not reschedule.
			curNum = 0;
		}

		public void reducte() {
			curNum--;
			updateTimer();
		}

		void updateTimer() {
			timer.setText(mCtx.getResources()
					.getString(R.string.app_stask_timer)
					+ UtilHelper.formatTimer(curNum));
		}

	}

	OnAppSTaskMonitor mOnAppSTaskMonitor;

	/**
	 * 关闭监视器,必须在指定对象销毁的时候调用
	 */
	public void close() {
		mHandle.close();
		mCurSTask = null;

		// The delayed close message may already have removed the view and nulled timerView; this
		// check keeps the view from being removed twice.
		if (wm != null && timerView != null) {
			timerView.close();
			wm.removeView(timerView);
		}
		wm = null;
		timerView = null;
	}

	public AppSTaskMonitor(Context context,
			OnAppSTaskMonitor onAppSTaskMonitor) {
		super();
		mCtx = context;
		// "window" is the string value of Context.WINDOW_SERVICE.
		wm = (WindowManager) context.getSystemService("window");
		mOnAppSTaskMonitor = onAppSTaskMonitor;
		init();
	}

	private void init() {
		mHandle = new TaskHandler(this);
	}

	/**
	 * Adds the countdown as a floating window at the top left, 50 pixels down, with size wrapped
	 * to its content; time is the step duration passed through arg1.
	 */
	void showTimeUI(int time) {
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		wmParams.type = 2003;
		wmParams.flags |= 8;
		wmParams.format = 1;
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.x = 0;
		wmParams.y = 50; // 该属性是用来设置显示位置偏移的

		timerView = new STaskTimerView(mCtx, null, R.layout.wm_timer_layout,
				time);
		wm.addView(timerView, wmParams);
	}

	/**
	 * Message codes handled by process(); only MSG_WHAT_SHOW_TIMER_UI carries data, the duration
	 * in arg1.
	 */
	final int MSG_WHAT_SHOW_TIMER_UI = 1;
	final int MSG_WHAT_TASK_SUCCESS = 2;
	final int MSG_WHAT_TASK_FAIL = 3;
	final int MSG_WHAT_CLOSE_TIMER_VIEW = 4;
	TaskHandler mHandle;
	STaskTimerView timerView;
	Context mCtx;
	WindowManager wm;

	@Override
	public void process(Message msg) {
		switch (msg.what) {
		// 显示时间UI现实
		case MSG_WHAT_SHOW_TIMER_UI:
			showTimeUI(msg.arg1);
			break;
		// 任务执行成功
		case MSG_WHAT_TASK_SUCCESS:
			if (timerView != null) {
				timerView.finishTimer(true);
			}
			// The 500 ms delay leaves the result text visible briefly before the overlay is
			// removed and mCurSTask is cleared.
			mHandle.sendEmptyMessageDelayed(MSG_WHAT_CLOSE_TIMER_VIEW, 500);
			break;
		case MSG_WHAT_TASK_FAIL:
			if (timerView != null) {
				timerView.finishTimer(false);
			}
			// As with success, the close is scheduled even when there is no timer view.
			mHandle.sendEmptyMessageDelayed(MSG_WHAT_CLOSE_TIMER_VIEW, 500);
			break;
		case MSG_WHAT_CLOSE_TIMER_VIEW:
			if (timerView != null) {
				wm.removeView(timerView);
				timerView = null;
			}
			// mCurSTask is cleared only here, in close() and when launching the app fails.
			// startSTask accepts a new task only once it is null.
			mCurSTask = null;
			break;
		}
	}

	/**
	 * State 0 is only logged, state 1 queues the countdown, and states 4 and 2 queue the result
	 * display. The listener is called right here, before the queued message runs, so mCurSTask is
	 * still set and is passed to it cast to AppSTask.
	 */
	@Override
	public void onSTask(STaskStep currenSTaskStep, int state) {
		// 0: 空闲, 1: 执行中, 2: 失败, 4: 成功
		if (state == 0) {
			Logger.logD(TAG, "onSTask",
					"AppName:{} State:STASK_STATE_IDLE ", "");
		} else if (state == 4) {
			Logger.logD(TAG, "onSTask", "AppName:{} STASK_STATE_SUCCESS ", "");
			mHandle.sendEmptyMessage(MSG_WHAT_TASK_SUCCESS);
			if (mOnAppSTaskMonitor != null) {
				mOnAppSTaskMonitor.onDoTaskFinish(true, (AppSTask) mCurSTask);
			}
		} else if (state == 2) {
			Logger.logD(TAG, "onSTask", "AppName:{} STASK_STATE_FAIL ", "");
			mHandle.sendEmptyMessage(MSG_WHAT_TASK_FAIL);
			if (mOnAppSTaskMonitor != null) {
				mOnAppSTaskMonitor.onDoTaskFinish(false, (AppSTask) mCurSTask);
			}
		} else if (state == 1) {
			Logger.logD(TAG, "onSTask", "AppName:{} STASK_STATE_DOING ", "");
			Message showUITiemr = new Message();
			showUITiemr.what = MSG_WHAT_SHOW_TIMER_UI;
			// The step duration is narrowed to int to fit in arg1.
			showUITiemr.arg1 = (int) currenSTaskStep.duration;
			mHandle.sendMessage(showUITiemr);
		}
	}

	/**
	 * 执行任务
	 */
	public boolean startSTask(AppSTask task) {
		boolean started = false;
		if (mCurSTask == null) {
			mCurSTask = task;
			task.setTaskMonitor(this);
			try {
				ApplicationHelper.run(mCtx, task.app.getPkgName());
			} catch (Exception e) {
				mCurSTask = null;
				return started;
			}

			task.start();
			started = true;
		}
		return started;
	}
}
