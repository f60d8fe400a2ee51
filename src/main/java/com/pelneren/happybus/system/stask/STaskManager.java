/*
 * Loads the catalogue of app tasks from a downloaded task database and sorts them into the user's
 * own list, a "more" list of tasks not yet taken, and a finished list. Accepted, accepting and
 * success records are kept in a separate "db_difi" database. Server requests go through
 * TaskManager with mHandle, and each reply comes back to handleMessage, whose what code picks the
 * processing method. Those methods rebuild the lists and notify Observers with an ObserverData
 * whose what field names the event. initTotalAppSTasks must fill the catalogue before server
 * replies are processed, because list rebuilding and accepting-record lookups resolve every task
 * id against it.
 */
package com.pelneren.happybus.system.stask;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelneren.happybus.MyApplication;
import com.pelneren.happybus.data.AcceptedSTask;
import com.pelneren.happybus.data.AcceptingSTask;
import com.pelneren.happybus.data.AppSTask;
import com.pelneren.happybus.data.AppStatus;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.happybus.data.RequestBean.RequestBean;
import com.pelneren.happybus.data.RequestBean.RequestTaskAcceptBean;
import com.pelneren.happybus.data.RequestBean.RequestTaskAcceptedBean;
import com.pelneren.happybus.data.RequestBean.RequestTaskSubmitBean;
import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;
import com.pelneren.happybus.data.ResponseBean.ResponseTaskAcceptBean;
import com.pelneren.happybus.data.ResponseBean.ResponseTaskAcceptedBean;
import com.pelneren.happybus.data.ResponseBean.ResponseTaskBean;
import com.pelneren.happybus.data.ResponseBean.ResponseTaskSubmitBean;
import com.pelneren.happybus.data.STask;
import com.pelneren.happybus.data.STaskStep;
import com.pelneren.happybus.data.SuccessSTask;
import com.pelneren.happybus.log.ActionLog;
import com.pelneren.happybus.log.LogResource;
import com.pelneren.happybus.system.AcountManager;
import com.pelneren.happybus.system.AppManager;
import com.pelneren.happybus.system.ClientManager;
import com.pelneren.happybus.system.DataManager;
import com.pelneren.happybus.task.DownloadFileTask;
import com.pelneren.happybus.task.TaskGenerator;
import com.pelneren.happybus.util.MyPreference;
import com.pelneren.happybus.util.RequestHelper;
import com.pelneren.happybus.util.ThreadHandler;
import com.pelneren.io.FileHelper;
import com.pelneren.ormdb.ConditionBuilder;
import com.pelneren.ormdb.DBManager;
import com.pelneren.ormdb.Dao;
import com.pelneren.task.TaskManager;
import com.pelneren.trace.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * Both a java.util.Observable, which pushes ObserverData events to the UI side, and the Handler
 * callback that receives the replies of queued requests.
 */
public class STaskManager extends Observable implements Handler.Callback {
    final String TAG = "STaskManager";
    Context mCtx;
    /**
     * Volatile so the double-checked locking in getInstace publishes a fully built instance to
     * other threads.
     */
    private static volatile STaskManager instance;
    /**
     * Created by init and dropped by closeSTaskMonitor. While it is null, startAppSTask returns
     * false.
     */
    AppSTaskMonitor appSTaskMonitor;
    /**
     * Gates handleMessage. Between closeSTaskMonitor and the next init, replies that arrive are
     * dropped unprocessed.
     */
    boolean isInit = false;
    /**
     * Created once and reused by later init calls. Every request queued by this class except
     * getCanDoSTask passes this handler so its reply lands in handleMessage.
     */
    Handler mHandle;
    
    /**
     * task lists
     */
    ArrayList<AppSTask> myAppStasks = new ArrayList<AppSTask>();
    /**
     * Every server-accepted task found in the catalogue, including finished ones and ones whose
     * app is neither installed nor downloaded. acceptAppSTask uses it to decide between a purely
     * local move and a server request.
     */
    ArrayList<AppSTask> myAppStasksServer = new ArrayList<AppSTask>();
    /**
     * Filled lazily from totalAppStaskList by getMoreAppSTasks whenever it is empty, and changed
     * in place by accept and remove calls.
     */
    ArrayList<AppSTask> moreAppStasks = new ArrayList<AppSTask>();
    ArrayList<AppSTask> finishedAppStasks = new ArrayList<AppSTask>();
    /**
     * Catalogue keyed by task id. totalAppStaskList holds the same objects in database sort order,
     * so a change to one entry shows in both.
     */
    Map<Long, AppSTask> totalAppStasks = new HashMap<Long, AppSTask>();
    ArrayList<AppSTask> totalAppStaskList = new ArrayList<AppSTask>();
    /**
     * Maps an app package name to a task id. When two tasks share a package, the later one loaded
     * overwrites the earlier mapping.
     */
    Map<String, Long> staskPackgeIdMap = new HashMap<String, Long>();
    /**
     * Set when the server reports an accepted-task list with no tasks. Only init clears it again.
     */
    boolean isNewMode = false;
    boolean hasStaskTodoTag = false;
    boolean hasNewMoreStaskTag = false;
    /**
     * Cache of task id to accept time in milliseconds. It is reloaded from db_difi only while
     * empty, and setMyAppSTaskList clears it before each rebuild.
     */
    Map<Long, Long> acceptedSTask = new HashMap<Long, Long>();

    
    /**
     * File name resolved under the client's database directory. updateSTaskSqlData downloads to
     * it, and initTotalAppSTasks and getCanDoSTask open it as version 1.
     */
    final String STASK_SQL_NAME = "stask.db";
    final String STASK_TEMPLATE_NAME = "stask_template.txt";
    
    /**
     * Lazy singleton with double-checked locking on the class object. The first caller pays for
     * construction, including init.
     */
    public static STaskManager getInstace() {
        if (instance == null) {
            synchronized (STaskManager.class) {
                if (instance == null) {
                    // Built with the application-wide context, so the singleton keeps no
                    // shorter-lived context alive.
                    instance = new STaskManager(MyApplication.getInstans());
                }
            }
        }
        return instance;
    }
    
    /**
     * Public, so separate instances can exist. Each one runs init and gets its own monitor and
     * lists.
     */
    public STaskManager(Context context) {
        mCtx = context;
        init();
    }
    
    /**
     * Idempotent under the instance lock: a second call returns at once, so the monitor is not
     * recreated and the tags are not reset.
     */
    public void init() {
        synchronized (this) {
            if(isInit){
                return;
            }
            
            if (mHandle == null) {
                mHandle = ThreadHandler.getInstans().getThreadHandler(this);
            }
            // A new monitor is needed on each real init, because closeSTaskMonitor nulls the
            // previous one.
            appSTaskMonitor = new AppSTaskMonitor(mCtx, new MyOnAppSTaskMonitor());
            isInit = true;
            hasNewMoreStaskTag = false;
            hasStaskTodoTag = false;
            isNewMode = false;
        }
    }
    
    /**
     * Stops step monitoring and clears isInit, so later replies are ignored. The lists and the
     * handler are kept, so init can resume with the same data.
     */
    public void closeSTaskMonitor() {
        if (appSTaskMonitor != null) {
            appSTaskMonitor.close();
            appSTaskMonitor = null;
        }
        isInit = false;
    }
    
    private String getSTaskSqlPath() {
        return ClientManager.getInstance().getDataBasePath(STASK_SQL_NAME);
    }
    
    /**
     * java.util.Observable only delivers after setChanged, so every notification in this class
     * pairs the two calls.
     */
    private void returnObserver(int what, int b1, int b2, Object o) {
        ObserverData observerData = new ObserverData();
        observerData.what = what;
        observerData.arg1 = b1;
        observerData.arg2 = b2;
        observerData.data = o;
        setChanged();
        notifyObservers(observerData);
    }
    
    /**
     * Empties the mine, server, more and catalogue collections. finishedAppStasks,
     * staskPackgeIdMap and the accepted cache keep their contents.
     */
    public void clearData() {
        myAppStasks.clear();
        myAppStasksServer.clear();
        moreAppStasks.clear();
        totalAppStaskList.clear();
        totalAppStasks.clear();
    }
    
    /**
     * Returns the live cache map, not a copy. If db_difi has no accepted records, or cannot be
     * opened, the map stays empty and every call queries the database again.
     */
    public Map<Long, Long> getAcceptedSTask() {
        if (acceptedSTask.isEmpty()) {
            List<AcceptedSTask> acceptSTasks = getAcceptedAppSTask();
            if (acceptSTasks != null && !acceptSTasks.isEmpty()) {
                for (AcceptedSTask acceptedSTask : acceptSTasks) {
                    this.acceptedSTask.put(acceptedSTask.id, acceptedSTask.time);
                }
            }
        }
        return acceptedSTask;
    }
    
    /**
     * Returns null before the catalogue is loaded, or for an id that is not in it.
     */
    public AppSTask getAppSTaskById(long tid) {
        return totalAppStasks.get(tid);
    }

    public ArrayList<AppSTask> getFinishedAppSTasks() {
        return finishedAppStasks;
    }

    public boolean getHasStaskTodoTag() {
        return hasStaskTodoTag;
    }

    public boolean getMoreStaskNewTag() {
        return hasNewMoreStaskTag;
    }

    /**
     * Recomputes only when the list is empty. For example, when every catalogue task is already
     * mine, the result stays empty and each call runs setMoreAppSTask again.
     */
    public ArrayList<AppSTask> getMoreAppSTasks() {
        if (moreAppStasks.size() == 0 && totalAppStaskList != null && totalAppStaskList.size() > 0) {
            setMoreAppSTask(totalAppStaskList);
        }
        return moreAppStasks;
    }

    /**
     * Counts catalogue entries, not only the tasks that are available to take.
     */
    public int getAllSTaskSize() {
        return (totalAppStaskList != null) ? totalAppStaskList.size() : 0;
    }

    public ArrayList<AppSTask> getMyAppSTasks() {
        return myAppStasks;
    }

    /**
     * Queues a single accepted-list request with code 313. Its reply is handled by
     * process_WHAT_TASK_ACCEPTED, which rebuilds myAppStasks and notifies with what 5.
     */
    public void getMyAppSTasksFromService() {
        List<RequestBean> reqList = new ArrayList<RequestBean>();
        RequestTaskAcceptedBean requestTaskAccepted = new RequestTaskAcceptedBean();
        reqList.add(requestTaskAccepted);
        TaskGenerator generator = new TaskGenerator(mHandle, reqList, 313);
        TaskManager.getInstance().addTask(generator);
    }

    public boolean isNewMode() {
        return isNewMode;
    }

    /**
     * Purely local: the task moves back to the more list with no database or server change, and
     * observers get what 7 with arg1 1 and no data. A null task does nothing.
     */
    public void removeMyAppSTask(AppSTask task) {
        if (task != null) {
            myAppStasks.remove(task);
            moreAppStasks.add(task);
            ObserverData observerData = new ObserverData();
            observerData.what = 7;
            observerData.arg1 = 1;// success
            setChanged();
            notifyObservers(observerData);
        }
    }

    /**
     * accept task: locally if the server already has it, otherwise send an accept request
     * @param asktask task to accept
     */
    public void acceptAppSTask(AppSTask asktask) {
        // A null task, or one already in my list, is ignored, so repeated taps cannot add
        // duplicates.
        if (asktask != null && !myAppStasks.contains(asktask)) {
            // The server already holds this task, so it is only moved locally and observers are
            // told at once with the task attached.
            if (myAppStasksServer.contains(asktask)) {
                myAppStasks.add(0, asktask);
                moreAppStasks.remove(asktask);
                // The accepting record is dropped and the accept time is saved, which later places
                // the task first when setMyAppSTaskList sorts by order.
                removeAcceptingSTask(asktask.tid);
                saveAcceptedAppSTask(asktask.tid);
                Logger.logE(TAG, "acceptSTask", "The task's  id  is :" + asktask.tid);
                ObserverData observerData = new ObserverData();
                observerData.what = 7;
                observerData.arg1 = 1;// success
                observerData.data = asktask;
                setChanged();
                notifyObservers(observerData);
            } else {
                // The accept request and a fresh accepted-list request go in one batch with code
                // 314. process_WHAT_TASK_ACCEPT can then rebuild myAppStasks from the same reply.
                List<RequestBean> reqList = new ArrayList<RequestBean>();
                RequestTaskAcceptBean beantask = new RequestTaskAcceptBean(asktask.tid, asktask.type);
                reqList.add(beantask);
                RequestTaskAcceptedBean requestTaskAccepted = new RequestTaskAcceptedBean();
                reqList.add(requestTaskAccepted);

                TaskGenerator generator = new TaskGenerator(mHandle, reqList, 314);
                TaskManager.getInstance().addTask(generator);
            }
        }
    }

    /**
     * Passes the stored last-modify value to the download so the server can compare it. The reply,
     * with code 323, goes to process_WHAT_TASK_DOWNLOAD_SQLITE, which saves the new value.
     */
    public void updateSTaskSqlData() {
        String lastModify = MyPreference.getSTaskSqlLastModify(mCtx);
        Logger.logD(TAG, "updateSTaskSqlData", "stask sql update  last modify: "+lastModify);
        String path = getSTaskSqlPath();
        DownloadFileTask downloadFileTask = new DownloadFileTask(mHandle,
                RequestHelper.DIFI_RES_TASK_LIST, path, lastModify, 323);
        TaskManager.getInstance().addTask(downloadFileTask);
    }
    
    /**
     * Null for a null or unmapped package. The result can also be null when the mapping survives
     * but the catalogue was cleared.
     */
    public AppSTask getAppSTaskByPkgName(String pkgName){
        return (pkgName != null && staskPackgeIdMap.containsKey(pkgName)) ? getAppSTaskById(staskPackgeIdMap.get(pkgName)) : null;
    }
    
    /**
     * Like getAppSTaskByPkgName, but a task outside myAppStasks also yields null.
     */
    public AppSTask getMyAppSTaskByPkgName(String pkgName){
        AppSTask task = null;
        if (pkgName != null && staskPackgeIdMap.containsKey(pkgName)) {
            task = getAppSTaskById(staskPackgeIdMap.get(pkgName));
            if (!myAppStasks.contains(task)) {
                task = null;
            }
        }
        return task;
    }
    
    /** 
     * save accepted stask with its accept time
    */
    public void saveAcceptedAppSTask(long tid) {
        // Insert or update keyed by task id: accepting the same task again overwrites its time
        // with the current clock rather than adding a row.
        Logger.logE(TAG, "saveAcceptedAppSTask", "task tid   " + tid);
        DBManager dbManager = DataManager.getInstance().getDBManager("db_difi");
        AcceptedSTask accepted = new AcceptedSTask();
        accepted.id = tid;
        accepted.time = System.currentTimeMillis();
        if(dbManager == null){
            Logger.logE(TAG, "saveAcceptedAppSTask", "getDBManager fail");
        }
        else{
            // The save methods use createDao, while the read and remove methods use getDao on the
            // same db_difi manager.
            Dao<AcceptedSTask, Long> acceptedTaskDao = dbManager.createDao(AcceptedSTask.class);
            if (acceptedTaskDao == null) {
                Logger.logE(TAG, "saveAcceptedAppSTask", "getDao fail");
            } else {
                if (acceptedTaskDao.queryById(tid) != null) {
                    acceptedTaskDao.updateByID(accepted, tid);//insertOrUpdate
                }
                else{
                    acceptedTaskDao.insert(accepted);
                }
            }
        }
    }

    /**
     * Deletes only the database row. The in-memory acceptedSTask cache keeps the entry until
     * setMyAppSTaskList clears it.
     */
    public void removeAcceptedAppSTask(long tid) {
        DBManager dbManager = DataManager.getInstance().getDBManager("db_difi");
        if(dbManager == null){
            Logger.logE(TAG, "removeAcceptedAppSTask", "getDBManager fail");
        }
        else{
            Dao<AcceptedSTask, Long> acceptedTaskDao = dbManager.getDao(AcceptedSTask.class);
            if (acceptedTaskDao == null) {
                Logger.logE(TAG, "removeAcceptedAppSTask", "getDao fail");
            } else {
                acceptedTaskDao.deleteById(tid);
            }
        }
    }
    
    /**
     * Returns null when the database or DAO is unavailable. getAcceptedSTask treats that the same
     * as an empty table.
     */
    private List<AcceptedSTask> getAcceptedAppSTask() {
        List<AcceptedSTask> data = null;
        DBManager dbManager = DataManager.getInstance().getDBManager("db_difi");
        if(dbManager == null){
            Logger.logE(TAG, "getAcceptedAppSTask", "getDBManager fail");
        }
        else{
            Dao<AcceptedSTask, Long> acceptedTaskDao = dbManager.getDao(AcceptedSTask.class);
            if (acceptedTaskDao == null) {
                Logger.logE(TAG, "getAcceptedAppSTask", "getDao fail");
            } else {
                data = acceptedTaskDao.queryAll();
            }
        }
        return data;
    } 

    /**
     * Inserts only when no row exists for the id. The first recorded type and step stay: saving id
     * 7 at step 1 and then at step 2 keeps step 1.
     */
    public void saveSuccessAppSTask(long tid, int type, int step) {
        DBManager dbManager = DataManager.getInstance().getDBManager("db_difi");
        SuccessSTask success = new SuccessSTask();
        success.id = tid;
        success.type = type;
        success.step = step;
        if(dbManager == null){
            Logger.logE(TAG, "saveSuccessAppSTask", "getDBManager fail");
        }
        else{
            Dao<SuccessSTask, Long> successTaskDao = dbManager.createDao(SuccessSTask.class);
            if (successTaskDao == null) {
                Logger.logE(TAG, "saveSuccessAppSTask", "getDao fail");
            } else {
                // Existence is checked by id alone, so a task has at most one success row whatever
                // its step.
                if (successTaskDao.queryById(success.id) == null) {
                    successTaskDao.insert(success);
                }
            }
        }
    }

    /**
     * Deletes the success row by id. Failures are only logged, so a missing database leaves the
     * row in place silently.
     */
    public void removeSuccessAppSTask(long tid) {
        DBManager dbManager = DataManager.getInstance().getDBManager("db_difi");
        if(dbManager == null){
            Logger.logE(TAG, "removeSuccessAppSTask", "getDBManager fail");
        }
        else{
            Dao<SuccessSTask, Long> successTaskDao = dbManager.getDao(SuccessSTask.class);
            if (successTaskDao == null) {
                Logger.logE(TAG, "removeSuccessAppSTask", "getDao fail");
            } else {
                successTaskDao.deleteById(tid);
            }
        }
    } 
    
    /**
     * Returns null, not an empty list, when the database or DAO cannot be obtained.
     */
    public List<SuccessSTask> getSuccessAppSTask() {
        List<SuccessSTask> data = null;
        DBManager dbManager = DataManager.getInstance().getDBManager("db_difi");
        if(dbManager == null){
            Logger.logE(TAG, "getSuccessAppSTask", "getDBManager fail");
        }
        else{
            Dao<SuccessSTask, Long> successTaskDao = dbManager.getDao(SuccessSTask.class);
            if (successTaskDao == null) {
                Logger.logE(TAG, "getSuccessAppSTask", "getDao fail");
            } else {
                data = successTaskDao.queryAll();
            }
        }
        return data;
    }

    /**
     * Answers by id only, not step, and answers false when the database cannot be opened.
     * setMyAppSTaskList uses it to mark the current step as done locally but not yet synced.
     */
    public boolean isSuccessAppSTask(long tid) {
        boolean ret = false;
        DBManager dbManager = DataManager.getInstance().getDBManager("db_difi");
        if(dbManager == null){
            Logger.logE(TAG, "removeSuccessAppSTask", "getDBManager fail");
        }
        else{
            Dao<SuccessSTask, Long> successTaskDao = dbManager.getDao(SuccessSTask.class);
            if (successTaskDao == null) {
                Logger.logE(TAG, "removeSuccessAppSTask", "getDao fail");
            } else {
                SuccessSTask temp = successTaskDao.queryById(tid);
                if (temp != null) {
                    ret = true;
                }
            }
        }
        return ret;
    } 
    
    /**
     * update the accepting task in the local db list
    */
    public void updateAcceptingSTask(AppSTask task) {
        // Requires a non-null task with a non-null app, whose status is stored as its enum ordinal
        // and restored by getAcceptingSTask through setStatus.
        DBManager dbManager = DataManager.getInstance().getDBManager("db_difi");
        AcceptingSTask acceptingTask = new AcceptingSTask();
        acceptingTask.id = task.tid;
        acceptingTask.appStatus = task.app.getStatus().ordinal();
        if(dbManager == null){
            Logger.logE(TAG, "updateAcceptingSTask", "getDBManager fail");
        }
        else{
            Dao<AcceptingSTask, Long> aStaskTaskDao = dbManager.createDao(AcceptingSTask.class);
            if (aStaskTaskDao == null) {
                Logger.logE(TAG, "updateAcceptingSTask", "getDao fail");
            } else {
                // Insert or update: each call replaces the stored status of an existing accepting
                // record.
                if (aStaskTaskDao.queryById(task.tid) != null) {
                    aStaskTaskDao.updateByID(acceptingTask, acceptingTask.id);//insertOrUpdate
                }
                else{
                    aStaskTaskDao.insert(acceptingTask);
                }
            }
        }
    }
    
    /**
     * Deletes through an id condition rather than deleteById. A missing row is simply a no-op
     * delete.
     */
    public void removeAcceptingSTask(long tid) {
        DBManager dbManager = DataManager.getInstance().getDBManager("db_difi");
        if(dbManager == null){
            Logger.logE(TAG, "removeSuccessAppSTask", "getDBManager fail");
        }
        else{
            Dao<AcceptingSTask, Long> aStaskTaskDao = dbManager.getDao(AcceptingSTask.class);
            if (aStaskTaskDao == null) {
                Logger.logE(TAG, "removeSuccessAppSTask", "getDao fail");
            } else {
                ConditionBuilder cb = aStaskTaskDao.newCondBuilder();
                cb.where("=","id", tid);
                aStaskTaskDao.deleteByCondition(cb);
            }
        }
    }
    
    /**
     * False when the database or DAO is unavailable, which callers treat as "not accepting".
     */
    public boolean isAcceptingSTask(long tid) {
        boolean ret = false;
        DBManager dbManager = DataManager.getInstance().getDBManager("db_difi");
        if(dbManager == null){
            Logger.logE(TAG, "isAcceptingSTask", "getDBManager fail");
        }
        else{
            Dao<AcceptingSTask, Long> aStaskTaskDao = dbManager.getDao(AcceptingSTask.class);
            if (aStaskTaskDao == null) {
                Logger.logE(TAG, "isAcceptingSTask", "getDao fail");
            } else {
                ConditionBuilder cb = aStaskTaskDao.newCondBuilder();
                cb.where("=","id", tid);
                AcceptingSTask temp = aStaskTaskDao.querySingleByCondition(cb);
                if (temp != null) {
                    ret = true;
                }
            }
        }
        return ret;
    }
    
    /**
     * Rebuilds accepting tasks from db_difi and deletes every record whose id is missing from the
     * catalogue. It must therefore run after initTotalAppSTasks, or every record is removed.
     */
    public List<AppSTask> getAcceptingSTask(){
        List<AppSTask> asTaskList = new ArrayList<AppSTask>();
        List<AcceptingSTask> data = new ArrayList<AcceptingSTask>();
        DBManager dbManager = DataManager.getInstance().getDBManager("db_difi");
        if(dbManager == null){
            Logger.logE(TAG, "removeSuccessAppSTask", "getDBManager fail");
        }
        else{
            Dao<AcceptingSTask, Long> aStaskTaskDao = dbManager.getDao(AcceptingSTask.class);
            if (aStaskTaskDao == null) {
                Logger.logE(TAG, "removeSuccessAppSTask", "getDao fail");
            } else {
                data = aStaskTaskDao.queryAll();
                if (data != null) {
                    for (AcceptingSTask task : data) {
                        AppSTask sTask = getAppSTaskById(task.id);
                        if (sTask == null) {
                            removeAcceptingSTask(task.id);
                        } else {
                            // Restores the saved status onto the shared catalogue object, so the
                            // change shows in all lists that hold it.
                            sTask.app.setStatus(task.appStatus);
                            asTaskList.add(sTask);
                        }
                    }
                }
            }
        }
        return asTaskList;
    }
    
    /**
     * Always reports the message as handled. Until init has run, or after closeSTaskMonitor,
     * replies are consumed but ignored.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (isInit) {
            process(msg);
        }
        return true;
    }
    
    /**
     * Routes replies by the code given to TaskGenerator or DownloadFileTask: 313 accepted list,
     * 314 accept, 315 submit, 323 task-database download. Other codes are ignored.
     */
    public void process(Message msg){
        switch(msg.what){
        case 313:
            process_WHAT_TASK_ACCEPTED(msg);
            break;
        case 314:
            process_WHAT_TASK_ACCEPT(msg);
            break;
        case 315:
            process_WHAT_TASK_SUBMIT(msg);
            break;
        case 323:
            process_WHAT_TASK_DOWNLOAD_SQLITE(msg);
            break;
        }
    }
    
    /**
     * Each failure notifies what 6 with arg1 0 and no data. Checks run in order: transport status,
     * missing body, empty list, then each submit item.
     */
    private void process_WHAT_TASK_SUBMIT(Message msg) {
        Bundle bundle = msg.getData();
        ResponseBaseBean baseBean = bundle.getParcelable("data");
        ObserverData observerData = new ObserverData();
        observerData.what = 6;
        int errorCode = bundle.getInt("status");
        if (errorCode != 0) {
            Logger.logD(TAG, "process_WHAT_TASK_SUBMIT", "error " + errorCode);
            observerData.data = null;
            observerData.arg1 = 0;
            setChanged();
            notifyObservers(observerData);
            return;
        }
        if (baseBean == null) {
            Logger.logD(TAG, "process_WHAT_TASK_SUBMIT", "request return responseData is null");
            observerData.data = null;
            observerData.arg1 = 0;// fail
            setChanged();
            notifyObservers(observerData);
            return;
        }

        Logger.logD(TAG, "process_WHAT_TASK_SUBMIT", "process receive Message :" + baseBean.mListData.size());
        if (baseBean.mListData.size() <= 0) {
            observerData.data = null;
            observerData.arg1 = 0;// fail
            setChanged();
            notifyObservers(observerData);
            return;
        }
        AppSTask temp = null;
        for (Object o : baseBean.mListData) {
            if (o instanceof ResponseTaskSubmitBean) {
                ResponseTaskSubmitBean submit = (ResponseTaskSubmitBean) o;
                // A per-item error code of 0 or 52 is processed as a result. Any other code, or a
                // missing task bean, aborts the whole reply as a failure.
                if (submit.mBeanTask == null || (submit.mIErrorCode != 0 && submit.mIErrorCode != 52) ) {
                    Logger.logD(TAG, "process_WHAT_TASK_SUBMIT", "message:{} error:{} ", submit.mStrMessage, submit.mIErrorCode);
                    observerData.data = null;
                    observerData.arg1 = 0;// error fail
                    setChanged();
                    notifyObservers(observerData);
                    return;
                } else {
                    // When a reply holds several submit items, temp ends as the last task updated,
                    // and only that task is reported.
                    temp = getAppSTaskById(submit.mBeanTask.mITaskId);
                    // An unknown task id ends the loop with temp null, which the check after the
                    // loop reports as a failure.
                    if (temp == null) {
                        break;// reported as a failure below
                    }
                    // Server state 1 means the task is finished: it moves to the finished list and
                    // loses its accepted record.
                    if (submit.mBeanTask.mITaskState == 1) {
                        temp.state = 1;
                        myAppStasks.remove(temp);
                        finishedAppStasks.add(temp);
                        removeAcceptedAppSTask(temp.tid);
                    } else {// not completed or delayed
                        // Marks the old step done, then converts the server's one-based step to an
                        // index. For example, server step 3 becomes curStep 2, and that step takes
                        // the server's delay.
                        temp.taskSteps.get(temp.curStep).state = 1;
                        temp.curStep = submit.mBeanTask.mITaskStep - 1;
                        temp.taskSteps.get(temp.curStep).residualDelay = submit.mBeanTask.mITaskDelay;
                    }
                }
            }
        }
        if (temp == null) {
            observerData.data = null;
            observerData.arg1 = 0;// fail
            setChanged();
            notifyObservers(observerData);
            return;
        }
        // all succeed
        observerData.data = temp;
        // Success notification with what 6 carries the updated task.
        observerData.arg1 = 1;
        setChanged();
        notifyObservers(observerData);
        
        // The account is refreshed after every successful submit, whether or not the task
        // finished.
        AcountManager.getInstance().requestAcountInfo();
        // The same ObserverData instance is reused: it is rewritten to what 5 carrying
        // myAppStasks, while arg1 stays 1, and sent a second time.
        if (temp.state == 1) {
            // update my task list ui
            observerData.what = 5;
            observerData.data = myAppStasks;
            setChanged();
            notifyObservers(observerData);
            Logger.logD(TAG, "process_WHAT_TASK_SUBMIT",
                    "task {} finish last step. notify update ui", temp.tid);
        }
    }

    /**
     * Failure notifications use what 7 with arg1 0. A per-item accept error also puts the server
     * code in arg2 for the observer.
     */
    private void process_WHAT_TASK_ACCEPT(Message msg) {
        Bundle bundle = msg.getData();
        ResponseBaseBean baseBean = bundle.getParcelable("data");
        ObserverData observerData = new ObserverData();
        observerData.what = 7;
        int errorCode = bundle.getInt("status");
        if (errorCode != 0) {
            Logger.logD(TAG, "process_WHAT_TASK_ACCEPT", "error " + errorCode);
            observerData.data = null;
            observerData.arg1 = 0;
            setChanged();
            notifyObservers(observerData);
            return;
        }
        if (baseBean == null) {
            Logger.logD(TAG, "process_WHAT_TASK_ACCEPT", "request return responseData is null");
            observerData.data = null;
            observerData.arg1 = 0;// fail
            setChanged();
            notifyObservers(observerData);
            return;
        }

        Logger.logD(TAG, "process_WHAT_TASK_ACCEPT", "process receive Message :" + baseBean.mListData.size());
        if (baseBean.mListData.size() <= 0) {
            observerData.data = null;
            observerData.arg1 = 0;// fail
            setChanged();
            notifyObservers(observerData);
            return;
        }
        for (Object o : baseBean.mListData) {
            if (o instanceof ResponseTaskAcceptBean) {
                ResponseTaskAcceptBean data = (ResponseTaskAcceptBean) o;
                // Items before the failing one have already been applied, so an error partway
                // through leaves earlier accepts saved locally.
                if (data.mIErrorCode != 0) {
                    Logger.logD(TAG, "process_WHAT_TASK_ACCEPT", "message:{} error:{} ",
                            data.mStrMessage, data.mIErrorCode);
                    observerData.data = null;
                    observerData.arg1 = 0;// error fail
                    observerData.arg2 = data.mIErrorCode;
                    setChanged();
                    notifyObservers(observerData);
                    return;
                } else {
                    // If the id is not in the catalogue, remove is called with null and changes
                    // nothing, but the database records are still updated.
                    moreAppStasks.remove(getAppSTaskById(data.mBeanTask.mITaskId));
                    removeAcceptingSTask(data.mBeanTask.mITaskId);// remove accepting stask in local
                    saveAcceptedAppSTask(data.mBeanTask.mITaskId);// save accepted stask to local
                    Logger.logD(TAG, "process_WHAT_TASK_ACCEPT", "accept task({}) success",
                            data.mBeanTask.mITaskId);
                }
            } else if (o instanceof ResponseTaskAcceptedBean) {
                // parse task list
                ResponseTaskAcceptedBean taskBean = (ResponseTaskAcceptedBean) o;
                // An empty or failed accepted list leaves myAppStasks as it was, so observers get
                // the previous list.
                if(taskBean.mIErrorCode == 0 && taskBean.mListTasks != null && taskBean.mListTasks.size()>0){
                    setMyAppSTaskList(taskBean.mListTasks);
                }
            }
        }
        // all succeed
        observerData.arg1 = 1;
        // Reached when no item failed, even if the reply held no accept item at all.
        observerData.data = myAppStasks;
        setChanged();
        notifyObservers(observerData);
    }

    /**
     * Failure notifications use what 5 with arg1 0. On the success path, arg1 reflects the last
     * accepted-list item in the reply.
     */
    private void process_WHAT_TASK_ACCEPTED(Message msg) {
        Bundle bundle = msg.getData();
        ResponseBaseBean baseBean = bundle.getParcelable("data");
        ObserverData observerData = new ObserverData();
        observerData.what = 5;
        int errorCode = bundle.getInt("status");
        if (errorCode != 0) {
            Logger.logD(TAG, "process_WHAT_TASK_ACCEPTED", "error " + errorCode);
            observerData.data = null;
            observerData.arg1 = 0;
            setChanged();
            notifyObservers(observerData);
            return;
        }
        if (baseBean == null) {
            Logger.logD(TAG, "process_WHAT_TASK_ACCEPTED", "request return responseData is null");
            observerData.data = null;
            observerData.arg1 = 0;// fail
            setChanged();
            notifyObservers(observerData);
            return;
        }

        Logger.logD(TAG, "process_WHAT_TASK_ACCEPTED", "process receive Message :" + baseBean.mListData.size());
        if (baseBean.mListData.size() <= 0) {
            observerData.data = null;
            observerData.arg1 = 0;// fail
            setChanged();
            notifyObservers(observerData);
            return;
        }
        for (Object o : baseBean.mListData) {
            if (!(o instanceof ResponseTaskAcceptedBean)) {
                continue;
            }
            ResponseTaskAcceptedBean data = (ResponseTaskAcceptedBean) o;
            if (data.mIErrorCode != 0) {
                observerData.arg1 = 0;// error fail
            }else{
                observerData.arg1 = 1;// success
                // A non-empty list rebuilds all three lists from the server's tasks.
                if (data.mListTasks != null && data.mListTasks.size()>0) {//parse task list   
                    setMyAppSTaskList(data.mListTasks);
                }
                else{//no task in server
                    // When the server has no tasks for the user, myAppStasks is left as it was and
                    // only the new-mode flag is raised.
                    isNewMode = true;
                }
            }
        }

        observerData.data = myAppStasks;
        setChanged();
        notifyObservers(observerData);
    }

    /**
     * The download reports its error in arg1 and the server's last-modify string in obj. Observers
     * get what 8.
     */
    private void process_WHAT_TASK_DOWNLOAD_SQLITE(Message msg) {
        int errorcode = msg.arg1;
        String lastModify = (String) msg.obj;
        String oldModify = MyPreference.getSTaskSqlLastModify(mCtx);
        ObserverData observerData = new ObserverData();
        observerData.what = 8;
        if (errorcode == 0) {
            Logger.logD(TAG, "process_WHAT_TASK_DOWNLOAD_SQLITE", "stask sql update success! last modify: " + lastModify);
            // A new last-modify value is stored and raises the new-tasks tag. A null value, or one
            // equal to the stored value, changes neither.
            if (lastModify != null && !oldModify.equals(lastModify)) {// changed modify time, mark new stasks
                MyPreference.setSTaskSqlLastModify(mCtx, lastModify);
                setMoreStaskNewTag(true);
            }
            // Success counts only when the database file now exists. Otherwise arg1 keeps its
            // default.
            if (FileHelper.isExists(getSTaskSqlPath())) {
                observerData.arg1 = 1;
            }
        } else {
            Logger.logD(TAG, "process_WHAT_TASK_DOWNLOAD_SQLITE", "stask sql update fail! error= " + errorcode);
            observerData.arg1 = 0;
        }
        setChanged();
        notifyObservers(observerData);
    }
    
    private void setMyAppSTaskList(List<ResponseTaskBean> responseTask){
        Logger.logE(TAG, "setMyAppSTaskList", "setMyAppSTaskList");
        synchronized (myAppStasks) {
            myAppStasks.clear();
            myAppStasksServer.clear();
            finishedAppStasks.clear();
            acceptedSTask.clear();
            if (totalAppStasks.size() == 0 || responseTask == null || responseTask.size() == 0) return;
            
            setHasStaskTodoTag(false);
            getAcceptedSTask();
            for (ResponseTaskBean task : responseTask) {
                AppSTask temp = totalAppStasks.get(task.mITaskId);
                if (temp != null) {
                    // A task with a saved accept time takes that time as its sort order. Tasks
                    // without one keep whatever order they had.
                    if (acceptedSTask.containsKey(temp.tid)) {
                        long time = acceptedSTask.get(temp.tid);
                        Logger.logD(TAG, "setMyAppSTaskList", "task time{}", time);
                        temp.setOrder(time);
                    }
                    Logger.logD(TAG, "setMyAppSTaskList", "task appName{}", temp.app.getName());
                    // Added to the server list before the step check, so a task with an
                    // out-of-range step still counts as held by the server.
                    myAppStasksServer.add(temp);
                    temp.curStep = task.mITaskStep - 1;
                    // With steps = 3, server step 4 gives curStep 3, which is kept only if the
                    // task is finished. Server step 5 gives curStep 4, which is always skipped.
                    if (temp.curStep > temp.steps || (temp.curStep == temp.steps && task.mITaskState != 1)) {
                        Logger.logD(TAG, "setMyAppSTaskList",
                                "task app{} error,task.curStep>=task.steps", temp.app.getName());
                        continue;
                    }
                    if (task.mITaskState == 1) {
                        finishedAppStasks.add(temp);
                        Logger.logD(TAG, "setMyAppSTaskList",
                                "task app{} is finish all step, add to finished list", temp.app.getName());
                        temp.state = 1;//finished task, all step finished
                    } else {//task not finished
                        // The current step takes the server's remaining delay before the per-step
                        // loop below sets every step's state.
                        temp.taskSteps.get(temp.curStep).residualDelay = task.mITaskDelay;
                        Logger.logI(TAG, "setMyAppSTaskList", "taskDelay:{}   responseTaskDelay:{}", temp.taskSteps.get(temp.curStep).residualDelay, task.mITaskDelay);
                        // Steps before curStep get locState 3 and delay 0, later steps get
                        // locState 0 and delay -1, and the current step gets locState 4 when a
                        // success record exists. For example, with steps 3 and curStep 1, step 0
                        // is done, step 2 is locked, and step 1 depends on the record.
                        for (int i = 0; i < temp.steps; ++i) {
                            AppSTask.AppSTaskStep step = (AppSTask.AppSTaskStep) temp.taskSteps.get(i);
                            if (i < temp.curStep) {// old step all finished
                                step.locState = 3;
                                step.state = 1;
                                step.residualDelay = 0;
                            } else if (i > temp.curStep) {//step not can do
                                step.locState = 0;
                                step.state = 0;
                                step.residualDelay = -1;
                            } else if (i == temp.curStep) {//current step
                                if (isSuccessAppSTask(temp.tid)) {// done locally, waiting for sync
                                    step.locState = 4;
                                    step.state = 0;
                                    step.residualDelay = 0;
                                } else {
                                    step.locState = 0;
                                    step.state = 0;
                                    step.residualDelay = task.mITaskDelay;
                                }
                            }
                        }
                        if (task.mITaskState == 0
                                && task.mITaskDelay == 0) {// no delay, there is a task to do
                            setHasStaskTodoTag(true);
                        }

                        // Only tasks whose app is installed or downloaded enter my list. Others
                        // stay in the server list only.
                        if (temp.app.getStatus() == AppStatus.STATUS_INSTALLED) {
                            // An installed app ends the accepting phase: the record is deleted and
                            // the status reset to idle.
                            if (isAcceptingSTask(temp.tid)) {
                                removeAcceptingSTask(temp.tid);
                                temp.app.setStatus(AppStatus.STATUS_IDLE);
                            }
                            temp.locState = 2;
                            myAppStasks.add(temp);// my task list
                        } else if (temp.app.getStatus() == AppStatus.STATUS_DOWNLOADED) {
                            // Downloaded but not installed tasks are also listed as mine, with the
                            // same locState 2.
                            temp.locState = 2;
                            myAppStasks.add(temp);// my task list
                        } else {
                            // Such tasks remain in myAppStasksServer, so acceptAppSTask can still
                            // move them locally later.
                            Logger.logD(TAG, "setMyAppSTaskList",
                                    "task app{} not install and has no install packge,not add to my app list",
                                    temp.app.getName());
                        }
                    }
                }
            }
            
            // Sorts by order, largest first. For example, orders 200 and 100 list the task with
            // 200 first, so the most recently accepted task leads.
            Collections.sort(myAppStasks, new Comparator<AppSTask>() {
                public int compare(AppSTask object1, AppSTask object2) {
                    return object2.order > object1.order ? 1 : (object2.order < object1.order ? -1 : 0);
                }
            });
        }
    }
    
    /**
     * Keeps catalogue tasks that are not mine, not finished and not installed, in catalogue order.
     */
    private void setMoreAppSTask(ArrayList<AppSTask> more) {
        moreAppStasks.clear();
        for (AppSTask task : more) {
            if (!myAppStasks.contains(task) && !finishedAppStasks.contains(task)
                    && task.app.getStatus() != AppStatus.STATUS_INSTALLED) {
                moreAppStasks.add(task);
            }
        }
        Logger.logD(TAG, "setMoreAppSTask", "more task size=" + moreAppStasks.size());
    }

    /**
     * Reloads the catalogue under both the instance lock and the map lock, clearing every list
     * first. Any false return leaves the lists empty or only partly filled.
     */
    public boolean initTotalAppSTasks() {
        synchronized (this) {
            synchronized (totalAppStasks) {
                totalAppStasks.clear();
                moreAppStasks.clear();
                myAppStasks.clear();
                finishedAppStasks.clear();
                staskPackgeIdMap.clear();
                totalAppStaskList.clear();
                    // Opens the downloaded task database as version 1. A missing or unreadable
                    // file ends in a false return.
                    DBManager dbManager = DataManager.getInstance().openDB(STASK_SQL_NAME, 1);
                    try{
                        if(dbManager == null){
                            Logger.logD(TAG, "initTotalAppSTasks", "open task db fail");
                            return false;
                        }
                        else{
                            Dao<STask, Long> taskDao = dbManager.createDao(STask.class);
                            if (taskDao == null) {
                                Logger.logD(TAG, "initTotalAppSTasks", "get dao fail");
                                return false;
                            }
                            Dao<STaskStep, Long> stepDao = dbManager.createDao(STaskStep.class);
                            if (stepDao == null) {
                                Logger.logD(TAG, "initTotalAppSTasks", "get dao fail");
                                return false;
                            }
                            dbManager.open();
                            
                            ConditionBuilder cb = taskDao.newCondBuilder();
                            // Tasks are read ordered by the sort_no column, and totalAppStaskList
                            // keeps that order.
                            cb.order("sort_no", true);
                            List<STask> sTasksList = taskDao.queryByCondition(cb);
                            if(sTasksList == null || sTasksList.size() == 0){
                                dbManager.close();
                                return false;
                            }
                            for (STask sTask : sTasksList) {
                                AppSTask appSTask = new AppSTask();
                                appSTask.copy(sTask);
                                // Tasks with no steps, or whose first step names a package unknown
                                // to AppManager, are skipped entirely.
                                appSTask.initSTaskSteps(stepDao);
                                if (appSTask.taskSteps != null && appSTask.taskSteps.size() != 0) {
                                    appSTask.app = AppManager.getInstance().getAppByPackageName(
                                            appSTask.taskSteps.get(0).object);
                                    if (appSTask.app != null) {
                                        // Status is chosen in order: installed, complete apk on
                                        // disk, otherwise partial progress from a .temp file.
                                        if (AppManager.getInstance().isAppInstalled(
                                                appSTask.app.getPkgName())) {
                                            appSTask.app
                                                    .setStatus(AppStatus.STATUS_INSTALLED);
                                        } else if (FileHelper
                                                .isExists(ClientManager.getInstance()
                                                        .getDownloadAkpPath(appSTask.app))) {
                                            appSTask.app
                                                    .setStatus(AppStatus.STATUS_DOWNLOADED);
                                            appSTask.app.setProgress(100);
                                        } else {
                                            String tempPath = ClientManager.getInstance()
                                                    .getDownloadAkpPath(appSTask.app)
                                                    + ".temp";
                                            long size = 0;
                                            if (FileHelper.isExists(tempPath)) {
                                                size = FileHelper
                                                        .getFileSize(tempPath);
                                            }
                                            // Progress is the temp file size as a percentage of
                                            // the apk size. For example, 30 MB of 60 MB gives 50.
                                            // A zero apk size throws, which the catch turns into a
                                            // false return.
                                            int progress = (int) (size * 100 / appSTask.app
                                                    .getApkSize());
                                            appSTask.app.setProgress(progress);
                                            // A temp file at full size is renamed to the final apk
                                            // path and the app counts as downloaded.
                                            if (progress == 100) {
                                                FileHelper
                                                        .renameFile(
                                                                tempPath,
                                                                ClientManager
                                                                        .getInstance()
                                                                        .getDownloadAkpPath(
                                                                                appSTask.app));
                                                appSTask.app
                                                        .setStatus(AppStatus.STATUS_DOWNLOADED);
                                            }
                                        }
                                        // An existing accepting record gives locState 1. Every
                                        // other task starts at 0.
                                        if (isAcceptingSTask(appSTask.tid)) {
                                            appSTask.locState = 1;
                                        } else {
                                            appSTask.locState = 0;
                                        }
                                        totalAppStasks.put(appSTask.tid, appSTask);
                                        // The package map is filled here, so lookups by package
                                        // work only after a successful load.
                                        staskPackgeIdMap.put(appSTask.app.getPkgName(), appSTask.tid);
                                        totalAppStaskList.add(appSTask);
                                    }
                                }
                            }
                            dbManager.close();
                        }
                    }catch(Exception e){
                        // Any exception closes the database and returns false, with the lists left
                        // as far as the loop had filled them.
                        Logger.logD(TAG, "initTotalAppSTasks", e.toString());
                        if(dbManager != null)
                            dbManager.close();
                        return false;
                    }
            }
        }
        return true;
    }
    
    /**
     * open stask
    */
    public boolean startAppSTask(AppSTask os) {
        // Delegates to the monitor, whose completion callback notifies observers with what 17.
        if (appSTaskMonitor != null) {
            return appSTaskMonitor.startSTask(os);
        }
        return false;
    }

    /**
     * The step is sent one-based, so curStep 0 is submitted as step 1. The reply, with code 315,
     * is handled by process_WHAT_TASK_SUBMIT.
     */
    public void submitAppSTask(long taskId, int state, int curStep) {
        List<RequestBean> reqList = new ArrayList<RequestBean>();
        RequestTaskSubmitBean beantask = new RequestTaskSubmitBean(taskId, state, 1, curStep + 1);
        reqList.add(beantask);

        TaskGenerator generator = new TaskGenerator(mHandle, reqList, 315);
        TaskManager.getInstance().addTask(generator);
    }

    // finish step callback
    class MyOnAppSTaskMonitor implements AppSTaskMonitor.OnAppSTaskMonitor {
        /**
         * Relays the monitor's result as what 17, with arg1 1 on success or 0 on failure, and the
         * task as data.
         */
        @Override
        public void onDoTaskFinish(boolean success, AppSTask asTask) {
            ObserverData observerData = new ObserverData();
            observerData.what = 17;
            observerData.arg1 = success ? 1 : 0;
            observerData.data = asTask;
            setChanged();
            notifyObservers(observerData);
        }
    }
    
    // asks the server for accepted tasks and reports the best task that can be done now
    public void getCanDoSTask() {
        // Needs the app database, at least one app and the task database on disk. Otherwise it
        // reports what 19 with arg1 0 without contacting the server.
        if (!FileHelper.isExists(AppManager.getInstance().getAppSqlPath())
                || AppManager.getInstance().getAllAppNum() == 0
                || !FileHelper.isExists(getSTaskSqlPath())) {
            returnObserver(19, 0, 0, null);
            Logger.logD(TAG, "getCanDoSTask", "app or stask sqlite is not exist...");
            return;
        }
        // Uses its own callback, so this accepted-list reply never goes through process() and
        // leaves the stored lists untouched.
        Handler handler = ThreadHandler.getInstans().getThreadHandler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                if (msg.what == 313) {
                    Bundle bundle = msg.getData();
                    ResponseBaseBean baseBean = bundle.getParcelable("data");
                    int errorCode = bundle.getInt("status");
                    if (errorCode != 0 || baseBean == null
                            || baseBean.mListData.size() <= 0) {
                        Logger.logD(TAG, "getCanDoSTask", "error " + errorCode);
                        returnObserver(19, 0, 0, null);
                        return false;
                    }
                    // Only the first item of the reply is examined. Any other first item falls
                    // through to the failure report.
                    if (baseBean.mListData.get(0) instanceof ResponseTaskAcceptedBean) {
                        ResponseTaskAcceptedBean taskAccepted = (ResponseTaskAcceptedBean) baseBean.mListData.get(0);
                        if (taskAccepted.mIErrorCode != 0 || taskAccepted.mListTasks == null
                                || taskAccepted.mListTasks.size() <= 0) {
                            returnObserver(19, 0, 0, null);// no can do
                            return false;
                        }
                        DBManager dbManager = DataManager.getInstance().openDB(STASK_SQL_NAME, 1);
                        try{
                            if (dbManager == null) {
                                Logger.logD(TAG, "getCanDoSTask", "open task db fail");
                                returnObserver(19, 0, 0, null);
                                return false;
                            }
                            Dao<STask, Long> taskDao = dbManager.createDao(STask.class);
                            if (taskDao == null) {
                                Logger.logD(TAG, "getCanDoSTask", "get dao fail");
                                returnObserver(19, 0, 0, null);
                                return false;
                            }
                            Dao<STaskStep, Long> stepDao = dbManager.createDao(STaskStep.class);
                            if (stepDao == null) {
                                Logger.logD(TAG, "getCanDoSTask", "get dao fail");
                                returnObserver(19, 0, 0, null);
                                return false;
                            }
                            dbManager.open();
                            
                            // Picks the unfinished, undelayed task whose current step has the
                            // largest quantity and whose app is installed or partly downloaded.
                            // For example, quantities 5 and 8 pick 8. Ties keep the earlier task,
                            // and a quantity of 0 is never chosen.
                            int quantity=0;
                            ResponseTaskBean ret = null;
                            for (ResponseTaskBean task : taskAccepted.mListTasks) {
                                if (task.mITaskState != 1 && task.mITaskDelay == 0) {
                                    ConditionBuilder cb = stepDao.newCondBuilder();
                                    cb.where("=", "tid", task.mITaskId);
                                    cb.and("=", "step", task.mITaskStep);
                                    STaskStep step = stepDao.querySingleByCondition(cb);
                                    if(step != null  && step.quantity > quantity
                                            && (AppManager.getInstance().isAppInstalled(step.object)
                                            || FileHelper.isExistsContain(ClientManager.getInstance().getApkDir(), step.object, ".temp"))){
                                        quantity=step.quantity;
                                        ret = task;
                                    }
                                }
                            }
                            // Builds a fresh AppSTask from the task database rather than reusing
                            // the catalogue object, with curStep set from the server's one-based
                            // step.
                            if (ret != null) {
                                STask stask = taskDao.queryById(ret.mITaskId);
                                if (stask != null) {
                                    AppSTask appSTask = new AppSTask();
                                    appSTask.copy(stask);
                                    appSTask.initSTaskSteps(stepDao);
                                    appSTask.curStep = ret.mITaskStep - 1;
                                    appSTask.app = AppManager.getInstance().getAppByPackageName(
                                            appSTask.taskSteps.get(0).object);
                                    if (appSTask.app != null) {
                                        returnObserver(19, 1, 0, appSTask);
                                        Logger.logD(TAG, "getCanDoSTask", "success! task={} app={} time={}d", appSTask.tid, appSTask.app.getName(), quantity);
                                        dbManager.close();
                                        // The success path returns here, skipping the failure
                                        // report at the end.
                                        return false;
                                    }
                                    else{
                                        Logger.logD(TAG, "getCanDoSTask", "app==null");
                                    }
                                }
                            } else {
                                Logger.logD(TAG, "getCanDoSTask", "ret==null no can do task");
                            }
                            // Reached when no task qualifies or its app is unknown. The failure
                            // report below follows.
                            dbManager.close();
                        }catch(Exception e){
                            if(dbManager != null)
                                dbManager.close();
                            Logger.logD(TAG, "", e.toString());
                        }
                    }
                    // Every path that has not already reported, including an exception or a
                    // non-matching first item, ends with what 19 and arg1 0.
                    returnObserver(19, 0, 0, null);// no can do
                }
                return false;
            }
        });
        List<RequestBean> reqList = new ArrayList<RequestBean>();
        RequestTaskAcceptedBean beantask = new RequestTaskAcceptedBean();
        reqList.add(beantask);

        // The reply to this request goes to the local handler above, not to mHandle.
        TaskGenerator generator = new TaskGenerator(handler, reqList, 313);
        TaskManager.getInstance().addTask(generator);
    }

    /**
     * Records an accept action with the current time, the account's ss value when account info
     * exists, the task id as text and the app package. A task without an app is not logged.
     */
    public void addAcceptTaskLog(int addAcceptTaskSuccess, AppSTask sTask, String note) {
        if (sTask == null || sTask.app == null)
            return;
        String ss = null;
        if (AcountManager.getInstance().getAcountInfo() != null) {
            ss = AcountManager.getInstance().getAcountInfo().ss;
        }
        LogResource logRes = new LogResource(System.currentTimeMillis(), "Accept",
                ss, sTask.tid + "", addAcceptTaskSuccess, sTask.app.getPkgName(), note);
        ActionLog.getInstance().addLog(logRes);
    }

    public void addDoTaskLog(int addAcceptTaskSuccess, AppSTask sTask, String note) {
        if (sTask == null || sTask.app == null)
            return;
        String ss = null;
        if (AcountManager.getInstance().getAcountInfo() != null) {
            ss = AcountManager.getInstance().getAcountInfo().ss;
        }
        // The note is prefixed with the one-based step: curStep 1 with note "ok" is logged as
        // "2ok".
        LogResource logRes = new LogResource(System.currentTimeMillis(),
                "Do", ss, sTask.tid + "", addAcceptTaskSuccess,
                sTask.app.getPkgName(), sTask.curStep+1 + note);
        ActionLog.getInstance().addLog(logRes);
    }
    
    /** set whether there is a stask to do */
    public void setHasStaskTodoTag(boolean hasStaskTodoTag) {
        this.hasStaskTodoTag = hasStaskTodoTag;
    }

    /**
     * Set by the download handler when the task database changes, and cleared again by init.
     */
    public void setMoreStaskNewTag(boolean newTag) {
        this.hasNewMoreStaskTag = newTag;
    }
}
