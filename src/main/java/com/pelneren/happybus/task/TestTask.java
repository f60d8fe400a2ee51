/*
 * Builds fixed request beans for the app's HTTP API, wraps each batch in a TaskGenerator together
 * with the shared handler, and queues it on the TaskManager singleton, so most Test* methods are
 * one-shot triggers for manual checks. Messages routed to that handler are read by handleMessage,
 * which takes a ResponseBaseBean out of the message bundle and logs the first entry of its list.
 * TestDownloadTask works differently: it builds a DownloadFileTask with the same handler and calls
 * onExecute itself instead of queueing it.
 */
package com.pelneren.happybus.task;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelneren.happybus.data.RequestBean.RequestAccountBean;
import com.pelneren.happybus.data.RequestBean.RequestBean;
import com.pelneren.happybus.data.RequestBean.RequestChangePasswordBean;
import com.pelneren.happybus.data.RequestBean.RequestDeviceBean;
import com.pelneren.happybus.data.RequestBean.RequestForgetPasswordBean;
import com.pelneren.happybus.data.RequestBean.RequestGetDifiIdBean;
import com.pelneren.happybus.data.RequestBean.RequestGetFlowBean;
import com.pelneren.happybus.data.RequestBean.RequestGetInternetSateBean;
import com.pelneren.happybus.data.RequestBean.RequestGetTokenBean;
import com.pelneren.happybus.data.RequestBean.RequestGetVCodeBean;
import com.pelneren.happybus.data.RequestBean.RequestInetRequestBean;
import com.pelneren.happybus.data.RequestBean.RequestInetStateBean;
import com.pelneren.happybus.data.RequestBean.RequestLogoutBean;
import com.pelneren.happybus.data.RequestBean.RequestRegisterBean;
import com.pelneren.happybus.data.RequestBean.RequestResetPasswordBean;
import com.pelneren.happybus.data.RequestBean.RequestStartConnectBean;
import com.pelneren.happybus.data.RequestBean.RequestTaskAcceptBean;
import com.pelneren.happybus.data.RequestBean.RequestTaskAcceptedBean;
import com.pelneren.happybus.data.RequestBean.RequestTaskSubmitBean;
import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;
import com.pelneren.happybus.data.ResponseBean.ResponseGetInternetStateBean;
import com.pelneren.happybus.util.RequestHelper;
import com.pelneren.task.TaskManager;
import com.pelneren.trace.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The handler below is an anonymous inner subclass that holds a reference to this TestTask, which
 * is what the HandlerLeak lint check flags; the annotation only silences that warning.
 */
@SuppressLint("HandlerLeak")
public class TestTask {

	public static String TAG = "TestTask";
	
	/**
	 * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
	 * that constructs TestTask. That thread must have a Looper, such as the main thread, and
	 * handleMessage then runs on it. The same instance is passed to every task this class builds.
	 */
	public Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.i(TAG, "response msg:" + msg.what);
			Log.i(TAG, "response msg arg1:" + msg.arg1);
			Log.i(TAG, "response file last modified:" + msg.obj);
			
			// getData lazily creates an empty Bundle when none was set, so bundle is not null
			// here. A message without a "data" entry yields a null responseData and falls into the
			// else branch.
			Bundle bundle = msg.getData();
			ResponseBaseBean responseData = bundle.getParcelable("data");
			
			 // Both checks are needed before get(0); an empty list also goes to the error log
			 // rather than throwing.
			 if(responseData != null && responseData.mListData.size() > 0){
				 // The cast requires the first list element to be a ResponseGetInternetStateBean;
				 // only its method name, state, time and 4G signal fields are logged, and any
				 // further elements are ignored.
				 ResponseGetInternetStateBean tResponseBean = (ResponseGetInternetStateBean) responseData.mListData.get(0);
		         Logger.logI(TAG,"log_http","handleMessage->method={},mState={},time={},g4signal={}",
	            		 tResponseBean.mStrMethodName,tResponseBean.mState,tResponseBean.mTime,tResponseBean.m4Gsignal);
		         
	        }else{
	        	Logger.logE(TAG,"log_http", "handleMessage->responseData return");
	        }
		}

	};
	
	public void TestResetPassword(){
	
		RequestResetPasswordBean tRequestBean = new RequestResetPasswordBean("13800000000", "tester", "123456", "courser-android-client");

		List<RequestBean> tListRequestBean = new ArrayList<RequestBean>();
		tListRequestBean.add(tRequestBean);
	
		// Repeated in the methods below: the list is the batch the TaskGenerator carries, the
		// handler passed alongside is where its messages arrive, and addTask hands the generator
		// to the TaskManager singleton instead of running it here.
		TaskGenerator task = new TaskGenerator(handler, tListRequestBean);
		TaskManager.getInstance().addTask(task);
	
	}
	
	public void TestStartConnect(){
		
		RequestStartConnectBean tRequestBean = new RequestStartConnectBean("13900000000", "00000000-0000-0000-0000-000000000000");

		List<RequestBean> tListRequestBean = new ArrayList<RequestBean>();
		tListRequestBean.add(tRequestBean);
	
		TaskGenerator task = new TaskGenerator(handler, tListRequestBean);
		TaskManager.getInstance().addTask(task);
	}
	
	public void TestInetState(){
		
		RequestInetStateBean tRequestBean = new RequestInetStateBean();

		List<RequestBean> tListRequestBean = new ArrayList<RequestBean>();
		tListRequestBean.add(tRequestBean);
	
		TaskGenerator task = new TaskGenerator(handler, tListRequestBean);
		TaskManager.getInstance().addTask(task);
	}
	
	public void TestInetRequest(){
		
		RequestInetRequestBean tRequestBean = new RequestInetRequestBean("00:0c:29:4e:c2:fb", 
				"hz-difi-1192", "temporary", 3600, 1024, -1);

		List<RequestBean> tListRequestBean = new ArrayList<RequestBean>();
		tListRequestBean.add(tRequestBean);
	
		TaskGenerator task = new TaskGenerator(handler, tListRequestBean);
		TaskManager.getInstance().addTask(task);
	}
	
	public void TestDownloadTask(){
		// Concatenating with "" turns the File returned by getExternalStorageDirectory into its
		// path string; if that path is /storage/emulated/0, path becomes
		// /storage/emulated/0/testerTest/testfile.su2db.
		String folder = "" + android.os.Environment.getExternalStorageDirectory();
	    String path = folder +  "/testerTest/testfile.su2db";
	    
		// Downloads from RequestHelper.DIFI_RES_APP_LIST to the path built above; onExecute is
		// called directly here rather than the task being queued with TaskManager.
		DownloadFileTask task = new DownloadFileTask(handler,RequestHelper.DIFI_RES_APP_LIST, path, "", 0x12d);
		task.onExecute();
	}

	public void TestDevice(){
		RequestDeviceBean tRequestBean = new RequestDeviceBean("N90", 1234567, "2222222222222222222", "1111111111111111111",
																"android", "1.0.10");

		List<RequestBean> tListRequestBean = new ArrayList<RequestBean>();
		tListRequestBean.add(tRequestBean);
		
		TaskGenerator task = new TaskGenerator(handler, tListRequestBean);
		TaskManager.getInstance().addTask(task);
	}
	
	public void TestLogout(){
		RequestLogoutBean tRequestBean = new RequestLogoutBean();

		List<RequestBean> tListRequestBean = new ArrayList<RequestBean>();
		tListRequestBean.add(tRequestBean);
		
		TaskGenerator task = new TaskGenerator(handler, tListRequestBean);
		TaskManager.getInstance().addTask(task);
	}
	
	public void TestTaskAccept(){

		RequestTaskAcceptBean tRequestBean = new RequestTaskAcceptBean(1102L,1);
		
		List<RequestBean> tListRequestBean = new ArrayList<RequestBean>();
		tListRequestBean.add(tRequestBean);
		
		TaskGenerator task = new TaskGenerator(handler, tListRequestBean);
		TaskManager.getInstance().addTask(task);
	}
	

	public void TestTaskSubmit(){

		RequestTaskSubmitBean tRequestBean = new RequestTaskSubmitBean(1102L,1,1,0);
		
		List<RequestBean> tListRequestBean = new ArrayList<RequestBean>();
		tListRequestBean.add(tRequestBean);
		
		TaskGenerator task = new TaskGenerator(handler, tListRequestBean);
		TaskManager.getInstance().addTask(task);
	}

	public void TestTaskAccepted(){

		RequestTaskAcceptedBean tRequestBean = new RequestTaskAcceptedBean();
		
		List<RequestBean> tListRequestBean = new ArrayList<RequestBean>();
		tListRequestBean.add(tRequestBean);
		
		TaskGenerator task = new TaskGenerator(handler, tListRequestBean);
		TaskManager.getInstance().addTask(task);
	}

	/**
	 * Here one TaskGenerator carries two requests, both for the same account string; the list
	 * holds the RequestGetVCodeBean first and the RequestGetTokenBean second, so anything walking
	 * the list in order sees them in that sequence.
	 */
	public void TestComposeRegisterAndGetToken(){

		RequestGetVCodeBean tRequestVCode = new RequestGetVCodeBean("13800000000", "register");
		
		RequestGetTokenBean tRequestToken = new RequestGetTokenBean("13800000000", "333", "123456"); 
		
		List<RequestBean> tListRequestBean = new ArrayList<RequestBean>();
		tListRequestBean.add(tRequestVCode);
		tListRequestBean.add(tRequestToken);
		
		TaskGenerator task = new TaskGenerator(handler, tListRequestBean);
		TaskManager.getInstance().addTask(task);
	}
	
	public void TestGetToken(){

		RequestGetTokenBean tRequestBean = new RequestGetTokenBean("13800000000", "333", "123456");
		
		List<RequestBean> tListRequestBean = new ArrayList<RequestBean>();
		tListRequestBean.add(tRequestBean);
		
		TaskGenerator task = new TaskGenerator(handler, tListRequestBean);
		TaskManager.getInstance().addTask(task);
	}
	
	public void TestGetVCode(){
		
		RequestGetVCodeBean tRequestBean = new RequestGetVCodeBean("13800000000", "register");

		List<RequestBean> tListRequestBean = new ArrayList<RequestBean>();
		tListRequestBean.add(tRequestBean);
		
		TaskGenerator task = new TaskGenerator(handler, tListRequestBean);
		TaskManager.getInstance().addTask(task);
	}
	
	public void TestGetFlow(){
		
		RequestGetFlowBean tRequestBean = new RequestGetFlowBean();
		
		List<RequestBean> tListRequestBean = new ArrayList<RequestBean>();
		tListRequestBean.add(tRequestBean);
		
		TaskGenerator task = new TaskGenerator(handler, tListRequestBean);
		TaskManager.getInstance().addTask(task);
	}
	
	public void TestRegister(){
		RequestRegisterBean tRequestBean = new RequestRegisterBean("13800000000", "tester", "com.tester", "123456");
		
		List<RequestBean> tListRequestBean = new ArrayList<RequestBean>();
		tListRequestBean.add(tRequestBean);
		
		TaskGenerator task = new TaskGenerator(handler, tListRequestBean);
		TaskManager.getInstance().addTask(task);
	}
	
	public void TestChangePassword(){
		RequestChangePasswordBean tRequestBean = new RequestChangePasswordBean("13800000000", "com.tester", "654311", "123456");
		
		List<RequestBean> tListRequestBean = new ArrayList<RequestBean>();
		tListRequestBean.add(tRequestBean);
		
		TaskGenerator task = new TaskGenerator(handler, tListRequestBean);
		TaskManager.getInstance().addTask(task);
	}
	
	public void TestForgetPassword(){
		RequestForgetPasswordBean tRequestBean = new RequestForgetPasswordBean("13800000000");
		
		List<RequestBean> tListRequestBean = new ArrayList<RequestBean>();
		tListRequestBean.add(tRequestBean);
		
		TaskGenerator task = new TaskGenerator(handler, tListRequestBean);
		TaskManager.getInstance().addTask(task);
	}
	
	public void TestLogin(){
		
	}
	
	public void TestGetAccountInfo(){
		
		RequestAccountBean tRequestBean = new RequestAccountBean();
		
		List<RequestBean> tListRequestBean = new ArrayList<RequestBean>();
		tListRequestBean.add(tRequestBean);
		
		TaskGenerator task = new TaskGenerator(handler, tListRequestBean);
		TaskManager.getInstance().addTask(task);
	}
	
	/**
	 * Builds the same request as TestGetDifiId below: a RequestGetDifiIdBean with no constructor
	 * arguments, queued the same way.
	 */
	public void TestGET_DIFI_ID(){
		
		RequestGetDifiIdBean tRequestBean = new RequestGetDifiIdBean();
		
		List<RequestBean> tListRequestBean = new ArrayList<RequestBean>();
		tListRequestBean.add(tRequestBean);
		
		TaskGenerator task = new TaskGenerator(handler, tListRequestBean);
		TaskManager.getInstance().addTask(task);
	}

	public void TestGetDifiId(){
		
		RequestGetDifiIdBean tRequestBean = new RequestGetDifiIdBean();
		
		List<RequestBean> tListRequestBean = new ArrayList<RequestBean>();
		tListRequestBean.add(tRequestBean);
		
		TaskGenerator task = new TaskGenerator(handler, tListRequestBean);
		TaskManager.getInstance().addTask(task);
	}
	
	/**
	 * Logs a begin marker under the log_http tag before queueing, so it can be matched against the
	 * log_http lines handleMessage writes later.
	 */
	public  void testGetInternetState(){
		
		Logger.logI(TAG,"log_http","testGetInternetState->begin");
		
		RequestGetInternetSateBean tRequestBean = new RequestGetInternetSateBean();
		
		List<RequestBean> tListRequestBean = new ArrayList<RequestBean>();
		tListRequestBean.add(tRequestBean);
		
		TaskGenerator task = new TaskGenerator(handler, tListRequestBean);
		TaskManager.getInstance().addTask(task);
	}
	
}
