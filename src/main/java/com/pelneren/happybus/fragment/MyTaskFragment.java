/*
 * Manages the user's accepted-task list and drives each task from launch to submission. Background
 * work (reachability checks, starting a task, task-manager notifications, package-install
 * broadcasts) reports back by posting Messages to mHandler, and process routes each one by its
 * what code. A task runs in this order: onDoTask installs the app if needed, doTaskRunApp checks
 * the network, an auth round trip runs on the Difi network when needed, startDoTask starts
 * TaskService, DO_TASK_END triggers onSubmitTask, and SUBMIT_TASK_END refreshes the list. mTasks,
 * mMyTaskAdapter, lastClick and mProgressDlg are shared state that these handlers read and
 * replace.
 */
package com.pelneren.happybus.fragment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import com.pelneren.happybus.activity.TaskActivity;
import com.pelneren.happybus.adapter.MyTaskAdapter;
import com.pelneren.happybus.data.AcountInfo;
import com.pelneren.happybus.data.AppSTask;
import com.pelneren.happybus.data.AppStatus;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.happybus.message.BroadReceiver;
import com.pelneren.happybus.message.BroadReceiverCallback;
import com.pelneren.happybus.service.TaskService;
import com.pelneren.happybus.system.AcountManager;
import com.pelneren.happybus.system.AppManager;
import com.pelneren.happybus.system.ClientManager;
import com.pelneren.happybus.system.NetworkManager;
import com.pelneren.happybus.system.StateMachine;
import com.pelneren.happybus.system.stask.STaskManager;
import com.pelneren.happybus.util.ThreadPool;
import com.pelneren.happybus.view.CustomProgressDialog;
import com.pelneren.happybus.view.MyToast;
import com.pelneren.io.FileHelper;
import com.pelneren.trace.Logger;
import com.pelneren.util.ApplicationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as click handler, broadcast callback, adapter callback, group-click handler and
 * STaskManager observer. Registration with the broadcasts and the observer happens in
 * initFragmentView, and removal happens in onDestroy.
 */
public class MyTaskFragment extends BaseFragment implements View.OnClickListener,
        BroadReceiverCallback, MyTaskAdapter.OnTaskAdapterListener, ExpandableListView.OnGroupClickListener,
        Observer {

    final String TAG = "MyTaskFragment";

    /**
     * Used only as a view state for setResultView, one past the load result codes 0 to 6 that
     * dealResult forwards. It is never sent as a Message.
     */
    final int GET_DATA_NO_DATA = 7;

    /**
     * Message what codes handled by process; code 1 (list data ready) is used as a literal and is
     * not named here.
     */
    final int DO_TASK_END = 8;
    final int SUBMIT_TASK_END = 9;
    final int TASK_APP_INSTALLED = 10;
    final int TEST_NETWORK_REACHABLE = 11;



    @ViewInject(id = R.id.task_my_List)
    ExpandableListView mListView;
    @ViewInject(id = R.id.task_my_no_msg)
    TextView mNoTaskMsg;

    /**
     * The two clickable views are routed through onClick; the tag on mNoTaskBtn decides which
     * parent action runs.
     */
    @ViewInject(click = "onClick", id = R.id.task_my_no_task_btn)
    TextView mNoTaskBtn;
    @ViewInject(click = "onClick", id = R.id.task_my_no_login_img)
    TextView mNoLogingImg;

    @ViewInject(id = R.id.task_my_progress)
    View mLoading;

    /**
     * mBroadReceiver hears task-init results; mInstallReciver hears package add/replace;
     * mDifiConnectReciver exists only while an auth result is awaited.
     */
    BroadReceiver mBroadReceiver;
    BroadReceiver mInstallReciver;
    BroadcastReceiver mDifiConnectReciver = null;

    /**
     * At most one progress dialog is held; showProgressDialog dismisses the previous one before
     * opening a new one.
     */
    Dialog mProgressDlg;

    List<AppSTask> mTasks;
    MyTaskAdapter mMyTaskAdapter;
    /**
     * Index of the group last expanded by setListView or onGroupClick, or -1 before any has been
     * expanded.
     */
    int lastClick;
    /**
     * Task to expand on the first list display; reset to -1 once setListView has used it.
     */
    long mMytaskId;
    /**
     * Set when the user cancels the reachability dialog, so the pending check posts nothing;
     * cleared at the start of each onDoTask.
     */
    boolean isCancleDoTask;

    /**
     * A taskId of -1 means no group is preselected, and group 0 is expanded instead.
     */
    public MyTaskFragment(long taskId) {
        super();
        mTasks = new ArrayList<AppSTask>();
        mMyTaskAdapter = null;
        lastClick = -1;
        isCancleDoTask = false;
        mMytaskId = taskId;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_my_layout);
    }

    /**
     * Handler dispatch. Code 1 comes from dealResult or from the observer when a task is accepted,
     * and the other codes come from this fragment's own workers and callbacks.
     */
    @Override
    public void process(Message msg) {
        if (msg.what == 1) {
            process_GET_DATA_RESULT_SUCCESS(msg);
        } else if (msg.what == DO_TASK_END) {
            process_DO_TASK_END(msg);
        } else if (msg.what == SUBMIT_TASK_END) {
            process_SUBMIT_TASK_END(msg);
        } else if (msg.what == TASK_APP_INSTALLED) {
            process_TASK_APP_INSTALLED(msg);
        } else if (msg.what == TEST_NETWORK_REACHABLE) {
            process_TEST_NETWORK_REACHABLE(msg);
        }

    }

    /**
     * Handles the outcome of the check in doTaskRunApp. The task travels in the bundle under
     * "data", and nothing happens when it is missing.
     */
    private void process_TEST_NETWORK_REACHABLE(Message msg) {
        AppSTask task = null;
        if (msg.getData() != null) {
            task = msg.getData().getParcelable("data");
        }

        if (task != null) {
            // A reachable network goes straight to starting the task, with the check dialog
            // swapped for a non-cancellable "doing" dialog.
            if (msg.arg1 == 1) {
                closeProgressDialog();
                showProgressDialog(getString(R.string.task_doing),
                        false, null);
                startDoTask(task);
            } else {
                // On the Difi network an auth is requested, and the task starts only after a
                // "difi_connect" broadcast reports success; on any other network the attempt ends
                // with a toast.
                if (NetworkManager.getInstance().isConnectedDifi()) {
                    AcountInfo accountInfo = AcountManager.getInstance()
                            .getAcountInfo();

                    // Without account info there is no remaining-time value to choose the auth
                    // type, so the attempt stops here.
                    if (accountInfo == null) {
                        closeProgressDialog();
                        MyToast.getToast(
                                getActivity(),
                                getString(R.string.network_invalid_forbit_task))
                                .show();
                        Logger.logE("MyTaskFragment",
                                "process_TEST_NETWORK_REACHABLE",
                                "account info is null");
                    } else {

                        // An existing receiver is reused and keeps the task captured when it was
                        // created.
                        if (mDifiConnectReciver == null) {
                            final AppSTask finalTask = task;
                            mDifiConnectReciver = new BroadcastReceiver() {

                                @Override
                                public void onReceive(Context context,
                                        Intent intent) {

                                    // A missing extra yields -1, which is handled like any
                                    // failure, because only 1 starts the task.
                                    int result = intent.getIntExtra(
                                            "difi_intenet_result", -1);
                                    // The receiver unregisters itself on the first result, so each
                                    // auth attempt consumes one broadcast.
                                    getActivity().unregisterReceiver(
                                            mDifiConnectReciver);
                                    mDifiConnectReciver = null;
                                    closeProgressDialog();
                                    if (result == 1) {
                                        showProgressDialog(
                                                getString(R.string.task_doing),
                                                false, null);
                                        startDoTask(finalTask);

                                    } else {
                                        MyToast.getToast(
                                                getActivity(),
                                                getString(R.string.network_invalid_forbit_task))
                                                .show();
                                    }

                                }
                            };
                        }
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("difi_connect");
                        // The auth result comes from this app alone.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            getActivity().registerReceiver(mDifiConnectReciver,
                                    filter, Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            getActivity().registerReceiver(mDifiConnectReciver,
                                    filter);
                        }

                        // An account with residualTime above 0 uses normal auth; at 0 or below it
                        // falls back to temp auth.
                        if (accountInfo.residualTime > 0) {
                            Logger.logI("MyTaskFragment", "log_auth_time",
                                    "normal auth triggered by doing task");
                            NetworkManager.getInstance().normalAuth();
                        } else {
                            Logger.logI("MyTaskFragment", "log_auth_time",
                                    "temp auth triggered by doing task");
                            NetworkManager.getInstance().tempAuth();
                        }
                    }
                } else {
                    // On a non-Difi network the negative result from isReachable is final.
                    closeProgressDialog();
                    MyToast.getToast(getActivity(),
                            getString(R.string.network_invalid_forbit_task))
                            .show();
                }
            }
        }
    }

    /**
     * Reloads mTasks from STaskManager and shows either the list or the empty view. msg is not
     * read, so callers may pass null.
     */
    private void process_GET_DATA_RESULT_SUCCESS(Message msg) {
        // Stops the adapter's timer thread before its backing list is replaced.
        if (mMyTaskAdapter != null) {
            mMyTaskAdapter.closeTimerUpdater();
        }
        mTasks.clear();
        mTasks.addAll(STaskManager.getInstace().getMyAppSTasks());

        if (mTasks.size() > 0) {
            setListView();
        } else {
            setResultView(GET_DATA_NO_DATA);
        }
    }

    /**
     * Finishes a task run that the observer reported (observer code 17). arg1 == 1 means success.
     */
    private void process_DO_TASK_END(Message msg) {
        closeProgressDialog();

        if (msg.arg1 == 1) {
            AppSTask task = null;
            if (msg.getData() != null) {
                task = msg.getData().getParcelable("data");
            }
            if (task != null) {
                Logger.logD(TAG, "process",
                        "DO_TASK_END success ,start submit...");
                // Submission starts before the step is marked, and its result returns later as
                // SUBMIT_TASK_END.
                onSubmitTask(task);
                // Local step state 5 marks the current step as done and being submitted; the
                // adapter is then redrawn to show it.
                task.taskSteps.get(task.curStep).locState = 5;
                showProgressDialog(
                        getActivity().getString(R.string.do_task_success), true,
                        null);
                if (mMyTaskAdapter != null) {
                    mMyTaskAdapter.notifyDataSetChanged();
                }
            } else {
                Logger.logD(TAG, "process",
                        "DO_TASK_END fail callback task==null");
                MyToast.getToast(getActivity(),
                        getActivity().getString(R.string.do_task_fail)).show();
            }
        } else {
            Logger.logD(TAG, "process", "DO_TASK_END fail ret=0 ");
            MyToast.getToast(getActivity(),
                    getActivity().getString(R.string.do_task_fail)).show();
        }

    }

    /**
     * Result of the submission started in onSubmitTask. The task comes from the bundle that
     * onSubmitTask's observer filled.
     */
    private void process_SUBMIT_TASK_END(Message msg) {
        closeProgressDialog();
        AppSTask task = null;
        if (msg.getData() != null) {
            task = msg.getData().getParcelable("data");
        }
        if (msg.arg1 == 1) {
            if (task != null) {
                String result = getActivity().getString(
                        R.string.submit_task_success);
                String show_result = "";
                // When task.state is 1, the current step's quantity is reported and the parent
                // switches to page 2.
                if (task.state == 1) {
                    show_result = String.format(result,
                            task.taskSteps.get(task.curStep).quantity);
                    ((MyAcountFragment) getParentFragment()).gotoPage(2, true);

                    if (getActivity() != null) {
                        ((TaskActivity)getActivity()).showFinishTipView(task.taskSteps.get(task.curStep).quantity);
                    }
                } else {
                    // Picks the step whose quantity is reported. For example, curStep 2 whose step
                    // state is 0 reports step 1's quantity, while curStep 0 is never moved below
                    // 0.
                    int index = task.curStep;
                    if (index > 0
                            && task.taskSteps.get(index).state == 0) {
                        index--;
                    }
                    show_result = String.format(result,
                            task.taskSteps.get(index).quantity);

                    if (getActivity() != null) {
                        ((TaskActivity)getActivity()).showFinishTipView(task.taskSteps.get(index).quantity);
                    }
                }

                MyToast.getToast(getActivity(), show_result).show();
                // The task leaves the saved success records, and the list is rebuilt from
                // STaskManager.
                STaskManager.getInstace().removeSuccessAppSTask(task.tid);
                process_GET_DATA_RESULT_SUCCESS(null);
            }

        } else {
            MyToast.getToast(getActivity(),
                    getActivity().getString(R.string.submit_task_fail)).show();
            // Local step state 4 marks a failed submission, and the step is saved as completed so
            // it can be submitted again.
            task.taskSteps.get(task.curStep).locState = 4;
            STaskManager.getInstace().saveSuccessAppSTask(task.tid, task.type,
                    task.curStep);
            if (mMyTaskAdapter != null) {
                mMyTaskAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Resumes a task whose app was just installed (see onReceive): it marks the app installed and
     * goes on to the network check.
     */
    private void process_TASK_APP_INSTALLED(Message msg) {
        Bundle bundle = msg.getData();

        AppSTask task = null;
        if (bundle != null) {
            task = ((AppSTask) msg.getData().getParcelable("data"));
        }

        if (task != null) {
            task.app.setStatus(AppStatus.STATUS_INSTALLED);
            doTaskRunApp(task);
        } else {
            Logger.logD(TAG, "process",
                    "TASK_APP_INSTALLED fail callback task==null");
        }
    }

    /**
     * Undoes initFragmentView's registrations and stops the adapter timer before the base class
     * tears down.
     */
    public void onDestroy() {
        STaskManager.getInstace().deleteObserver(this);
        unregisterBroadcast();
        mTasks.clear();
        if (mMyTaskAdapter != null) {
            mMyTaskAdapter.closeTimerUpdater();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Tag 0, set for the loading and no-task views, opens parent page 0; tag 1, set for the
        // error views, asks the parent to reload.
        if (v == mNoTaskBtn) {
            int action = (Integer) mNoTaskBtn.getTag();
            if (action == 0) {
                ((MyAcountFragment) getParentFragment()).gotoPage(
                        0, true);
            } else {
                ((MyAcountFragment) getParentFragment()).retryGetData();
            }
        } else if (v == mNoLogingImg) {
            ((MyAcountFragment) getParentFragment()).login();
        }
    }

    /**
     * Handles both registered receivers. Task-init results go to dealResult; installs of an app
     * belonging to one of the user's tasks resume that task.
     */
    @Override
    public void onReceive(Intent intent) {
        String action = intent.getAction();
        Logger.logD(TAG, "onReceive", "action={}", action);
        if (action.equals("stask_init_finish")) {
            int result = intent.getIntExtra("init_result", -1);
            dealResult(result);
            Logger.logD(TAG, "onReceive", "BROADCAST_ACTION_STASK_REFRESH ret="
                    + result);
        } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)
                || action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            // The data string has the form "package:<name>", and the 8-character scheme prefix is
            // stripped to get the package name.
            String pkgName = intent.getDataString().substring(8);
            // 通过包名判断程序是否在任务中
            AppSTask app = STaskManager.getInstace().getMyAppSTaskByPkgName(
                    pkgName);
            if (app != null) {

                // The resume is posted through the handler rather than run here.
                Message msg = Message.obtain();
                msg.what = TASK_APP_INSTALLED;
                Bundle bundle = new Bundle();
                bundle.putParcelable("data", app);
                msg.setData(bundle);
                mHandler.sendMessage(msg);

                // 删除安装包
                FileHelper
                        .deleteFile(ClientManager.getInstance().getDownloadAkpPath(
                                app.app));
            }
        }

    }

    /**
     * Result 1 means data is ready and is posted as message 1, while 0 and 2 to 6 select a status
     * view. Any other value, -1 included, changes nothing.
     */
    private void dealResult(int result) {
        switch (result) {
        case 0:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            setResultView(result);
            break;
        case 1:
            mHandler.sendEmptyMessage(result);
            break;
        }
    }

    /**
     * Subscribes before reading the parent's init result, so a result that arrives later still
     * reaches onReceive or update.
     */
    @Override
    public void initFragmentView(View parent) {
        registerBroadcast();
        STaskManager.getInstace().addObserver(this);
        int initResult = ((MyAcountFragment) getParentFragment())
                .getInitResult();
        dealResult(initResult);
    }

    /**
     * Each receiver is created only once, so calling this again does not register duplicates.
     */
    private void registerBroadcast() {
        if (mBroadReceiver == null) {
            mBroadReceiver = new BroadReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("stask_init_finish");
            getActivity().registerReceiver(mBroadReceiver, filter);
        }
        if (mInstallReciver == null) {
            mInstallReciver = new BroadReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            // Package broadcasts carry a package: URI, and the filter matches them only with this
            // data scheme.
            filter.addDataScheme("package");
            getActivity().registerReceiver(mInstallReciver, filter);
        }
    }

    /**
     * Also removes a pending Difi receiver so an auth result cannot arrive after destruction.
     */
    private void unregisterBroadcast() {
        if (mBroadReceiver != null) {
            getActivity().unregisterReceiver(mBroadReceiver);
            mBroadReceiver = null;
        }
        if (mInstallReciver != null) {
            getActivity().unregisterReceiver(mInstallReciver);
            mInstallReciver = null;
        }

        if (mDifiConnectReciver != null) {
            getActivity().unregisterReceiver(mDifiConnectReciver);
            mDifiConnectReciver = null;
        }
    }

    /**
     * Empties mTasks and shows exactly one of the loading, error, not-logged-in or no-task views.
     */
    private void setResultView(int result) {
        mTasks.clear();
        switch (result) {
        // -1 and 0 show the loading indicator.
        case -1:
        case 0:
            mNoTaskBtn.setVisibility(View.GONE);
            mNoTaskBtn.setTag(0);
            mNoTaskMsg.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            mLoading.setVisibility(View.VISIBLE);
            mNoLogingImg.setVisibility(View.GONE);
            break;
        case 2:
            mNoTaskMsg.setText(R.string.net_error);
            mNoTaskBtn.setText(R.string.str_home_dialog_retry);
            mNoTaskBtn.setTag(1);
            mNoTaskBtn.setVisibility(View.VISIBLE);
            mNoTaskMsg.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mLoading.setVisibility(View.GONE);
            mNoLogingImg.setVisibility(View.GONE);
            break;
        case 3:
        case 4:
        case 6:
            mNoTaskMsg.setText(R.string.get_task_fail);
            mNoTaskBtn.setText(R.string.str_home_dialog_retry);
            mNoTaskBtn.setTag(1);
            mNoTaskBtn.setVisibility(View.VISIBLE);
            mNoTaskMsg.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mLoading.setVisibility(View.GONE);
            mNoLogingImg.setVisibility(View.GONE);
            break;
        // Not logged in: only the login image is shown, and tapping it calls the parent's login.
        case 5:
            mNoTaskBtn.setVisibility(View.INVISIBLE);
            mNoTaskMsg.setText(R.string.get_task_fail_no_login);
            mNoTaskMsg.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            mLoading.setVisibility(View.GONE);
            mNoLogingImg.setVisibility(View.VISIBLE);
            break;
        // Loaded but empty: the button leads to parent page 0 to accept a task.
        case GET_DATA_NO_DATA:
            mNoTaskBtn.setText(R.string.accept_task);
            mNoTaskMsg.setText(R.string.no_task_accept);
            mNoTaskBtn.setTag(0);
            mNoTaskBtn.setVisibility(View.VISIBLE);
            mNoTaskMsg.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mLoading.setVisibility(View.GONE);
            mNoLogingImg.setVisibility(View.GONE);
            break;
        }

    }

    /**
     * Shows the list and expands a single group: the group holding mMytaskId if it is present,
     * otherwise group 0.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setListView() {
        mNoTaskBtn.setVisibility(View.GONE);
        mNoTaskBtn.setTag(0);
        mNoTaskMsg.setVisibility(View.GONE);
        mLoading.setVisibility(View.GONE);
        mNoLogingImg.setVisibility(View.GONE);

        mListView.setVisibility(View.VISIBLE);
        mListView.setOnGroupClickListener(this);
        // 去掉expandableListview背景色是灰色问题
        mListView.setSelector(new ColorDrawable(14540253));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Software layering is applied only from API 11, the first level that has
            // setLayerType.
            mListView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mListView.setGroupIndicator(null);
        mListView.setChildIndicator(null);
        int defaultExpand = 0;
        // The adapter is created once and is afterwards only given the refreshed list.
        if (mMyTaskAdapter == null) {
            mMyTaskAdapter = new MyTaskAdapter(mTasks, getActivity());
            mMyTaskAdapter.setOnTaskAdapterListener(this);
            mListView.setAdapter(mMyTaskAdapter);
        } else {
            mMyTaskAdapter.setList(mTasks);
        }

        // Every group is collapsed first, so only the chosen group stays open.
        int groupCount = mMyTaskAdapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            if (mListView.isGroupExpanded(i)) {
                mListView.collapseGroup(i);
            }
        }

        // indexOf yields -1 when the id is unknown or its task is not in mTasks, which falls
        // through to group 0.
        if (mMytaskId != -1) {
            defaultExpand = mTasks.indexOf(STaskManager.getInstace().getAppSTaskById(mMytaskId));
        }

        if (defaultExpand != -1) {
            mListView.expandGroup(defaultExpand);
            lastClick = defaultExpand;
        } else {
            mListView.expandGroup(0);
            lastClick = 0;
        }

        // Later refreshes no longer jump to the preselected task.
        mMytaskId = -1;
    }

    /*
     * 执行任务中的App
     */
    private void doTaskRunApp(final AppSTask task) {

        // Looks at the task's current step to decide whether a network check should run.
        AppSTask.AppSTaskStep taskStep = (AppSTask.AppSTaskStep) task.taskSteps.get(task.curStep);
        // The check runs only for a step whose state is not 1 and whose delay has run out;
        // otherwise this method does nothing further.
        boolean needTestNetwork = taskStep != null && taskStep.state != 1
                && taskStep.residualDelay == 0;

        if (needTestNetwork) {
            showProgressDialog(
                    getActivity().getString(R.string.test_network_reachable),
                    true, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            isCancleDoTask = true;
                        }
                    });

            // The reachability test runs on the thread pool, and its result returns as
            // TEST_NETWORK_REACHABLE.
            ThreadPool.getInstance().submitTask(new Runnable() {

                @Override
                public void run() {

                    StateMachine curMachine = NetworkManager.getInstance()
                            .getCurrentStateMachine();
                    boolean reachable = false;

                    // An AUTHED state machine counts as reachable without probing.
                    if (curMachine != null && curMachine == StateMachine.AUTHED) {
                        reachable = true;

                    } else {
                        // On the Difi network reachable stays false, which sends the handler into
                        // the auth path.
                        if (!NetworkManager.getInstance().isDifiNetwork()) {
                            reachable = NetworkManager.getInstance()
                                    .isReachable();
                        }

                    }

                    // Cancelling the dialog does not stop the probe; it only drops the result.
                    if (isCancleDoTask) {

                        Logger.logD("MyTaskFragment", "onDoTask",
                                "on do task was cancled");

                    } else {
                        Message msg = Message.obtain();
                        msg.what = TEST_NETWORK_REACHABLE;
                        msg.arg1 = reachable ? 1 : 0;
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("data", task);
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);
                    }

                }
            });
        }
    }

    /**
     * Adapter callback to run a task's current step.
     */
    @Override
    public void onDoTask(final AppSTask task) {

        // When TaskActivity shows its step view for this task, the run stops here.
        if (((TaskActivity)getActivity()).showTaskStep(task,this)) {
            return;
        }

        STaskManager.getInstace().addDoTaskLog(0, task, "");
        Logger.logD(TAG, "onDoTask", " start do task : {} step: {}", task.tid,
                task.curStep);

        // Clears any cancel left over from an earlier attempt before a new check can start.
        isCancleDoTask = false;

        if (task.app.getStatus() == AppStatus.STATUS_INSTALLED
                || ApplicationHelper.hasApp(getActivity(), task.app.pkgName)) {

            doTaskRunApp(task);

        } else {
            Logger.logD(TAG, "onDoTask",
                    "the task app is not install,start install");

            // If installation cannot start, the task is dropped from the user's tasks; otherwise
            // the run resumes on the install broadcast.
            if (!AppManager.getInstance().installApp(getActivity(), task.app)) {
                STaskManager.getInstace().removeMyAppSTask(task);
            }
        }

    }

    // listview点击监听
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
            int groupPosition, long id) {
        // Keeps at most one group expanded: the first click only expands, a click on another group
        // swaps them, and a click on the open group toggles it.
        if (lastClick == -1) {
            mListView.expandGroup(groupPosition);
            lastClick = groupPosition;
        } else {
            if ((lastClick != -1) && (lastClick != groupPosition)) {
                mListView.collapseGroup(lastClick);
                mListView.expandGroup(groupPosition);
            } else if (lastClick == groupPosition) {
                // 收缩
                if (mListView.isGroupExpanded(groupPosition)) {
                    mListView.collapseGroup(groupPosition);
                }
                // 展开
                else if (!mListView.isGroupExpanded(groupPosition)) {
                    mListView.expandGroup(groupPosition);
                }
            }
            /** 取消指定列表开关计时器更新线程 */
            mMyTaskAdapter.closeTimerUpdater();
            // Recorded after every click, so the next click compares against this group.
            lastClick = groupPosition;
        }
        // Returning true consumes the click, so the list does not also run its own
        // expand/collapse.
        return true;
    }

    /**
     * STaskManager observer. Code 17 (task run finished) becomes DO_TASK_END, and code 7 with arg1
     * 1 (task accepted) triggers a list reload.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data != null && data instanceof ObserverData) {
            ObserverData obData = (ObserverData) data;

            // arg1 is copied through as the success flag that process_DO_TASK_END checks.
            if (obData.what == 17) {
                Message msg = Message.obtain();
                msg.what = DO_TASK_END;
                msg.arg1 = obData.arg1;
                msg.obj = obData.data;

                // The finish is logged as "S" or "F", and the task goes into the bundle that the
                // handler reads.
                if (obData.data != null) {

                    if (obData.arg1 == 1) {
                        STaskManager.getInstace().addDoTaskLog(1,
                                (AppSTask) obData.data, "S");
                    } else {
                        STaskManager.getInstace().addDoTaskLog(1,
                                (AppSTask) obData.data, "F");
                    }

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("data", (AppSTask) obData.data);
                    msg.setData(bundle);
                }

                mHandler.sendMessage(msg);
            } else if (obData.what == 7) {
                Logger.logI(TAG, "accept task  ", "data.arg1:{} ", obData.arg1);
                if (obData.arg1 == 1) {
                    mHandler.sendEmptyMessage(1);
                }
            }
        }
    }

    /**
     * cancle controls whether the user can dismiss the dialog, and listener receives that cancel.
     */
    private void showProgressDialog(String message, boolean cancle,
            DialogInterface.OnCancelListener listener) {
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
        mProgressDlg = CustomProgressDialog.show(getActivity(), message,
                cancle, listener);
    }

    private void closeProgressDialog() {
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
    }

    /**
     * Starts the task on a pool thread. If STaskManager refuses the start, the user is told that a
     * task is already running.
     */
    private void startDoTask(final AppSTask task) {
        ThreadPool.getInstance().submitTask(new Runnable() {

            @Override
            public void run() {
                // On success TaskService is started with cmd 1 and asked to run in the foreground
                // with the "doing" text; completion then comes back through update.
                if (STaskManager.getInstace().startAppSTask(task)) {
                    Intent intent = new Intent(getActivity(), TaskService.class);
                    intent.putExtra("cmd", 1);
                    intent.putExtra("startForeground",
                            true);
                    intent.putExtra(
                            "msg_startForeground",
                            getString(R.string.task_doing));
                    getActivity().startService(intent);
                } else {
                    // The failure toast and dialog close are posted to mHandler rather than run on
                    // the pool thread.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            MyToast.getToast(getActivity(),
                                    getString(R.string.has_task_doing)).show();
                            closeProgressDialog();
                        }
                    });

                }
            }
        });
    }

    /**
     * Submits the task's current step and waits for its result.
     */
    @Override
    public void onSubmitTask(final AppSTask task) {
        Logger.logD(TAG, "onSubmitTask", " start submit task : {} step: {}",
                task.tid, task.curStep);

        // A one-shot observer registered for this submission that waits for observer code 6.
        STaskManager.getInstace().addObserver(new Observer() {

            @Override
            public void update(Observable observable, Object data) {
                if (data != null && data instanceof ObserverData) {
                    ObserverData obData = (ObserverData) data;

                    if (obData.what == 6) {

                        // Removes itself on the first code 6, so each submission posts at most one
                        // SUBMIT_TASK_END.
                        STaskManager.getInstace().deleteObserver(this);

                        Message msg = Message.obtain();
                        msg.what = SUBMIT_TASK_END;
                        msg.arg1 = obData.arg1;

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("data", task);
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);
                    }

                }
            }
        });

        // Registering the observer before submitting ensures that even an early result is seen.
        STaskManager.getInstace().submitAppSTask(task.tid, task.type,
                task.curStep);
    }
}
