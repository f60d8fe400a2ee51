/*
 * Shows the user's finished tasks in an expandable list inside MyAcountFragment, or a loading,
 * login, empty or error state instead. The parent's init result code goes through dealResult. It
 * is read when the view is set up, or arrives later with the "stask_init_finish" broadcast. Code 1
 * posts a message whose handling copies the finished tasks from STaskManager into mTasks and shows
 * the list, while other codes pick a state view in setResultView. mTasks is the one list object
 * handed to the adapter. The receiver is registered in initFragmentView and removed in onDestroy.
 */
package com.pelneren.happybus.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelneren.base.BaseFragment;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.adapter.FinishedTaskAdapter;
import com.pelneren.happybus.data.AppSTask;
import com.pelneren.happybus.message.BroadReceiver;
import com.pelneren.happybus.message.BroadReceiverCallback;
import com.pelneren.happybus.system.stask.STaskManager;
import com.pelneren.trace.Logger;

import java.util.ArrayList;
import java.util.List;

public class FinishedTaskFragment extends BaseFragment implements View.OnClickListener,
		BroadReceiverCallback, android.widget.ExpandableListView.OnGroupClickListener {

	final String TAG = "FinishedTaskFragment";
	@ViewInject(id = R.id.task_finished_no_msg)
	TextView mNoTaskMsg;
	/**
	 * Code outside the parent's results handled by dealResult (0 to 6); setResultView maps it to
	 * the "no finished tasks" message.
	 */
	final int GET_DATA_NO_DATA = 7;
	@ViewInject(click = "onClick", id = R.id.task_finished_no_task_btn)
	TextView mNoTaskBtn;
	@ViewInject(click = "onClick", id = R.id.task_finished_no_login_img)
	TextView mNoLoginImg;
	@ViewInject(id = R.id.task_finished_progress)
	View mLoading;
	@ViewInject(id = R.id.task_finished_List)
	ExpandableListView mListView;
	List<AppSTask> mTasks = new ArrayList<AppSTask>();
	FinishedTaskAdapter mFinishedTaskAdapter = null;
	BroadReceiver mBroadReceiver;
	@Override
	public void initFragmentView(View rootFragmentView) {

		// The receiver is registered before the parent's result is read, so a result broadcast
		// after this point still arrives; registerBroadcast does nothing if a receiver already
		// exists.
		registerBroadcast();
		MyAcountFragment parent =((MyAcountFragment) getParentFragment()); 
		int ret = parent.getInitResult();
		dealResult(ret);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.task_finished_layout);
	}

	@Override
	public void onDestroy() {
		mTasks.clear();
		// The receiver is dropped before super.onDestroy, while getActivity() still returns the
		// host it was registered with.
		unregisterBroadcast();
		super.onDestroy();
	}

	@Override
	public void process(Message msg) {
		int what = msg.what;
		switch (what) {
		case 1:
			mTasks.clear();
			// The list is refilled from the manager on each message 1 rather than appended to, so
			// repeated results don't duplicate rows.
			mTasks.addAll(STaskManager.getInstace().getFinishedAppSTasks());
			if(mTasks.size() > 0) {
				setListView();
			} else {
				setResultView(GET_DATA_NO_DATA);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mNoTaskBtn) {
			((MyAcountFragment)(getParentFragment())).retryGetData();
		} else if (v == mNoLoginImg) {
			((MyAcountFragment)(getParentFragment())).login();
		}
	}
	private void dealResult(int ret) {
		switch (ret) {
		case 1:
			// Success goes through the handler, so the list is built in process for both callers,
			// initFragmentView and onReceive.
			mHandler.sendEmptyMessage(ret);
			break;
		case 0:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			setResultView(ret);
			break;
		// Any other code, including the -1 that onReceive uses when the extra is missing, changes
		// nothing.
		default:
			break;
		}
	}
	private void registerBroadcast() {
		if (mBroadReceiver == null) {
			mBroadReceiver = new BroadReceiver(this);
			IntentFilter mIntentFilter = new IntentFilter();
			mIntentFilter.addAction("stask_init_finish");
			getActivity().registerReceiver(mBroadReceiver, mIntentFilter);
		}
	}

	private void unregisterBroadcast() {
		if (mBroadReceiver != null) {
			getActivity().unregisterReceiver(mBroadReceiver);
		}
		// Cleared in every case, so a later registerBroadcast creates and registers a fresh
		// receiver.
		mBroadReceiver = null;
	}

	private void setResultView(int ret) {
		// Every state view drops the local tasks, so a later setUserVisibleHint finds fewer local
		// tasks than the manager holds and refills them.
		mTasks.clear();
		switch (ret) {
		// 5 is the not-logged-in state: only the login image stays visible, and tapping it calls
		// the parent's login.
		case 5:
			mNoTaskBtn.setVisibility(View.INVISIBLE);
			mNoTaskMsg.setText(R.string.get_task_fail_no_login);
			mNoTaskMsg.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			mLoading.setVisibility(View.GONE);
			mNoLoginImg.setVisibility(View.VISIBLE);
			break;
		case 2:
			mNoTaskMsg.setText(R.string.net_error);
			mNoTaskBtn.setText(R.string.str_home_dialog_retry);
			mNoTaskBtn.setVisibility(View.VISIBLE);
			mNoTaskMsg.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mLoading.setVisibility(View.GONE);
			mNoLoginImg.setVisibility(View.GONE);
			break;
		case 7:
			mNoTaskMsg.setText(R.string.no_task_finish);
			mNoTaskBtn.setVisibility(View.INVISIBLE);
			mNoTaskMsg.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mLoading.setVisibility(View.GONE);
			mNoLoginImg.setVisibility(View.GONE);
			break;
		// 0 and -1 show only the loading indicator.
		case 0:
		case -1:

			mNoTaskBtn.setVisibility(View.GONE);
			mNoTaskMsg.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			mLoading.setVisibility(View.VISIBLE);
			mNoLoginImg.setVisibility(View.GONE);
			break;
		// These share the generic failure text and a retry button that calls the parent's
		// retryGetData.
		case 3:
		case 4:
		case 6:
			mNoTaskMsg.setText(R.string.get_task_fail);
			mNoTaskBtn.setText(R.string.str_home_dialog_retry);
			mNoTaskBtn.setVisibility(View.VISIBLE);
			mNoTaskMsg.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mLoading.setVisibility(View.GONE);
			mNoLoginImg.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setListView() {
		mNoTaskBtn.setVisibility(View.GONE);
		mNoTaskMsg.setVisibility(View.GONE);
		mLoading.setVisibility(View.GONE);
		mNoLoginImg.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mListView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// The color literal has no alpha byte, so this selector draws fully transparent.
		mListView.setSelector(new ColorDrawable(0xdddddd));
		mListView.setGroupIndicator(null);
		mListView.setChildIndicator(null);
		mListView.setOnGroupClickListener(this);
		// The adapter is created once; later calls only hand it the same list again.
		if(mFinishedTaskAdapter == null) {
			mFinishedTaskAdapter = new FinishedTaskAdapter(mTasks, getActivity());
			mListView.setAdapter(mFinishedTaskAdapter);
		} else {
			mFinishedTaskAdapter.setList(mTasks);
		}
	}
	
	/**
	 * Group clicked last, -1 until the first click.
	 */
	int lastClick = -1;
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		
		
		
		// At most one group is kept open. For example, clicking 2 then 5 collapses 2 and expands
		// 5. Clicking 5 again collapses it, and a fourth click on 5 expands it again.
		if(lastClick == -1) {
			mListView.expandGroup(groupPosition);
			lastClick = groupPosition;
		} else if(lastClick != -1 && lastClick != groupPosition){
			mListView.collapseGroup(lastClick);
			mListView.expandGroup(groupPosition);
		} else if(lastClick == groupPosition){
			if(mListView.isGroupExpanded(groupPosition)){
				mListView.collapseGroup(groupPosition);
			} else if(!mListView.isGroupExpanded(groupPosition)) {
				mListView.expandGroup(groupPosition);
			}
		}
		lastClick = groupPosition;
		// Returning true consumes the click, so the list view's own toggle doesn't undo the expand
		// or collapse above.
		return true;
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser) {
			// mListView is null until views are injected, so visibility hints before that are
			// ignored.
			if(mListView != null) {
				ArrayList<AppSTask> tasks = STaskManager.getInstace().getFinishedAppSTasks();
				// The local tasks are refreshed only when the manager holds more of them, e.g. 3
				// local against 5 there. The list is redrawn only if the parent's load succeeded.
				if(tasks != null && tasks.size() > 0 && mTasks.size() < tasks.size())
				synchronized (mTasks) {
					mTasks.clear();
					mTasks.addAll(tasks);
					if (((MyAcountFragment) getParentFragment()).getInitResult() == MyAcountFragment.GET_DATA_RESULT_SUCCESS)
						setListView();
				}
			}
		}
	}
	@Override
	public void onReceive(Intent intent) {
		String action = intent.getAction();
		if(action.equals("stask_init_finish")) {
			// -1 is the fallback when the broadcast carries no result extra.
			int ret = intent.getIntExtra("init_result", -1);
			dealResult(ret);
			Logger.logD(TAG, "onReceive", "BROADCAST_ACTION_STASK_REFRESH ret="+ret);
		}
	}
}
