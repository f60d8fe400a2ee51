/*
 * Keeps the app's single current account and drives its login life cycle: password login, token
 * fetch, session login, account details, logout and the register, reset and verification-code
 * requests. Public calls build lists of request beans and queue them on TaskManager as
 * TaskGenerator tasks bound to mHandle. Results come back as Messages to handleMessage, which
 * passes them to process and then to handleLoginMessage for message codes 306, 307 and 310. That
 * method advances loginState and reports every outcome to Observable observers as ObserverData.
 * The account number is kept in SharedPreferences and the full record in the "db_acount" database,
 * and initAcount reloads it at start-up.
 */
package com.pelneren.happybus.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelneren.happybus.MyApplication;
import com.pelneren.happybus.data.AcountInfo;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.happybus.data.RequestBean.RequestAccountBean;
import com.pelneren.happybus.data.RequestBean.RequestBean;
import com.pelneren.happybus.data.RequestBean.RequestForgetPasswordBean;
import com.pelneren.happybus.data.RequestBean.RequestGetTokenBean;
import com.pelneren.happybus.data.RequestBean.RequestGetVCodeBean;
import com.pelneren.happybus.data.RequestBean.RequestLoginBean;
import com.pelneren.happybus.data.RequestBean.RequestLogoutBean;
import com.pelneren.happybus.data.RequestBean.RequestRegisterBean;
import com.pelneren.happybus.data.RequestBean.RequestResetPasswordBean;
import com.pelneren.happybus.data.ResponseBean.ResponseAccountBean;
import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;
import com.pelneren.happybus.data.ResponseBean.ResponseGetTokenBean;
import com.pelneren.happybus.data.ResponseBean.ResponseLoginBean;
import com.pelneren.happybus.log.ActionLog;
import com.pelneren.happybus.task.TaskGenerator;
import com.pelneren.happybus.util.ObfuscateHelper;
import com.pelneren.happybus.util.ThreadHandler;
import com.pelneren.ormdb.ConditionBuilder;
import com.pelneren.ormdb.Dao;
import com.pelneren.task.TaskManager;
import com.pelneren.trace.Logger;
import com.pelneren.util.PhoneHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * Observers registered through the Observable methods receive each ObserverData from
 * sendNotification, synchronously, on whichever thread sends it.
 */
public class AcountManager extends Observable implements Handler.Callback {

    /**
     * LOGIN_NONE means no stored account, LOGIN_NO means a stored account without a live session,
     * LOGIN_ING means a token or login request is pending, and LOGIN_YES means a session string is
     * held.
     */
    public static enum Login_State {
        LOGIN_NONE, LOGIN_YES, LOGIN_ING, LOGIN_NO
    }

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    static volatile AcountManager instance;

    static {
        // An UnsatisfiedLinkError from either library is swallowed, so class loading goes on
        // without it.
        try {
            System.loadLibrary("encode");
            System.loadLibrary("encode2");
        } catch (UnsatisfiedLinkError e) {
        }
    }

    /**
     * The instance is built lazily from the application context, so this must not run before
     * MyApplication.getInstans() returns a usable context.
     */
    public static AcountManager getInstance() {
        if (instance == null) {
            synchronized (AcountManager.class) {
                if (instance == null) {
                    instance = new AcountManager(MyApplication.getInstans());
                }
            }
        }
        return instance;
    }

    public final String TAG = "AcountManager";

    Context mCtx;
    /**
     * Persisted current account; it is null whenever loginState is LOGIN_NONE after initAcount or
     * logoutRun.
     */
    AcountInfo acount;
    /**
     * Credentials from login(num, pwd), held apart from acount until the server accepts them; they
     * are cleared on failure and moved into acount on success.
     */
    AcountInfo tempAcount;
    Login_State loginState;
    /**
     * Handler returned by ThreadHandler with this object as its callback, so task results reach
     * handleMessage; logout also posts its work here.
     */
    Handler mHandle;


    public AcountManager(Context context) {
        this.mCtx = context;
        init();

    }

    /**
     * Adds an account info request to the list and queues the resulting task.
     */
    private void addRequestAcountToList(List<RequestBean> list, int mMsgWhat) {
        // The account request goes after any login request already in the list, and the whole list
        // is queued as one task that reports with mMsgWhat.
        RequestAccountBean accountBean = new RequestAccountBean();
        list.add(accountBean);
        TaskGenerator taskGenerator = new TaskGenerator(mHandle, list, mMsgWhat);
        TaskManager.getInstance().addTask(taskGenerator);
    }

    /**
     * Switching account only logs out; the caller then starts a new login(num, pwd).
     */
    public void changeAcount() {
        logout();
    }

    public void forgetPassword(String phone) {
        RequestBean rfp = new RequestForgetPasswordBean(phone);
        List<RequestBean> list = new ArrayList<RequestBean>();
        list.add(rfp);
        // Without a message code, this result is routed through process by whatever code
        // TaskGenerator assigns, not through handleLoginMessage.
        TaskGenerator tag = new TaskGenerator(mHandle, list);
        TaskManager.getInstance().addTask(tag);
    }

    public AcountInfo getAccount() {
        return acount;
    }


    /**
     * @return the number of the current account, or null if there is no account.
     */
    public String getAcountNum() {
        if (acount != null) {
            return acount.acountNum;
        }
        return null;
    }

    /**
     * get token saved in application memory.
     */
    public String getAcountToken() {
        if (acount != null) {
            return acount.token;
        }
        return null;
    }

    public void getConfirmCode(String phone, String getCodeType) {

        RequestBean rgvc = new RequestGetVCodeBean(phone, getCodeType);
        List<RequestBean> list = new ArrayList<RequestBean>();
        list.add(rgvc);

        TaskGenerator tag = new TaskGenerator(mHandle, list);
        TaskManager.getInstance().addTask(tag);
    }

    public Login_State getLoginState() {
        return loginState;
    }

    /**
     * session Info: get session info from object AcountInfo.
     *
     * @see AcountInfo
     */
    public String getSession() {
        if (acount != null) {
            return acount.ss;
        }
        return null;
    }

    private void init() {
        // The handler must exist before initAcount, because later calls queue tasks on it.
        mHandle = ThreadHandler.getInstans().getThreadHandler(this);
        initAcount();
    }

    /**
     * Restores state from disk: no saved number gives LOGIN_NONE, a saved number without a
     * database row removes the stale pref and gives LOGIN_NONE, and a found row gives LOGIN_NO,
     * since a session is never restored.
     */
    public void initAcount() {

        SharedPreferences sp = mCtx.getSharedPreferences("AcountManager_Current",
                Context.MODE_PRIVATE);
        String currentAcountNumTemp = sp.getString("AcountManager_Current_Acount", null);
        if (currentAcountNumTemp == null) {
            Logger.logD(TAG, "initAcount", "currentAcountNum; " + null);
            acount = null;
            loginState = Login_State.LOGIN_NONE;
        } else {
            // The pref holds the number as written by saveAcountInfo's encryptStr, using the same
            // key string, so both sides must keep matching keys.
            String currentAcountNum = ObfuscateHelper.decryptStr(
                    currentAcountNumTemp,
                    "AcountManager_Current_Acount");
            Logger.logD(TAG, "initAcount", "currentAcountNum; params " + currentAcountNum);

            AcountInfo accountInfo = readAcountInfo(currentAcountNum);
            if (accountInfo == null) {
                Logger.logD(TAG, "initAcount", "accountInfo; " + null);
                loginState = Login_State.LOGIN_NONE;
                sp.edit().remove("AcountManager_Current_Acount")
                        .commit();
                acount = null;
            } else {
                acount = accountInfo;
                loginState = Login_State.LOGIN_NO;
            }
        }
    }

    /**
     * Returns false for a null account after sending what 10 with arg1 1 and arg2 1, which are the
     * same values as an account-request failure; the caller then queues nothing.
     */
    boolean judgeCondition(final AcountInfo acount){
        if (acount == null) {
            Logger.logE(TAG, "login", "onGetEnd->error acount==null");
            List<ObserverData> list = new ArrayList<ObserverData>();
            ObserverData od = new ObserverData();
            od.arg1 = 1;
            od.arg2 = 1;
            od.what = 10;
            list.add(od);
            sendNotification(list);
            return false;
        }
        return true;
    }

    /**
     * A fresh login always starts with a token request, and nothing is persisted until the server
     * accepts the login in handleLoginMessage.
     */
    public void login(String acountNum, String password) {
        AcountInfo an = new AcountInfo();
        an.acountNum = acountNum;
        an.password = password;
        tempAcount = an;
        loginState = Login_State.LOGIN_ING;
        startGetTokenTask();
    }

    /**
     * Re-login for the stored account reuses its saved token through startLoginTask; a rejected
     * token makes handleLoginMessage fall back to startGetTokenTask.
     */
    public void login() {

        if (loginState == Login_State.LOGIN_NO) {
            Logger.logD(TAG, "login", "loginState: LOGIN_NO ");
            loginState = Login_State.LOGIN_ING;
            startLoginTask();
        } else if (loginState == Login_State.LOGIN_ING) {
            Logger.logD(TAG, "login", "loginState: LOGIN_ING");
        } else if (loginState == Login_State.LOGIN_YES) {
            /* 已经登陆 */
            Logger.logD(TAG, "login", "loginState: LOGIN_YES");
            sendNotification(2, 0, 0, null);
        } else if (loginState == Login_State.LOGIN_NONE) {
            Logger.logD(TAG, "login", "loginState: LOGIN_NONE");
            // Without a stored account, observers get what 2 with arg1 1 and arg2 2, and no
            // request is made.
            sendNotification(2, 1,// FAILED
                    2, null);
        }
    }

    public void logout() {

        if (loginState == Login_State.LOGIN_NONE) {
            /* 已经退出登陆 */
            Logger.logD(TAG, "logout", "already logout!");
        } else {

            // The cleanup is posted, so it runs after messages already queued on mHandle; state
            // still reads the old value until logoutRun runs.
            mHandle.post(new Runnable() {
                @Override
                public void run() {
                    logoutRun();
                }
            });
        }

    }

    /**
     * True only when a stored account has both a number and a password.
     */
    public boolean isAutoLogin() {
        return !(acount == null || acount.acountNum == null || acount.password == null);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Returning true marks every message as handled by this callback.
        process(message);
        return true;
    }

    /**
     * Dropping to LOGIN_NO with a null session makes the next login() or requestAcountInfo send a
     * fresh login request before anything else.
     */
    public void handleSessionExpire(){
        if (loginState == Login_State.LOGIN_YES) {
            loginState = Login_State.LOGIN_NO;
            acount.ss = null;
        }
    }

    /**
     * LOGIN_NONE reports what 10 failure at once, and LOGIN_ING returns silently so a pending
     * login is not sent twice. LOGIN_NO queues login then account, and LOGIN_YES queues only the
     * account request; both report with code 310.
     */
    public void requestAcountInfo() {

        if (loginState == Login_State.LOGIN_NONE) {
            Logger.logD(TAG, "requestAcountInfo", "loginState: LOGIN_NONE");
            sendNotification(10, 1, 2, null);
            return;
        } else if (loginState == Login_State.LOGIN_ING) {
            Logger.logD(TAG, "requestAcountInfo", "loginState: LOGIN_ING");
            return;
        }

        Logger.logD(TAG, "requestAcountInfo", "loginState: LOGIN_NO||LOGIN_YES");

        List<RequestBean> list = new ArrayList<RequestBean>();
        if (loginState == Login_State.LOGIN_NO) {
            Logger.logD(TAG, "requestAcountInfo", "loginState: LOGIN_NO");
            loginState = Login_State.LOGIN_ING;
            addLoginTaskToList(list, acount, 310);
        } else {
            addRequestAcountToList(list, 310);
        }


    }

    /**
     * channelID, OS version, model and IMEI are read at once, so the Difi callback uses the values
     * from call time.
     */
    private void addLoginTaskToList(final List<RequestBean> list, final AcountInfo acount, final int MsgWhat){

        final long channelID = ClientManager.getInstance().getChannelID();
        boolean isDifiNetwork = NetworkManager.getInstance().isDifiNetwork();
        final String osVersion = PhoneHelper.getOSVersion();
        final String model = PhoneHelper.getModel();
        final String imei = PhoneHelper.getIMEI(mCtx);
        // On a Difi network the login request is built inside the asynchronous callback and queued
        // there, and the method returns before the synchronous branch. A null or empty Difi id
        // sends a null id.
        if(isDifiNetwork) {
           DifiManager.getInstans().getDifiInfo( new DifiManager.OnDifiInfoGetEndListener(){

                @Override
                public void onGetEnd(DifiManager.DifiInfo di) {
                    if(judgeCondition(acount)) {
                        if (di == null || di.id == null || di.id.length() <= 0) {
                            RequestLoginBean rl1 = new RequestLoginBean(acount.acountNum,
                                    acount.token,
                                    RequestLoginBean.NETWORK_LOGIN_TYPE_DIFI,
                                    null, channelID, osVersion, model, imei);
                            list.add(rl1);
                        } else {
                            RequestLoginBean rl2 = new RequestLoginBean(acount.acountNum,
                                    acount.token,
                                    RequestLoginBean.NETWORK_LOGIN_TYPE_DIFI,
                                    di.id, channelID, osVersion, model, imei);
                            list.add(rl2);
                        }
                        addRequestAcountToList(list, MsgWhat);
                    }
                }
            } );
            return;
        }

        // Outside Difi, a known SSID selects the WLAN type and is sent as the bound id; otherwise
        // the mobile type is sent with a null id.
        String bindSSID = NetworkManager.getInstance().getSSid();
        String networkType = RequestLoginBean.NETWORK_LOGIN_TYPE_MOBILE;
        if (bindSSID != null) {
            networkType = RequestLoginBean.NETWORK_LOGIN_TYPE_WLAN;
        }
        if(judgeCondition(acount)) {
            RequestLoginBean rl = new RequestLoginBean(acount.acountNum, acount.token, networkType,
                    bindSSID, channelID, osVersion, model, imei);
            list.add(rl);
            addRequestAcountToList(list, MsgWhat);
        }
    }

    /**
     * Cached details are returned only once networkEndDate has been filled by an account response;
     * otherwise it returns null and starts requestAcountInfo, and the result arrives later as an
     * observer notification with what 10.
     */
    public AcountInfo getAcountInfo(){
        if (this.acount != null && this.acount.networkEndDate != null) {
            Logger.logD(TAG, "getAcountInfo", "acount.networkEndDate: "
                    + this.acount.networkEndDate);
            return this.acount;
        } else {
            Logger.logD(TAG, "getAcountInfo", "acount.networkEndDate: null");
            requestAcountInfo();
        }
        return null;
    }

    /**
     * Changes only the local stored password, and only when username matches the current account
     * number; the server-side change is startResetPasswordTask.
     */
    public void resetPassword(String username,String password) {
        if (password != null && username != null && acount != null) {
            if (username.equals(acount.acountNum)) {
                acount.password = password;
                updateAcountInfo(acount);
            }
        }
    }

    public void startResetPasswordTask(String phonenum, String code, String password) {
        RequestResetPasswordBean rp = new RequestResetPasswordBean(phonenum, password, code,
                "courser");
        List<RequestBean> list = new ArrayList<RequestBean>();
        list.add(rp);
        TaskGenerator tag = new TaskGenerator(mHandle, list);
        TaskManager.getInstance().addTask(tag);
    }

    public void register(String phone, String code, String password) {
        RequestBean rr = new RequestRegisterBean(phone, password, "courser", code);
        List<RequestBean> list = new ArrayList<RequestBean>();
        list.add(rr);

        TaskGenerator tag = new TaskGenerator(mHandle, list);
        TaskManager.getInstance().addTask(tag);
    }

    /**
     * The pref is written before the database insert, so the pref points at the number even when
     * the insert result is false.
     */
    private boolean saveAcountInfo(AcountInfo acount) {
        if (acount == null) {
            Logger.logD(TAG, "saveAcountInfo", "result; false");
            return false;
        }
        String str = ObfuscateHelper.encryptStr(acount.acountNum,
                "AcountManager_Current_Acount");
        mCtx.getSharedPreferences("AcountManager_Current", Context.MODE_PRIVATE)
                .edit().putString("AcountManager_Current_Acount", str).commit();
        boolean result= DataManager.getInstance().getDBManager("db_acount").getDao(AcountInfo.class)
                .insert(acount);
        Logger.logD(TAG, "saveAcountInfo", "result：" + result);
        ActionLog.getInstance().setConfig();
        return result;
    }

    /**
     * The row is matched by the phone_num column equal to acountNum, so a changed acountNum would
     * update no row.
     */
    private boolean updateAcountInfo(AcountInfo acount) {
        if (acount == null) {
            Logger.logD(TAG, "updateAcountInfo", "result; false");
            return false;
        } else {
            Dao dao = DataManager.getInstance().getDBManager("db_acount")
                    .getDao(AcountInfo.class);
            if (dao != null) {
                ConditionBuilder cb = dao.newCondBuilder();
                cb.where("=", "phone_num", acount.acountNum);
                boolean ret = dao.updateByCondition(acount, cb);
                Logger.logD(TAG, "updateAcountInfo", "result：" + ret);
                return ret;
            } else {
                Logger.logD(TAG, "updateAcountInfo", "result; false");
                return false;
            }
        }
    }

    /**
     * An empty or null number returns false without touching the database, so logoutRun with no
     * account clears only the prefs and memory.
     */
    private boolean deleteAcountInfo(String acountNum) {
        if (TextUtils.isEmpty(acountNum)) {
            Logger.logD(TAG, "deleteAcountInfo", "result; false");
            return false;
        }
        Dao dao = DataManager.getInstance().getDBManager("db_acount")
                .getDao(AcountInfo.class);
        if (dao != null) {
            ConditionBuilder cb = dao.newCondBuilder();
            cb.where("=", "phone_num", acountNum);
            boolean ret = dao.deleteByCondition(cb);
            Logger.logD(TAG, "deleteAcountInfo", "result：" + ret);
            return ret;
        } else {
            Logger.logD(TAG, "deleteAcountInfo", "result; false");
            return false;
        }
    }

    /**
     * Returns null for an empty number, which makes initAcount treat the saved pref as stale.
     */
    private AcountInfo readAcountInfo(String acountNum) {
        if (TextUtils.isEmpty(acountNum)) {
            Logger.logD(TAG, "readAcountInfo", "result; false");
            return null;
        }
        Dao dao = DataManager.getInstance().getDBManager("db_acount")
                .getDao(AcountInfo.class);
        ConditionBuilder cb = dao.newCondBuilder();
        cb.where("=", "phone_num", acountNum);
        AcountInfo ai = (AcountInfo) dao.querySingleByCondition(cb);
        Logger.logD(TAG, "readAcountInfo", "result; true");
        return ai;
    }

    /**
     * tempAcount takes priority, so during a fresh login the new credentials and their
     * just-fetched token are used rather than the stored account.
     */
    private void startLoginTask() {
        ArrayList<RequestBean> list = new ArrayList<RequestBean>();
        if (tempAcount != null) {
            addLoginTaskToList(list, tempAcount, 307);
        } else {
            addLoginTaskToList(list, acount, 307);
        }
    }

    /**
     * Code 306 sends the result to handleLoginMessage, whose get_token branch then chains into
     * startLoginTask.
     */
    private void startGetTokenTask() {

        List<RequestBean> list = new ArrayList<RequestBean>();

        if (tempAcount != null) {
            Logger.logD(TAG, "startGetTokenTask", "tempAcount: num = "
                    + tempAcount.acountNum);
            RequestBean rb = new RequestGetTokenBean(tempAcount.acountNum,
                    tempAcount.password, "courser");
            list.add(rb);
        } else {
            Logger.logD(TAG, "startGetTokenTask", "acount: num = "
                    + acount.acountNum);
            RequestBean rb2 = new RequestGetTokenBean(acount.acountNum,
                    acount.password, "courser");
            list.add(rb2);
        }

        TaskGenerator tg = new TaskGenerator(mHandle, list,
                306);
        TaskManager.getInstance().addTask(tg);
    }

    private void startLogoutTask() {

        RequestLogoutBean rl = new RequestLogoutBean();

        List<RequestBean> list = new ArrayList<RequestBean>();
        list.add(rl);
        // A null handler means no result message comes back for the logout request.
        TaskGenerator tag = new TaskGenerator(null, list);
        TaskManager.getInstance().addTask(tag);

    }

    /**
     * Forwards the results of network tasks to the observers.
     *
     * @param m
     * @see Message
     */
    public void process(Message m) {
        Logger.logD(TAG, "process", "Message what = " + m.what);
        // Except for 306, 307 and 310, each task result becomes a single notification whose what
        // is mapped from the message code, with arg1 and arg2 set to 0 and the Message itself as
        // data.
        switch (m.what) {
            case 301:
                sendNotification(11, 0, 0, m);
                break;
            case 302:
                sendNotification(1, 0, 0, m);
                break;
            case 303:
                sendNotification(13, 0, 0, m);
                break;
            case 304:
                sendNotification(14, 0, 0, m);
                break;
            case 305:
                sendNotification(16, 0, 0, m);
                break;
            case 306:
            case 307:
            case 310:
               handleLoginMessage(m);
                break;
            case 309:
                sendNotification(15, 0, 0, m);
                break;
            default:
                break;
        }
    }

    private void handleLoginMessage(Message m) {
        // After logout, late login or account results are dropped, so a finished logout cannot be
        // undone by a response still in flight.
        if (loginState == Login_State.LOGIN_NONE) {
            Logger.logD(TAG, "process", "loginState: LOGIN_NONE ");
            return;
        }

        Bundle bc = m.getData();
        int status = bc.getInt("status");

        List<ObserverData> list = new ArrayList<ObserverData>();
        ResponseBaseBean res = (ResponseBaseBean) bc.getParcelable("data");
        // Success needs status 0 and at least one sub-response; everything else goes to the
        // failure branch below.
        if (status == 0 && res != null
                && res.mListData != null && res.mListData.size() > 0) {
            Logger.logD(TAG, "process", "status: SUCCESSFUL");

            // Each sub-response builds its own ObserverData, and the list is sent only at the end;
            // a retry path that returns early therefore sends nothing, including entries added
            // before it.
            for (ResponseBaseBean c : (List<ResponseBaseBean>) (List) res.mListData) {
                ObserverData od = new ObserverData();
                od.arg2 = status;
                if ("get_token".equals(c.mStrMethodName)) {
                    ResponseGetTokenBean rb;
                    rb = (ResponseGetTokenBean) c;
                    Logger.logD(TAG, "process", "GET_TOKEN errorCode: " + rb.mIErrorCode);
                    if (rb.mIErrorCode == 0) {
                        // 获取Token成功,更新token
                        if (tempAcount != null) {
                            // A fresh login keeps the token only in memory until login succeeds;
                            // for the stored account it is written to the database at once.
                            tempAcount.token = rb.mStrToken;
                        } else {
                            acount.token = rb.mStrToken;
                            updateAcountInfo(acount);
                        }
                        //获取token成功,继续登录过程
                        startLoginTask();

                    } else {
                        // 获取Token失败,通知activity.
                        od.arg1 = 1;
                        // A failed fresh login forgets the new credentials; a failed
                        // stored-account token request keeps the account at LOGIN_NO, except error
                        // 20, which also logs out and reports arg1 2 instead of 1.
                        if (tempAcount != null) {
                            loginState = Login_State.LOGIN_NONE;
                            tempAcount = null;
                        } else {
                            loginState = Login_State.LOGIN_NO;
                            if (20 == rb.mIErrorCode) {
                                logout();
                                od.arg1 = 2;
                            }
                        }
                        od.what = 2;
                        od.data = rb;
                        list.add(od);

                        // A token failure also reports an account-details failure as what 10, so a
                        // screen waiting on getAcountInfo is released too.
                        ObserverData oda = new ObserverData();
                        oda.arg1 = 1;
                        oda.arg2 = 1;
                        oda.what = 10;
                        list.add(oda);
                    }

                } else if ("login".equals(c.mStrMethodName)) {
                    ResponseLoginBean rb;
                    rb = (ResponseLoginBean) c;
                    Logger.logD(TAG, "process", "LOGIN errorCode: " + rb.mIErrorCode);
                    if (rb.mIErrorCode == 0) {
                        // 登陆成功,通知activity
                        if(tempAcount != null){
                            acount = tempAcount;
                            tempAcount = null;
                            saveAcountInfo(acount);
                        }
                        acount.ss = rb.mStrResult;
                        loginState = Login_State.LOGIN_YES;
                        od.arg1 = 0;
                    } else {
                        od.arg1 = 1;
                        if(tempAcount != null){
                            loginState = Login_State.LOGIN_NONE;
                            tempAcount = null;
                        } else {
                            // For a stored account, error 31 or 22 starts a new token request
                            // instead of failing; state stays LOGIN_ING and nothing is notified
                            // yet.
                            if (31 == rb.mIErrorCode || 22 == rb.mIErrorCode) {
                                // token无效,重新获取token
                                Logger.logD(TAG, "handleLoginMessage", "token错误 ,重新获取token");
                                startGetTokenTask();
                                return;
                            }
                            loginState = Login_State.LOGIN_NO;
                            Logger.logD(TAG, "handleLoginMessage", "login fail err={}", rb.mIErrorCode);
                        }
                    }


                    od.what = 2;
                    od.data = rb;
                    list.add(od);

                } else if ("account".equals(c.mStrMethodName)) {
                    ResponseAccountBean rb = null;
                    rb = (ResponseAccountBean) c;
                    Logger.logD(TAG, "process", "ACCOUNT errorCode: " + rb.mIErrorCode);
                    // Details are copied into acount only when it exists; an error code of 0 with
                    // a null acount is reported as failure, arg1 1.
                    if (rb.mIErrorCode == 0 && acount != null) {
                        // accountInfo 验证成功,将新加的属性存于acount
                        Logger.logD(TAG, "process", "ACCOUNT save acount info to acount");
                        acount.residualTime = rb.mITime;
                        acount.acountState = rb.mIState;
                        acount.networkEndDate = rb.mStrExpire;
                        acount.bandWidth = rb.mIBandWidth;
                        acount.flow4g = rb.mIFlow_4G;
                        acount.bounty = rb.mBounty;
                        od.arg1 = 0;

                    } else {

                        // session过期,重新登录
                        if (23 == rb.mIErrorCode || 32 == rb.mIErrorCode) {
                            // Error 23 or 32 clears the session and re-runs the login, which
                            // queues a new account request with code 307, so the result returns
                            // through the login branch first.
                            if(acount != null){
                                acount.ss = null;
                            }

                            Logger.logD(TAG, "handleLoginMessage", "get account error:session过期,retry login...");
                            startLoginTask();
                            return;
                        }
                        od.arg1 = 1;
                    }
                    od.what = 10;
                    od.data = rb;
                    list.add(od);
                }
            }
        } else {
            Logger.logD(TAG, "process", "status: FAILED  status=" + status);
            // State is rolled back only for a pending login: a fresh one returns to LOGIN_NONE and
            // a stored one to LOGIN_NO.
            if (loginState == Login_State.LOGIN_ING) {
                if(tempAcount != null){
                    loginState = Login_State.LOGIN_NONE;
                    tempAcount = null;
                } else {
                    loginState = Login_State.LOGIN_NO;
                }
            }

            if (m.what == 307
                    || m.what == 306
                    || m.what == 310) {
                ObserverData od = new ObserverData();
                od.arg1 = 1;
                od.arg2 = status;
                // arg2 is forced to 1 when status is 0, as happens with an empty response list, so
                // observers never see arg2 0 with a failure; for example, status 0 with no
                // sub-responses reports what 2 with arg1 1 and arg2 1.
                if (status == 0) {
                    od.arg2 = 1;
                }
                od.data = null;
                od.what = 2;
                list.add(od);

                ObserverData oda = new ObserverData();
                oda.arg1 = 1;
                oda.arg2 = 1;
                oda.what = 10;
                list.add(oda);
            }

        }
        // An empty list, possible when no sub-response method name matches, sends nothing.
        sendNotification(list);
    }

    private void logoutRun() {
        // acount may already be null here; both the log line and the delete then use a null
        // number. Prefs, database row and memory are cleared together so initAcount
        // finds no account on the next start.
        String acountNum = acount != null ? acount.acountNum : null;
        Logger.logD(TAG, "logout", "acount: " + acountNum);
        startLogoutTask();
        mCtx.getSharedPreferences("AcountManager_Current", Context.MODE_PRIVATE).edit()
                .remove("AcountManager_Current_Acount").commit();
        deleteAcountInfo(acountNum);
        acount = null;
        loginState = Login_State.LOGIN_NONE;
        sendNotification(12, 0, 0, null);
        // 用户登出后，把log日志的配置参数传递给log模块
        ActionLog.getInstance().setConfig();
    }

    /**
     * Entries are sent in list order, so a login result (what 2) reaches observers before the
     * account result (what 10) from the same task.
     */
    private void sendNotification(List<ObserverData> olist) {
        for (ObserverData od : olist) {
            sendNotification(od.what, od.arg1, od.arg2, od.data);
        }
    }

    private void sendNotification(int what, int arg1, int arg2, Object data) {
        ObserverData od = new ObserverData();
        od.what = what;
        od.arg1 = arg1;
        od.arg2 = arg2;
        od.data = data;
        // setChanged is needed because Observable.notifyObservers does nothing unless the changed
        // flag is set, and it clears the flag after notifying.
        this.setChanged();
        this.notifyObservers(od);
    }


}
