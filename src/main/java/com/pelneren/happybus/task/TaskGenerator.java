/*
 * Turns a list of RequestBean into one HTTP request and posts the parsed response or the failure
 * to a Handler under a message code. The constructor calls dealRequestBeanArrayAndRequest, which
 * takes the URL, message code and GET/POST choice from the first bean and merges every bean's body
 * into one PostData string. onExecute checks NetworkManager and fails with error 3 when there is
 * no link, or else starts ExecuterGenerator with this task. Results come back through onFinish or
 * onFail; each posts a Message with a "status" Bundle entry, plus "data" on success, and then
 * notifies the task listener.
 */
package com.pelneren.happybus.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelneren.happybus.data.PostData;
import com.pelneren.happybus.data.RequestBean.RequestAccountBean;
import com.pelneren.happybus.data.RequestBean.RequestBanBean;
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
import com.pelneren.happybus.data.RequestBean.RequestLoginBean;
import com.pelneren.happybus.data.RequestBean.RequestLogoutBean;
import com.pelneren.happybus.data.RequestBean.RequestRegisterBean;
import com.pelneren.happybus.data.RequestBean.RequestResetPasswordBean;
import com.pelneren.happybus.data.RequestBean.RequestShareCourseBean;
import com.pelneren.happybus.data.RequestBean.RequestStartConnectBean;
import com.pelneren.happybus.data.RequestBean.RequestTaskAcceptBean;
import com.pelneren.happybus.data.RequestBean.RequestTaskAcceptedBean;
import com.pelneren.happybus.data.RequestBean.RequestTaskSubmitBean;
import com.pelneren.happybus.data.RequestBean.bus.RequestBusGetNearByLinesBean;
import com.pelneren.happybus.data.RequestBean.bus.RequestBusLineMapAndBusBean;
import com.pelneren.happybus.data.RequestBean.bus.RequestBusSearchBean;
import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;
import com.pelneren.happybus.excuter.ExecuterGenerator;
import com.pelneren.happybus.system.NetworkManager;
import com.pelneren.happybus.util.RequestHelper;
import com.pelneren.task.Task;
import com.pelneren.trace.Logger;

import java.util.ArrayList;
import java.util.List;

public class TaskGenerator extends Task {
	private static final String TAG = "TaskGenerator";

	String mUrl;
	
	List<RequestBean> arrayRequestBean = null;
	/**
	 * -100 means no code was supplied. The second constructor sets mMessage before parsing, so a
	 * bean's default code applies only when the value is still -100.
	 */
	int mMessage = -100;

	String mBody;
	
	// 0: GET, 1: POST
	int reuqestType =1;
	

	@Override
	protected Object onExecute() {
		// The link is checked when the task executes, not when it is built.
		if (NetworkManager.getInstance().isLinked() == false) {
			Logger.logE(TAG, "log_http",
					"onExecute-> triggerred NETWORK_ERROR from net is not Link");
			// The request is not started; onFail posts status 3 and notifies the listener.
			this.onFail(3);
		} else {
			new ExecuterGenerator(this.mUrl, this.reuqestType, this.mBody, this).start();
		}
		return null;
	}
	
	/**
	 * Only the bean at position 0 picks the URL, the message code and the request type. Later
	 * beans only add their bodies and, for some types, raise accountTypeCounter. For example,
	 * [RequestLoginBean, RequestAccountBean] gives SERVER_COURSER, code 307 and a counter of 1,
	 * taken from the second bean. With a null or empty list nothing is set: mUrl and mBody stay
	 * null.
	 */
	private void dealRequestBeanArrayAndRequest() {
		// dechiper one request array
		// first mod the mUrl, second mod messageId, third mod body

		if (arrayRequestBean != null && arrayRequestBean.size() > 0) {
			// body can be domain type ,can be account type
			List<String> arrayRequestBodyForBody = new ArrayList<String>();
			// Counts beans of the account-type classes at any position; any count above zero is
			// passed to PostData as true.
			int accountTypeCounter = 0;
			int position = 0;

			for (RequestBean requestBean : arrayRequestBean) {
				// dealing with mUrl
				if (requestBean instanceof RequestGetVCodeBean) {
					if (position == 0) {
						if (mMessage == -100) {
							mMessage = 301;
						}
						mUrl = RequestHelper.SERVER_PASSPORT;
					}
				} else if (requestBean instanceof RequestRegisterBean) {
					if (position == 0) {
						if (mMessage == -100) {
							mMessage = 302;
						}
						mUrl = RequestHelper.SERVER_PASSPORT;
					}
				} else if (requestBean instanceof RequestChangePasswordBean) {
					if (position == 0) {
						if (mMessage == -100) {
							mMessage = 304;
						}
						mUrl = RequestHelper.SERVER_PASSPORT;
					}
				} else if (requestBean instanceof RequestForgetPasswordBean) {
					if (position == 0) {
						if (mMessage == -100) {
							mMessage = 303;
						}
						mUrl = RequestHelper.SERVER_PASSPORT;
					}
				} else if (requestBean instanceof RequestResetPasswordBean) {
					if (position == 0) {
						if (mMessage == -100) {
							mMessage = 305;
						}
						mUrl = RequestHelper.SERVER_PASSPORT;
					}
				} else if (requestBean instanceof RequestGetTokenBean) {
					if (position == 0) {
						if (mMessage == -100) {
							mMessage = 306;
						}
						mUrl = RequestHelper.SERVER_PASSPORT;
					}
				} else if (requestBean instanceof RequestAccountBean) {
					if (position == 0) {
						if (mMessage == -100) {
							mMessage = 310;
						}
						mUrl = RequestHelper.SERVER_COURSER;
					}
					accountTypeCounter++;
				} else if (requestBean instanceof RequestDeviceBean) {
					if (position == 0) {
						if (mMessage == -100) {
							mMessage = 309;
						}
						mUrl = RequestHelper.SERVER_COURSER;
					}
				}  
				else if (requestBean instanceof RequestInetRequestBean) {
					if (position == 0) {
						if (mMessage == -100) {
							mMessage = 312;
						}
						mUrl = RequestHelper.SERVER_COURSER;
					}
					accountTypeCounter++;
				}
				else if (requestBean instanceof RequestInetStateBean) {
					if (position == 0) {
						if (mMessage == -100) {
							mMessage = 311;
						}
						mUrl = RequestHelper.SERVER_COURSER;
					}
					accountTypeCounter++;
				}
				else if (requestBean instanceof RequestLoginBean) {
					if (position == 0) {
						if (mMessage == -100) {
							mMessage = 307;
						}
						mUrl = RequestHelper.SERVER_COURSER;
					}
				}
				else if (requestBean instanceof RequestLogoutBean) {
					if (position == 0) {
						if (mMessage == -100) {
							mMessage = 308;
						}
						mUrl = RequestHelper.SERVER_COURSER;
					}
					accountTypeCounter++;
				}
				//没有获得任务
				else if (requestBean instanceof RequestTaskAcceptBean) {
					if (position == 0) {
						if (mMessage == -100) {
							mMessage = 314;
						}
						mUrl = RequestHelper.SERVER_COURSER;
					}
					accountTypeCounter++;
				}
				//已经接受过的任务
				else if (requestBean instanceof RequestTaskAcceptedBean) {
					if (position == 0) {
						if (mMessage == -100) {
							mMessage = 313;
						}
						mUrl = RequestHelper.SERVER_COURSER;
					}
					accountTypeCounter++;
				}

				// 任务完成?任务提交
				else if (requestBean instanceof RequestTaskSubmitBean) {
					if (position == 0) {
						if (mMessage == -100) {
							mMessage = 315;
						}
						mUrl = RequestHelper.SERVER_COURSER;
					}
					accountTypeCounter++;
				}
				//课程分享
				else if (requestBean instanceof RequestShareCourseBean) {
					if (position == 0) {
						if (mMessage == -100) {
							mMessage = 317;
						}
						mUrl = RequestHelper.SERVER_COURSER;
					}
					accountTypeCounter++;
				}
				
				else if(requestBean instanceof RequestGetDifiIdBean){
					if (position == 0) {
						if (mMessage == -100) {
							mMessage = 318;
						}
						mUrl = requestBean.getRequestUrl();
						this.reuqestType = 0;
					}
				}
				else if(requestBean instanceof RequestStartConnectBean){
					if (position == 0) {
						if (mMessage == -100) {
							mMessage = 319;
						}
						mUrl = requestBean.getRequestUrl();
						this.reuqestType = 0;
					}
				}	
				else if(requestBean instanceof RequestGetFlowBean){
					if (position == 0) {
						if (mMessage == -100) {
							mMessage = 320;
						}
						mUrl = requestBean.getRequestUrl();
						this.reuqestType = 0;
					}
				}		
				else if(requestBean instanceof RequestBanBean){
					if (position == 0) {
						if (mMessage == -100) {
							mMessage = 321;
						}
						mUrl = requestBean.getRequestUrl();
						this.reuqestType = 0;
					}
				}		
				else if(requestBean instanceof RequestGetInternetSateBean){
					if (position == 0) {
						if (mMessage == -100) {
							mMessage = 322;
						}
						mUrl = requestBean.getRequestUrl();
						this.reuqestType = 0;
					}
				}	else if(requestBean instanceof RequestBusGetNearByLinesBean){
					if (position == 0) {
						if (mMessage == -100) {
							mMessage = 324;
						}
						mUrl = requestBean.getRequestUrl();
						this.reuqestType = 0;
					}
				} else if(requestBean instanceof RequestBusLineMapAndBusBean){
					if (position == 0) {
						if (mMessage == -100) {
							mMessage = 325;
						}
						mUrl = requestBean.getRequestUrl();
						this.reuqestType = 0;
					}
				} else if(requestBean instanceof RequestBusSearchBean){
					// For bus search the code comes from the URL and overwrites any code passed
					// in: a URL containing "stoplist" gives 327, any other gives 326.
					if (position == 0) {
						mUrl = requestBean.getRequestUrl();
						if(mUrl.contains("stoplist")){
							mMessage = 327;
						} else{
							mMessage = 326;
						}
						this.reuqestType = 0;
					}
				}

				// Incremented for every bean, matched or not, so a first bean of an unlisted type
				// leaves mUrl null and mMessage unchanged.
				position++;

				String tempStringForBody = requestBean.getRequestBody();

				// Beans whose getRequestBody returns null add nothing to the merged body.
				if (tempStringForBody != null) {
					arrayRequestBodyForBody.add(tempStringForBody);
				}
			}

			if (arrayRequestBodyForBody.size() > 0) {
				// merge the body if there has some
				PostData postData = new PostData(arrayRequestBodyForBody,
						accountTypeCounter > 0);
				mBody = postData.toString();
			} else {
				// With no bodies, mBody becomes an empty string rather than staying null, so the
				// length logged below is 0.
				mBody = "";
			}
			Logger.logI(TAG, "log_http",
					"dealRequestBeanArrayAndRequest-> body length={}", mBody.length());
		}
	}

	@Override
	protected void onFail(int error) {
		Logger.logI(TAG, "", "TaskGenerayor enter on fail error code:" + error);
		Message msg = new Message();
		Bundle b = new Bundle();
		// "status" carries the error code, and what is mMessage, which is still -100 if neither
		// the caller nor a bean set it.
		b.putInt("status", error);
		msg.setData(b);
		msg.what = this.mMessage;
		if (null != handler) {
			handler.sendMessage(msg);
		}
		// here for processing after getting all the result message
		if (this.taskListener != null) {
			this.taskListener.onTaskFinish(this, null);
		}
	}

	/**
	 * Success message: status 0 with the response under "data". It does not notify the listener;
	 * onFinish does that afterwards.
	 */
	public void returnLocList(ResponseBaseBean object) {
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putInt("status", 0);
		b.putParcelable("data", object);
		msg.setData(b);
		msg.what = this.mMessage;
		if (null != handler) {
			handler.sendMessage(msg);
		}
	}

	public TaskGenerator(Handler handler, List<RequestBean> arrayRequestBean) {
		super(handler);
		// After parsing, the list is used only to log the first bean's class in onFinish.
		this.arrayRequestBean = arrayRequestBean;
		// The request is built when it is made, from the account state of that moment (a logout
		// clears the session right after queuing its request), and mMessage is set even when
		// onExecute fails with error 3.
		dealRequestBeanArrayAndRequest();
	}
	
	public TaskGenerator(Handler handler, List<RequestBean> arrayRequestBean, int mMessage) {
		super(handler);
		// Set before parsing so the bean branches keep this code, except RequestBusSearchBean,
		// which always overwrites it.
		this.mMessage = mMessage;
		this.arrayRequestBean = arrayRequestBean;
		dealRequestBeanArrayAndRequest();
	}

	@Override
	protected void onDestroy() {

	}

	@Override
	protected void onFinish(Object ret) {
		Logger.logI(TAG, "log_http",
				"onFinish->arrayRequestBean={}", arrayRequestBean.get(0).getClass().getSimpleName());
		// The executor's result is cast to ResponseBaseBean; the listener then gets a null result,
		// as on the failure path.
		this.returnLocList((ResponseBaseBean)ret);
		taskListener.onTaskFinish(this, null);
	}

	@Override
	protected void onPause(boolean next) {

	}

	@Override
	protected void onProgress(int percent) {
	}

}
