/*
 * Hosts a single fragment that shows either a task list or one task's details, chosen by the task
 * id in the launching intent. onCreate reads the id, inflates the layout and adds the fragment,
 * then loads a stored flag for a one-time step guide. showTaskStep uses that flag to show the
 * guide and hold back the task action until the guide's confirm button is tapped. Every resume
 * starts TaskService, and the back key closes the whole activity.
 */
package com.pelneren.happybus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.pelneren.base.BaseFragmentActivity;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.adapter.MyTaskAdapter;
import com.pelneren.happybus.data.AppSTask;
import com.pelneren.happybus.fragment.MyAcountFragment;
import com.pelneren.happybus.service.TaskService;
import com.pelneren.happybus.util.MyPreference;
import com.pelneren.happybus.view.TaskFinishTipView;

public class TaskActivity extends BaseFragmentActivity {
	public static final String TASK_ID = "task_id";

	@ViewInject(id = R.id.task_finish_tip_view)
	TaskFinishTipView mTaskFinishTipView;

	@ViewInject(id = R.id.task_activity_step)
	View mtaskStep;

	/**
	 * -1 means the intent carried no task id, which selects the list mode.
	 */
	private long mTaskId = -1;

	boolean mStepFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		if (null != intent) {
			mTaskId = intent.getLongExtra(TASK_ID, -1);
		}
		setContentView(R.layout.task_activity);
		addTaskView();
		mStepFlag = MyPreference.getTaskStepFlag(this);
	}

	private void addTaskView() {
		// 0: task list, 1: details of the given task
		int modle = mTaskId == -1 ? 0 : 1;
		MyAcountFragment mAcountFragment = new MyAcountFragment(modle, mTaskId);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.setCustomAnimations(
				R.anim.umeng_socialize_slide_in_from_bottom,
				R.anim.umeng_socialize_slide_out_from_bottom,
				R.anim.umeng_socialize_slide_in_from_bottom,
				R.anim.umeng_socialize_slide_out_from_bottom);
		fragmentTransaction.add(R.id.task_activity_content, mAcountFragment,
				"MyAcountFragment");
		// The fragment goes on the back stack, but onKeyDown consumes the back key and finishes
		// the activity, so the back key never pops it.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	public void process(Message msg) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.umeng_socialize_slide_in_from_bottom,
					R.anim.umeng_socialize_slide_out_from_bottom);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true when it shows the guide; data then reaches the listener's onDoTask only after
	 * the confirm tap. Returns false and does nothing when the guide was already confirmed or its
	 * view is absent.
	 */
	public boolean showTaskStep(final AppSTask data,
			final MyTaskAdapter.OnTaskAdapterListener mOnTaskAdapterListener) {
		if (!mStepFlag && mtaskStep != null) {
			mtaskStep.setVisibility(View.VISIBLE);
			Button mConfirmBtn = (Button) mtaskStep
					.findViewById(R.id.taskstep_btn);
			mConfirmBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Storing the flag keeps the guide from showing again in later sessions as
					// well.
					mStepFlag = true;
					MyPreference.setTaskStepFlag(TaskActivity.this, mStepFlag);
					mtaskStep.setVisibility(View.GONE);
					if (mOnTaskAdapterListener != null) {
						mOnTaskAdapterListener.onDoTask(data);
					}
				}
			});
			return true;
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sent on every resume, including the first, with cmd 1 and startForeground false.
		Intent pIntent = new Intent(this, TaskService.class);
		pIntent.putExtra("cmd", 1);
		pIntent.putExtra("startForeground", false);
		this.startService(pIntent);
	}

	public void showFinishTipView(int code) {
		mTaskFinishTipView.show(code);
	}

}
