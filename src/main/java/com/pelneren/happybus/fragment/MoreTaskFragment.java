/*
 * Shows the list of tasks the user can still accept and takes each accepted one through download
 * and acceptance. The start state comes from the parent MyAcountFragment, or later from the
 * "stask_init_finish" broadcast, and passes through dealResult. Code 1 reloads mTasks from
 * STaskManager; every other code picks a status view. Accepting a task starts its app download.
 * When AppStateReceiver reports the download done, a DOWNLOAD_FINISH message asks STaskManager to
 * accept the task. An observer then returns the outcome as an ACCEPT_FINISH message. All view
 * updates run in process, reached through mHandler.
 */
package com.pelneren.happybus.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelneren.base.BaseFragment;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.activity.AppInfoActivity;
import com.pelneren.happybus.adapter.MoreSTaskAdapter;
import com.pelneren.happybus.data.App;
import com.pelneren.happybus.data.AppSTask;
import com.pelneren.happybus.data.AppStatus;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.happybus.message.AppStateFilter;
import com.pelneren.happybus.message.AppStateReceiver;
import com.pelneren.happybus.message.BroadReceiver;
import com.pelneren.happybus.message.BroadReceiverCallback;
import com.pelneren.happybus.system.AppManager;
import com.pelneren.happybus.system.stask.STaskManager;
import com.pelneren.happybus.view.MyToast;
import com.pelneren.trace.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MoreTaskFragment extends BaseFragment implements View.OnClickListener, BroadReceiverCallback,MoreSTaskAdapter.OnMoreTaskAdapterListener,AppStateReceiver.AppStateProcessor,AdapterView.OnItemClickListener {
    final String TAG = "MoreTaskFragment";
    /**没有更多可接任务 */
    final int GET_DATA_NO_DATA = 7;
    
    /**
     * Message codes posted to mHandler. They differ from the data-ready code 1 that dealResult
     * forwards, so process can tell them apart.
     */
    final int DOWNLOAD_FINISH=8;
    final int ACCEPT_FINISH=9;
    
    /**
     * The click and itemClick strings name this class's onClick and onItemClick methods, so
     * renaming those methods breaks the wiring.
     */
    @ViewInject(id = R.id.task_more_List,itemClick="onItemClick")
    ListView mListView;
    @ViewInject(id = R.id.task_more_progress)
    View mLoading;
    @ViewInject(id = R.id.task_more_no_task_msg)
    TextView mNoTaskMsg;
    @ViewInject(id = R.id.task_more_no_task_btn, click = "onClick")
    TextView mNoTaskBtn;
    @ViewInject(id = R.id.task_more_no_task_btn2, click = "onClick")
    TextView mNoTaskBtn2;
    @ViewInject(id = R.id.task_more_no_login_img, click = "onClick")
    TextView mNoLoginImg;

    BroadReceiver mBroadReceiver;
    /**
     * The list is passed by reference to MoreSTaskAdapter. Edits here show up in the list rows,
     * and onItemClick indexes it by row position.
     */
    List<AppSTask> mTasks=new ArrayList<AppSTask>();
    MoreSTaskAdapter mMoreTaskAdapter = null;
    
    AppStateReceiver appStateReceiver;

    /**
     * Routes messages by their what code. Any other code, such as the init results other than 1,
     * is ignored here.
     */
    @Override
    public void process(Message msg) {
        if (msg.what == 1) {
            process_GET_DATA_RESULT_SUCCESS(msg);
        } else
            if(msg.what==DOWNLOAD_FINISH){
                process_DOWNLOAD_FINISH(msg);
            }else if(msg.what==ACCEPT_FINISH){
                process_ACCEPT_FINISH(msg);
            }

    }

    
    /**
     * arg1 carries the accept outcome copied from the STaskManager observer, and only 1 counts as
     * success. On success the list is rebuilt from STaskManager, so the accepted task is no longer
     * listed.
     */
    private void process_ACCEPT_FINISH(Message msg) {
        AppSTask task=msg.getData().getParcelable("data");
        if(msg.arg1==1){
            synchronized (mTasks) {
                mTasks.clear();
                mTasks.addAll(STaskManager.getInstace().getMoreAppSTasks());
                if(mTasks.size()>0){
                    setListView();
                }else{
                    setResultView(GET_DATA_NO_DATA);
                }
            }
            
            // The parent is switched to page 1 only while this fragment is the visible page, so a
            // background accept does not change pages.
            if (getUserVisibleHint()) {
                ((MyAcountFragment)getParentFragment()).gotoPage(1,true);
            }
            
            MyToast.getToast(getActivity(), getActivity().getString(R.string.task_accept_success)).show();

            STaskManager.getInstace().saveAcceptedAppSTask(task.tid);
        }else{
            // On failure the task is marked locState 3 and its row is redrawn from the app's
            // current status and progress.
            task.locState = 3;
            if (mMoreTaskAdapter != null) {
                mMoreTaskAdapter.updateDownloadState(mListView, task.app.getPkgName(),
                        task.app.getStatus().ordinal(), task.app.getProgress());
            }
            MyToast.getToast(getActivity(), getActivity().getString(R.string.task_accept_fail)).show();
        }
        
    }


    /**
     * Each reload replaces the whole list rather than merging it. An empty result shows the
     * GET_DATA_NO_DATA view instead of an empty list.
     */
    private void process_GET_DATA_RESULT_SUCCESS(Message msg) {
        synchronized (mTasks) {
            mTasks.clear();
            mTasks.addAll(STaskManager.getInstace().getMoreAppSTasks());
            if(mTasks.size()>0){
                setListView();
            }else{
                setResultView(GET_DATA_NO_DATA);
            }
        }
    }

    /**
     * The call button opens the dialer with the number filled in, and the retry and login buttons
     * hand off to the parent fragment.
     */
    @Override
    public void onClick(View v) {
        if (v == mNoTaskBtn) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:400-000-0000"));
            getActivity().startActivity(intent);

        } else if (v == mNoTaskBtn2) {
            ((MyAcountFragment) getParentFragment()).retryGetData();

        } else if (v == mNoLoginImg) {
            ((MyAcountFragment) getParentFragment()).login();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_more_layout);
    }

    /**
     * Receivers are unregistered while getActivity() is still usable, before the superclass
     * teardown runs.
     */
    @Override
    public void onDestroy() {
        unregisterBroadcast();
        mTasks.clear();
        if (mMoreTaskAdapter != null) {
            mMoreTaskAdapter.clearListMap();
            mMoreTaskAdapter.getDataList().clear();
        }
        super.onDestroy();
    }

    @Override
    public void initFragmentView(View view) {
        registerTaskRefreshBroadcast();
        int  ret = ((MyAcountFragment) getParentFragment()).getInitResult();
        dealResult(ret);
    }

    @Override
    public void onReceive(Intent paramIntent) {
        // A missing "init_result" extra yields -1, which dealResult ignores.
        if (paramIntent.getAction().equals("stask_init_finish")) {
            int ret = paramIntent.getIntExtra("init_result", -1);
            Logger.logD(TAG, "onReceive", "BROADCAST_ACTION_STASK_REFRESH ret=" + ret);
            dealResult(ret);
        }
    }

    /**
     * For example, ret 5 shows the login prompt straight away. ret 1 goes through mHandler as
     * message 1 to process_GET_DATA_RESULT_SUCCESS, which shows either the list or code 7, the
     * no-tasks view. Other values change nothing.
     */
    private void dealResult(int ret) {
        switch (ret) {
        case 0:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            setResultView(ret);
            break;
        case 1:{
            mHandler.sendEmptyMessage(ret);
            break;
        }
        default:
            break;
        }
    }

    /**
     * The null checks keep each receiver registered at most once while this fragment lives.
     */
    private void registerTaskRefreshBroadcast() {
        if (mBroadReceiver == null) {
            mBroadReceiver = new BroadReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("stask_init_finish");
            getActivity().registerReceiver(mBroadReceiver, intentFilter);
        }
        
        if(appStateReceiver==null){
            appStateReceiver=new AppStateReceiver(this);
            IntentFilter in=new AppStateFilter();
            getActivity().registerReceiver(appStateReceiver, in);
        }
    }

    /**
     * Fields are reset to null so a later registerTaskRefreshBroadcast call can register again.
     */
    private void unregisterBroadcast() {
         if (mBroadReceiver != null) {
             getActivity().unregisterReceiver(mBroadReceiver);
             mBroadReceiver = null;
         }
         if(appStateReceiver!=null){
             getActivity().unregisterReceiver(appStateReceiver);
             appStateReceiver.closeReciver();
             appStateReceiver=null;
         }
    }

    /**
     * Every visible branch empties mTasks first, so the list never holds tasks while a status view
     * is shown. Codes -1 and 0 show the loading spinner, 2 shows a network error with retry, 3, 4
     * and 6 show a fetch failure with retry, 5 shows the login prompt, and 7 shows no tasks with
     * the call button.
     */
    private void setResultView(int ret) {
        mTasks.clear();
        switch (ret) {
        case -1:
        case 0:
            mNoTaskBtn.setVisibility(View.GONE);
            mNoTaskBtn2.setVisibility(View.GONE);
            mNoTaskMsg.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            mLoading.setVisibility(View.VISIBLE);
            mNoLoginImg.setVisibility(View.GONE);
            break;
        case 2:
            mNoTaskMsg.setText(R.string.net_error);
            mNoTaskBtn2.setVisibility(View.VISIBLE);
            mNoTaskBtn.setVisibility(View.INVISIBLE);
            mNoTaskMsg.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mLoading.setVisibility(View.GONE);
            mNoLoginImg.setVisibility(View.GONE);
            break;
        case 3:
        case 4:
        case 6:
            mNoTaskMsg.setText(R.string.get_task_fail);
            mNoTaskBtn2.setVisibility(View.VISIBLE);
            mNoTaskBtn.setVisibility(View.INVISIBLE);
            mNoTaskMsg.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mLoading.setVisibility(View.GONE);
            mNoLoginImg.setVisibility(View.GONE);
            break;
        case 5:
            mNoTaskBtn2.setVisibility(View.INVISIBLE);
            mNoTaskBtn.setVisibility(View.INVISIBLE);
            mNoTaskMsg.setText(R.string.get_task_fail_no_login);
            // Only the login image is shown for this case; the message text is set but left
            // hidden.
            mNoTaskMsg.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            mLoading.setVisibility(View.GONE);
            mNoLoginImg.setVisibility(View.VISIBLE);
            break;
            
            
        case GET_DATA_NO_DATA:
            mNoTaskBtn2.setVisibility(View.INVISIBLE);
            mNoTaskBtn.setVisibility(View.VISIBLE);
            mNoTaskMsg.setText(R.string.no_task_publish);
            mNoTaskMsg.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mLoading.setVisibility(View.GONE);
            mNoLoginImg.setVisibility(View.GONE);
            break;
            
            

        default:
            break;
        }
    }

    @TargetApi(11)
    private void setListView() {
        mNoTaskBtn.setVisibility(View.GONE);
        mNoTaskBtn2.setVisibility(View.GONE);
        mNoTaskMsg.setVisibility(View.GONE);
        mLoading.setVisibility(View.GONE);
        mNoLoginImg.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        // setLayerType exists only from API 11, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mListView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // The adapter is created once and then reused, with only its data swapped on later
        // reloads.
        if (mMoreTaskAdapter == null) {
            mMoreTaskAdapter = new MoreSTaskAdapter(mTasks, getActivity(), this);
            mListView.setAdapter(mMoreTaskAdapter);
        } else {
            mMoreTaskAdapter.setDataList(mTasks);
        }
        
        // Each time the list is shown, downloads resume for tasks that STaskManager still holds as
        // accepting.
        startDownload();
    }





    /**
     * Called by the adapter and by startDownload. The task is recorded as accepting and marked
     * locState 1. If its app is already downloaded, no status update will arrive, so
     * DOWNLOAD_FINISH is posted here directly.
     */
    @Override
    public void onAccepte(AppSTask task) {
        if (task != null) {
            Logger.logD(TAG, "onDownload", "start task app download appname={}", task.app.getName());

            STaskManager.getInstace().updateAcceptingSTask(task);
            task.locState = 1;

            App app = task.app;
            if (app.getStatus() == AppStatus.STATUS_DOWNLOADED) {
                Message msg = Message.obtain();
                msg.what = DOWNLOAD_FINISH;
                Bundle bundle = new Bundle();
                bundle.putString("pkg", app.getPkgName());
                msg.setData(bundle);
                mHandler.sendMessage(msg);
                Logger.logD(TAG, "onDownload", "appname={} is downloaded ,direct accept",  app.getName());
            }
        }
    }
    
    
    /**
     * A null or empty accepting list only logs.
     */
    private void startDownload(){
        
        List<AppSTask> list=STaskManager.getInstace().getAcceptingSTask();
        
        if(list==null||list.size()==0){
            Logger.logD(TAG, "startDownload", "accepting task size="+0);
        }else{
            Logger.logD(TAG, "startDownload", "accepting task size="+list.size());
            
            for (AppSTask appSTask : list) {
                onAccepte(appSTask);
                
                // addDownloadTask is called even for apps that onAccepte found already downloaded.
                AppManager.getInstance().addDownloadTask(appSTask.app);
            }
        }
    }

    /**
     * Updates for packages that belong to no known task are dropped.
     */
    @Override
    public void statusUpdated(String pkg, int status, int progress) {
        AppSTask task = STaskManager.getInstace().getAppSTaskByPkgName(pkg);
    
        if (task != null) {
            if (mMoreTaskAdapter != null) {
                mMoreTaskAdapter.updateDownloadState(mListView, pkg, status, progress);
            }
    
    
            // Reaching the downloaded status starts the accept step through the same
            // DOWNLOAD_FINISH path that onAccepte uses.
            if (status == AppStatus.STATUS_DOWNLOADED.ordinal()) {
                Logger.logD(TAG, "statusUpdated", "pkg:{} download finish",pkg);
    
                Message msg = Message.obtain();
                msg.what =DOWNLOAD_FINISH;
                Bundle bundle = new Bundle();
                bundle.putString("pkg", pkg);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
    
    
            }
    
    
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is used directly as an index into mTasks, which relies on the adapter showing
        // that same list in order.
        AppSTask task=mTasks.get(position);
        App app = task.app;
            
        StringBuilder stringBuilder=new StringBuilder();
        // The description sent to the detail page is the requirement label plus the title, then a
        // new line, then the reward label plus the awards.
        stringBuilder.append(getString(R.string.task_require)).append(task.title).append("\n");
        stringBuilder.append(getString(R.string.task_reward)).append(task.awards);
        
        if (app != null) {
            goToAppInfoPage(app,stringBuilder.toString());
        }
    }
    
    
    private void goToAppInfoPage(App app,String taskDes) {
        Logger.logI(TAG, "goToAppInfoPage  ", "App is " + app);
        Intent in = new Intent(getActivity(), AppInfoActivity.class);
        in.putExtra("is_task", true);
        in.putExtra("app_tag", app);
        in.putExtra("app_task_des", taskDes);

        startActivity(in);
    }


    /**
     * Cancelling records the task back in STaskManager and pauses its app's download through
     * AppManager.
     */
    @Override
    public void onCancle(AppSTask appSTask) {
        STaskManager.getInstace().updateAcceptingSTask(appSTask);
        AppManager.getInstance().pauseDownloadTask(appSTask.app, true);
    }


    /**
     * The task is looked up by package name from the message. The observer is registered before
     * acceptAppSTask is called, so a notification raised during that call is still caught.
     */
    private void process_DOWNLOAD_FINISH(Message msg) {
        String pkg = msg.getData().getString("pkg");
        final AppSTask task = STaskManager.getInstace().getAppSTaskByPkgName(pkg);
   
        // Wait for the accept result, then hand it to the handler
        STaskManager.getInstace().addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (data != null && data instanceof ObserverData) {
                    ObserverData ob = (ObserverData) data;
                    Logger.logI(TAG, "accept task  ", "ob.arg1:{} ", ob.arg1);
                    // Only notifications with what 7 are treated as the accept result; any other
                    // notification leaves the observer registered.
                    if (ob.what == 7) {

                        // The log marks arg1 0 as "F" and any other value as "S".
                        STaskManager.getInstace().addAcceptTaskLog(1, task, ob.arg1 == 0 ? "F":"S");

                        // The observer removes itself after the first result, so each accept
                        // produces exactly one ACCEPT_FINISH.
                        STaskManager.getInstace().deleteObserver(this);
                        
                        Message msg = Message.obtain();
                        msg.what = ACCEPT_FINISH;
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("data", task);
                        msg.setData(bundle);
                        msg.arg1=ob.arg1;
                        // The result goes back through mHandler, not straight into the views, so
                        // process_ACCEPT_FINISH does all the view work.
                        mHandler.sendMessage(msg);

                    }
                }
            }
        });
   
        STaskManager.getInstace().acceptAppSTask(task);
    }


}
