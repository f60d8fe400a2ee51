/*
 * Runs the Difi network login as a chain of queued request tasks whose replies come back as
 * messages to a handler whose callback is this object. startConnect first asks whether the device
 * is already online. If not, startAuth fetches the Difi id, sends an inet request with the device
 * MAC and session type, then starts the connection with the account number and the iscn the server
 * returned. Every path through that chain ends in one broadcast carrying a result code and the
 * session type. Disconnecting queues a ban request whose reply is only logged.
 */
package com.pelneren.happybus.system;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelneren.happybus.MyApplication;
import com.pelneren.happybus.data.Consts;
import com.pelneren.happybus.data.RequestBean.RequestBanBean;
import com.pelneren.happybus.data.RequestBean.RequestBean;
import com.pelneren.happybus.data.RequestBean.RequestGetDifiIdBean;
import com.pelneren.happybus.data.RequestBean.RequestGetInternetSateBean;
import com.pelneren.happybus.data.RequestBean.RequestInetRequestBean;
import com.pelneren.happybus.data.RequestBean.RequestStartConnectBean;
import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;
import com.pelneren.happybus.data.ResponseBean.ResponseGetDifiIdBean;
import com.pelneren.happybus.data.ResponseBean.ResponseGetInternetStateBean;
import com.pelneren.happybus.data.ResponseBean.ResponseInetRequestBean;
import com.pelneren.happybus.data.ResponseBean.ResponseStartConnectOrBanBean;
import com.pelneren.happybus.message.Broadcaster;
import com.pelneren.happybus.task.TaskGenerator;
import com.pelneren.happybus.util.ThreadHandler;
import com.pelneren.happybus.util.UtilHelper;
import com.pelneren.happybus.util.WifiTools;
import com.pelneren.task.TaskManager;
import com.pelneren.trace.Logger;

import java.util.ArrayList;
import java.util.List;

public class DifiManager implements Handler.Callback {
	final String comp = "DifiManager";
	/**
	 * Session types accepted by startConnect; only the temporary type sends a time limit
	 * (MAX_NET_TIME) in the inet request, every other value sends -1.
	 */
	public static final String DIFI_NET_TYPE_TMP = "temporary";
	public static final String DIFI_NET_TYPE_NORMAL = "normal";
	/**
	 * Extra keys of the "difi_connect" broadcast built in notifyResult: the result code and the
	 * session type.
	 */
	public static final String DIFI_INTENET_RESULT = "difi_intenet_result";
	public static final String REQUTEST_INTERNET_TYPE = "requtest_type";
	public static final int MAX_NET_TIME = 300;
	/**
	 * Result codes put in the broadcast: 2 comes from inet request error 41, 3 from server error
	 * 42 in either request, 4 from a failed or malformed reply, and 5 from a missing Difi id or
	 * any other start-connect error.
	 */
	public static final int DIFI_INTENET_SUCCESS = 1;
	public static final int DIFI_INTENET_ERROR_ACCOUNT_USED = 2;
	public static final int DIFI_INTENET_ERROR_NO_TIME = 3;
	public static final int DIFI_INTENET_ERROR_SERVICE_ERROR = 4;
	public static final int DIFI_INTENET_ERROR_DIFI_ERROR = 5;
	/**
	 * Set by startConnect and read later by networkingRegister and notifyResult, so it must be set
	 * before the chain reaches those steps.
	 */
	String netType;
	static DifiManager instans;
	long curFlow4G = 0;
	long curFlowLan = 0;

	/**
	 * Built lazily on first call, with the application object as the context.
	 */
	public static DifiManager getInstans() {
		if (null == instans)
			instans = new DifiManager(MyApplication.getInstans());
		return instans;
	}

	final String TAG = "DifiManager";
	/**
	 * Handler whose callback is this object; the main-flow tasks deliver their replies here, and
	 * handleMessage routes them to process.
	 */
	Handler mHandle;
	Context mCtx;

	public DifiManager(Context ctx) {
		this.mCtx = ctx;
		init();
	}

	private void init() {
		// Passing this makes every message on mHandle land in handleMessage, and from there in
		// process.
		mHandle = ThreadHandler.getInstans().getThreadHandler(this);
	}

	boolean isClosed = false;

	public void closeConnect() {
		isClosed = true;
	}

	/**
	 * Stores the type before posting, so every later step and the final broadcast see the same
	 * value.
	 */
	public void startConnect(String netType) {
		this.netType = netType;
		mHandle.sendEmptyMessage(MSG_WHAT_GET_INTERNET_STATE_FROM);
	}

	/**
	 * 本类处理的内部消息
	 * 
	 */
	public final int MSG_WHAT_START_CONNECT = 0;
	/**
	 * These internal codes 0 to 2 share one switch with the reply codes 312, 319, 321 and 322, so
	 * any new code must not collide with either group.
	 */
	public final int MSG_WHAT_DISCONNECT = 1;
	public final int MSG_WHAT_GET_INTERNET_STATE_FROM = 2;

	public void process(Message msg) {
		switch (msg.what) {
		case MSG_WHAT_START_CONNECT:// startAuth 发起认证
			process_startConnect();
			break;
		case MSG_WHAT_DISCONNECT:
			disconnectInterConnect();
			break;
		case 319:// 开启连接difi的结果
			process_WHAT_START_CONNECT(msg);
			break;
		// Reply to the inet request queued by networkingRegister.
		case 312:
			process_WHAT_INET_REQUEST(msg);
			break;
		case MSG_WHAT_GET_INTERNET_STATE_FROM:// 查询是否已联网
			Logger.logI(comp, "log_auth_time",
					"getInternetState start time={}",
					UtilHelper.longToTimeStr(System.currentTimeMillis(),
							"HH:mm:ss"));
			RequestGetInternetSateBean internetsateBean = new RequestGetInternetSateBean();
			List<RequestBean> data = new ArrayList<RequestBean>();
			data.add(internetsateBean);
			// Passing 322 explicitly makes the state reply come back under that code, which the
			// case below routes to process_WHAT_GET_INTERNET_STATE.
			TaskGenerator tasknet = new TaskGenerator(this.mHandle, data,
					322);
			TaskManager.getInstance().addTask(tasknet);
			break;
		case 322:// 联网状态查询的结果
			process_WHAT_GET_INTERNET_STATE(msg);
			break;
		case 321: // 断开连接的结果
			process_WHAT_BAN(msg);
			break;
		default:
			break;
		}
	}

	/**
	 * Asynchronous; the listener runs only after the Difi id reply arrives on the GetDifiInfo
	 * handler.
	 */
	private void process_startConnect() {
		getDifiInfo(new OnDifiInfoGetEndListener() {

			@Override
			public void onGetEnd(DifiInfo difiInfo) {
				// A null or empty id ends the chain with DIFI_INTENET_ERROR_DIFI_ERROR (5);
				// otherwise the id moves on to the inet request.
				if (difiInfo == null || difiInfo.id == null
						|| difiInfo.id.length() <= 0) {
					notifyResult(DIFI_INTENET_ERROR_DIFI_ERROR);
					return;
				}
				networkingRegister(difiInfo.id);
			}
		});
	}

	/**
	 * Accepts either of two SSID constants; null returns false.
	 */
	public static boolean isDifi(String ssid) {
		if (ssid != null
				&& (ssid.equals(Consts.SSID_DIFI) || ssid
						.equals(Consts.SSID_DIFI_QUOTE)))
			return true;
		return false;
	}

	/**
	 * The reply reaches process on mHandle, and code 321 is routed to process_WHAT_BAN, which only
	 * logs the outcome.
	 */
	private void disconnectInterConnect() {
		RequestBanBean banbean = new RequestBanBean();
		List<RequestBean> data = new ArrayList<RequestBean>();
		data.add(banbean);
		Logger.logI(comp, "log_auth_time",
				"disconnectInterConnect start time={}",
				UtilHelper.longToTimeStr(System.currentTimeMillis(), "HH:mm:ss"));
		TaskGenerator task = new TaskGenerator(this.mHandle, data);
		TaskManager.getInstance().addTask(task);
	}

	public interface OnDifiInfoGetEndListener {
		public void onGetEnd(DifiInfo difiInfo);
	}

	public class DifiInfo {
		public String id;
	}

	/**
	 * One-shot helper with its own handler, so the Difi id reply (code 318) goes to its callback
	 * instead of process, and each request keeps its own listener.
	 */
	class GetDifiInfo {
		OnDifiInfoGetEndListener mOnDifiInfoGetEndListener;

		public GetDifiInfo(OnDifiInfoGetEndListener l) {
			mOnDifiInfoGetEndListener = l;
		}

		/**
		 * The callback acts on code 318 only, and it returns true for every message, so other
		 * codes are consumed and ignored.
		 */
		Handler handle = ThreadHandler.getInstans().getThreadHandler(
				new Handler.Callback() {

					@Override
					public boolean handleMessage(Message msg) {
						if (msg.what == 318) {
							process_WHAT_GET_DIFI_ID(msg);
						}
						return true;
					}
				});

		void start() {
			RequestGetDifiIdBean getDifiInfo = new RequestGetDifiIdBean();
			List<RequestBean> data = new ArrayList<RequestBean>();
			data.add(getDifiInfo);
			Logger.logI(comp, "log_auth_time",
					"GetDifiInfo start time={}",
					UtilHelper.longToTimeStr(System.currentTimeMillis(),
							"HH:mm:ss"));
			TaskGenerator task = new TaskGenerator(this.handle, data);
			TaskManager.getInstance().addTask(task);
		}

		/**
		 * With no listener the result is only logged, and the connect chain stops without a
		 * broadcast.
		 */
		private void returnResult(DifiInfo di) {

			if (mOnDifiInfoGetEndListener != null)
				mOnDifiInfoGetEndListener.onGetEnd(di);
			else
				Logger.logE(comp, "log_difi_network",
						" returnResult mOnDifiInfoGetEndListener ==null ");
		}

		/**
		 * 处理网络获取difi id
		 * 
		 * @param msg
		 */
		private void process_WHAT_GET_DIFI_ID(Message msg) {
			final Bundle data = msg.getData();
			final ResponseBaseBean responseData = data
					.getParcelable("data");
			final int errcode = data.getInt("status");
			Logger.logI(comp, "log_auth_time",
					"GetDifiInfo end time={},status={}(0 is sucess)",
					UtilHelper.longToTimeStr(System.currentTimeMillis(),
							"HH:mm:ss"), errcode);
			Logger.logI(comp, "log_auth_time",
					"GetDifiInfo end status={}(0 is sucess),responseData={}",
					errcode + "", responseData == null ? "null" : "not null");
			// Success needs status 0, a non-empty list whose first element is a
			// ResponseGetDifiIdBean, and a non-empty mStrDifiId; each other case passes null to
			// the listener. Only the first element is examined.
			if (errcode == 0 && responseData != null) {
				if (responseData == null || responseData.mListData.size() <= 0) {
					Logger.logD(comp, "process_WHAT_GET_DIFI_ID",
							"WHAT_GET_DIFI_ID fail: responseData.mListDta.size==0");
					returnResult(null);
					return;
				} else {
					Object object = responseData.mListData.get(0);
					if (!(object instanceof ResponseGetDifiIdBean)) {
						Logger.logD(
								comp,
								"process_WHAT_GET_DIFI_ID",
								"WHAT_GET_DIFI_ID fail: responseData is not ResponseGetDifiIdBean");
						returnResult(null);
						return;
					}
					ResponseGetDifiIdBean bean = (ResponseGetDifiIdBean) object;
					if (bean.mStrDifiId == null
							|| bean.mStrDifiId.length() <= 0) {
						Logger.logD(comp, "process_WHAT_GET_DIFI_ID",
								"WHAT_GET_DIFI_ID fail: responseData ");
						returnResult(null);
						return;
					}
					Logger.logD(comp, "process_WHAT_GET_DIFI_ID",
							"WHAT_GET_DIFI_ID success difiid="
									+ bean.mStrDifiId);
					DifiInfo difi = new DifiInfo();
					difi.id = bean.mStrDifiId;
					returnResult(difi);
					return;

				}
			} else {
				returnResult(null);
				return;
			}
		}
	}

	/**
	 * Each call builds a new helper, so overlapping calls each keep their own listener.
	 */
	public void getDifiInfo(OnDifiInfoGetEndListener mOnDifiInfoGetEndListener) {
		GetDifiInfo get = new GetDifiInfo(mOnDifiInfoGetEndListener);
		get.start();
	}

	/**
	 * register network flow
	 */
	private void networkingRegister(String difiId) {
		// Example: netType "temporary" sends limitTime 300; "normal" or any other type sends -1.
		int limitTime = -1;
		if (netType.equals(DIFI_NET_TYPE_TMP))
			limitTime = MAX_NET_TIME;
		// 2、inet request
		RequestInetRequestBean inetrequestBean = new RequestInetRequestBean(
				WifiTools.getMacAddress(mCtx), difiId, netType, limitTime, -1,
				-1);
		List<RequestBean> data = new ArrayList<RequestBean>();
		data.add(inetrequestBean);
		Logger.logI(comp, "log_auth_time",
				"inet_request start time={}",
				UtilHelper.longToTimeStr(System.currentTimeMillis(), "HH:mm:ss"));
		// No reply code is given here; the reply dispatched to process under 312 is handled by
		// process_WHAT_INET_REQUEST.
		TaskGenerator task = new TaskGenerator(this.mHandle, data);
		TaskManager.getInstance().addTask(task);

	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning true marks every message as handled, including codes that process ignores.
		process(msg);
		return true;
	}

	/**
	 * 处理开启连接的结果
	 * 
	 * @param msg
	 */
	private void process_WHAT_START_CONNECT(Message msg) {
		final Bundle data = msg.getData();
		final ResponseBaseBean responseData = data
				.getParcelable("data");
		final int errcode = data.getInt("status");
		Logger.logI(comp, "log_auth_time",
				"start_connect end time={} ",
				UtilHelper.longToTimeStr(System.currentTimeMillis(), "HH:mm:ss"));
		Logger.logI(comp, "log_auth_time",
				"start_connect end status={}(0 is sucess),responseData={}",
				errcode, responseData == null ? "null" : "not null");
		// Only status 0 with a non-empty list whose first element is a
		// ResponseStartConnectOrBanBean is examined further; every other case broadcasts
		// DIFI_INTENET_ERROR_SERVICE_ERROR (4).
		if (errcode == 0 && responseData != null) {
			if (responseData == null || responseData.mListData.size() <= 0) {
				Logger.logD(comp, "process_WHAT_START_CONNECT",
						"WHAT_START_CONNECT fail: responseData.mListData.size==0");
				notifyResult(DIFI_INTENET_ERROR_SERVICE_ERROR);
				return;
			} else {
				Object object = responseData.mListData.get(0);
				if (!(object instanceof ResponseStartConnectOrBanBean)) {
					Logger.logD(
							comp,
							"process_WHAT_START_CONNECT",
							"WHAT_START_CONNECT fail: responseData is not ResponseGetDifiIdBean");
					notifyResult(DIFI_INTENET_ERROR_SERVICE_ERROR);
					return;
				}
				ResponseStartConnectOrBanBean bean = (ResponseStartConnectOrBanBean) object;
				// Success needs both the error code and the state to be 0. Example: error code 42
				// broadcasts NO_TIME (3), and error code 0 with state 1 broadcasts DIFI_ERROR (5).
				if (bean.mIErrorCode == 0 && bean.mIState == 0) {
					Logger.logI(comp, "log_auth_time",
							"startConnect success");
					notifyResult(DIFI_INTENET_SUCCESS);
					return;
				} else {
					int index = DIFI_INTENET_ERROR_DIFI_ERROR;
					if (bean.mIErrorCode == 42)
						index = DIFI_INTENET_ERROR_NO_TIME;
					Logger.logD(comp, "process_WHAT_START_CONNECT",
							"WHAT_START_CONNECT fail error code="
									+ bean.mIErrorCode);
					notifyResult(index);
					return;
				}
			}
		} else {
			Logger.logD(
					comp,
					"process_WHAT_START_CONNECT",
					"WHAT_START_CONNECT fail: errcode=="
							+ errcode
							+ " responseData={}",
					responseData == null ? "null" : "not null");
			notifyResult(DIFI_INTENET_ERROR_SERVICE_ERROR);
			return;
		}
	}

	/**
	 * 把联网结果及联网类型广播出去
	 * 
	 * @param ret
	 *            联网结果
	 */
	private void notifyResult(int ret) {
		Logger.logD("log_system_network", "notifyResult", "ret=" + ret);
		// Receivers of the "difi_connect" action read the result under DIFI_INTENET_RESULT and the
		// session type under REQUTEST_INTERNET_TYPE.
		Intent intent = new Intent("difi_connect");
		intent.putExtra(DIFI_INTENET_RESULT, ret);
		intent.putExtra(REQUTEST_INTERNET_TYPE, netType);
		Broadcaster.sendBroadcaster(intent);
	}

	/**
	 * Last step of the chain: sends the account number with the iscn from the inet reply, and the
	 * reply comes back under 319 to process_WHAT_START_CONNECT.
	 */
	private void startInteConnect(String iscn) {
		// 1、账号
		RequestStartConnectBean inetrequestBean = new RequestStartConnectBean(
				AcountManager.getInstance().getAcountNum(), iscn);
		List<RequestBean> data = new ArrayList<RequestBean>();
		data.add(inetrequestBean);
		Logger.logI(comp, "log_auth_time",
				"start_connect start time={}",
				UtilHelper.longToTimeStr(System.currentTimeMillis(), "HH:mm:ss"));
		Logger.logD(comp, "log_auth_time",
				"startInteConnect iscn={} ", iscn);
		TaskGenerator task = new TaskGenerator(this.mHandle, data);
		TaskManager.getInstance().addTask(task);
	}

	/**
	 * 启动认证
	 */
	public void startAuth() {
		// Posts a message rather than calling process_startConnect directly, so authentication
		// starts from the handler's callback like every other step.
		mHandle.sendEmptyMessage(MSG_WHAT_START_CONNECT);
	}

	private void process_WHAT_INET_REQUEST(Message msg) {
		final Bundle data = msg.getData();
		final ResponseBaseBean responseData = data
				.getParcelable("data");
		final int errcode = data.getInt("status");
		Logger.logI(comp, "log_auth_time",
				"inet_request end time={}",
				UtilHelper.longToTimeStr(System.currentTimeMillis(), "HH:mm:ss"));
		Logger.logI(comp, "log_auth_time",
				"inet_request end status={},reresponseData={}", errcode + "",
				responseData == null ? "null" : "not null");
		// Any non-zero status or missing payload ends the chain with
		// DIFI_INTENET_ERROR_SERVICE_ERROR (4).
		if (errcode == 0 && responseData != null) {
			if (responseData == null || responseData.mListData.size() <= 0) {
				Logger.logD(comp, "process_WHAT_INET_REQUEST",
						"WHAT_INET_REQUEST fail: responseData.mListData.size==0");
				notifyResult(DIFI_INTENET_ERROR_SERVICE_ERROR);
				return;
			} else {
				Object object = responseData.mListData.get(0);
				if (!(object instanceof ResponseInetRequestBean)) {
					Logger.logD(
							comp,
							"process_WHAT_INET_REQUEST",
							"WHAT_INET_REQUEST fail: responseData is not ResponseInetRequestBean");
					notifyResult(DIFI_INTENET_ERROR_SERVICE_ERROR);
					return;
				}
				ResponseInetRequestBean bean = (ResponseInetRequestBean) object;
				// The chain continues only when the error code is 0 and an iscn is present; code 0
				// with a null iscn falls through to the generic branch and broadcasts 4.
				if (bean.mIErrorCode == 0 && bean.mStrIscn != null) {
					Logger.logD(comp, "process_WHAT_INET_REQUEST",
							"WHAT_INET_REQUEST success");
					startInteConnect(bean.mStrIscn);
					return;
				} else {
					// Example: server code 41 broadcasts ACCOUNT_USED (2), 42 broadcasts NO_TIME
					// (3), and any other code, such as 7, broadcasts SERVICE_ERROR (4).
					if (bean.mIErrorCode == 41) {
						Logger.logD(
								comp,
								"process_WHAT_INET_REQUEST",
								"WHAT_INET_REQUEST fail: DIFI_INTENET_ERROR_ACCOUNT_USED");
						notifyResult(DIFI_INTENET_ERROR_ACCOUNT_USED);
						return;
					} else if (bean.mIErrorCode == 42) {
						Logger.logD(comp, "process_WHAT_INET_REQUEST",
								"DIFI_INTENET_ERROR_NO_TIME");
						notifyResult(DIFI_INTENET_ERROR_NO_TIME);
						return;
					} else {
						Logger.logD(comp, "process_WHAT_INET_REQUEST",
								"WHAT_INET_REQUEST fail err code="
										+ bean.mIErrorCode);
						notifyResult(DIFI_INTENET_ERROR_SERVICE_ERROR);
						return;
					}
				}
			}
		} else {
			Logger.logE(comp, "log_auth_time",
					"inet_request end notifyError=DIFI_INTENET_ERROR_SERVICE_ERROR");
			notifyResult(DIFI_INTENET_ERROR_SERVICE_ERROR);
			return;
		}
	}

	/**
	 * 处理联网状态查询结果，已在线则直接通知成功，否则启动认证
	 * 
	 * @param msg
	 */
	private void process_WHAT_GET_INTERNET_STATE(Message msg) {
		final Bundle data = msg.getData();
		final ResponseBaseBean responseData = data
				.getParcelable("data");
		final int errcode = data.getInt("status");
		Logger.logI(comp, "log_auth_time",
				"getInternetState end time={}",
				UtilHelper.longToTimeStr(System.currentTimeMillis(), "HH:mm:ss"));
		Logger.logI(comp, "log_auth_time",
				"getInternetState end status={}(0 is sucess),responseData={}",
				errcode, responseData == null ? "null" : "not null");
		// A non-zero status, or status 0 with an empty or missing list, broadcasts SERVICE_ERROR
		// (4) without trying to authenticate.
		if (errcode == 0) {
			if (responseData != null && responseData.mListData.size() > 0) {
				ResponseGetInternetStateBean obj = (ResponseGetInternetStateBean) responseData.mListData
						.get(0);
				// Treated as already online only when the state is 0 and the time is not 300, the
				// same value as MAX_NET_TIME. Example: state 0 with time 120 broadcasts success at
				// once, while state 0 with time 300 goes through authentication again.
				if (obj.mState == 0 && obj.mTime != 300) {// 已经在线
					Logger.logI(comp, "log_auth_time",
							"process_WHAT_GET_INTERNET_STATE->internet connected,don't need reauth");
					notifyResult(DIFI_INTENET_SUCCESS);
					return;
				}
				// Any other state starts the full chain: Difi id, then inet request, then start
				// connect.
				startAuth();
				return;
			} else {
				Logger.logE(comp, "log_http",
						"process_WHAT_GET_INTERNET_STATE->  responseData error");
				notifyResult(DIFI_INTENET_ERROR_SERVICE_ERROR);
				return;
			}
		} else {
			Logger.logE(comp, "log_http",
					"process_WHAT_GET_INTERNET_STATE->  status=={}(failed)",
					errcode);
			notifyResult(DIFI_INTENET_ERROR_SERVICE_ERROR);
			return;
		}
	}

	private void process_WHAT_BAN(Message msg) {
		Logger.logI(comp, "log_auth_time",
				"disconnectInterConnect end time={}",
				UtilHelper.longToTimeStr(System.currentTimeMillis(), "HH:mm:ss"));
		final Bundle data1 = msg.getData();
		final ResponseBaseBean responseData = data1
				.getParcelable("data");
		final int errcode = data1.getInt("status");
		// Only logs the outcome; no "difi_connect" broadcast is sent for a disconnect, whether it
		// succeeds or fails.
		if (errcode == 0) {
			if (responseData.mListData.size() > 0
					&& responseData.mListData.get(0) instanceof ResponseStartConnectOrBanBean) {
				ResponseStartConnectOrBanBean obj = (ResponseStartConnectOrBanBean) responseData.mListData
						.get(0);
				Logger.logI(comp, "log_system_network",
						"disconnect internet return={}", obj == null ? null
								: obj.mIState);
			}
		} else {
			Logger.logE(comp, "log_system_network",
					"error:disconnect internet ");
		}
	}
}
