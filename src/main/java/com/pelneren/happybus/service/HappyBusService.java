/*
 * Runs as a long-lived service that keeps a foreground notification in step with the network state
 * machine and shows bus arrival reminders. onCreate registers three broadcast receivers, and
 * onDestroy unregisters them. The service implements their callback interfaces itself, so time
 * ticks, app-state updates and phone-data events all arrive here. On a time change it asks
 * BusManager for due clocks; for a single clock it queues a real-time bus request, and the reply
 * comes back through the TaskHandler to process and becomes a distance passed to
 * BusNoticeActivity. Network states go through showNotifacation, which may hold FIND_DIFI back for
 * two minutes, and notification taps come back in through onStartCommand.
 */
package com.pelneren.happybus.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.pelneren.happybus.R;
import com.pelneren.happybus.activity.BusNoticeActivity;
import com.pelneren.happybus.activity.MainActivity;
import com.pelneren.happybus.data.ClockInfo;
import com.pelneren.happybus.data.RequestBean.RequestBean;
import com.pelneren.happybus.data.RequestBean.bus.RequestBusLineMapAndBusBean;
import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBusLineMapAndBusBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseRunningBusInfoBean;
import com.pelneren.happybus.message.AppStateFilter;
import com.pelneren.happybus.message.AppStateReceiver;
import com.pelneren.happybus.message.DateTimeReceiver;
import com.pelneren.happybus.message.MessageProcessor;
import com.pelneren.happybus.message.TaskHandler;
import com.pelneren.happybus.system.AppManager;
import com.pelneren.happybus.system.BusManager;
import com.pelneren.happybus.system.ClientManager;
import com.pelneren.happybus.system.NetworkManager;
import com.pelneren.happybus.system.Settings;
import com.pelneren.happybus.system.StateMachine;
import com.pelneren.happybus.task.TaskGenerator;
import com.pelneren.happybus.util.ThreadPool;
import com.pelneren.message.PhoneDataFilter;
import com.pelneren.message.PhoneDataProcessor;
import com.pelneren.message.PhoneDataReceiver;
import com.pelneren.task.TaskManager;
import com.pelneren.trace.Logger;
import com.pelneren.util.PhoneHelper;

import java.util.ArrayList;
import java.util.List;

public class HappyBusService extends Service implements AppStateReceiver.AppStateProcessor,
		DateTimeReceiver.DateTimeProcessor, PhoneDataProcessor, MessageProcessor {

	private static final String TAG = "HappyBusService";
	
	/**
	 * Binder returned by onBind so that in-process clients can call this service directly. It
	 * holds no state beyond the enclosing instance.
	 */
	public class LocalBinder extends Binder {
		public HappyBusService getService() {
			return HappyBusService.this;
		}
	}
	
	public static final String SERVER_ACTION = "action.happybus.server";
	/**
	 * Id passed to every startForeground call, so each new state replaces the same notification
	 * rather than adding another.
	 */
	int difiNotifyId = 11;
	public static final String CMD = "cmd";
	public static final String START_FROM_NOTIFY = "start_from_notify";
	public static final String IS_NET_NOTIFICATION_SHOW = "isShowNetNotification";
	public static final String COMMAND_CHECK_TIME = "check_time";
	public static final int COMMAND_NETWORK_CHANGED = 1;
	/**
	 * Intent extra that carries the notifyType chosen in showNotificationInternal back to
	 * clickNetNotification when the notification is tapped.
	 */
	private static final String NOTIFI_RESPONSE = "notifiResponse";
	public static final int NOTIFY_NOTING_TODO = 1;
	public static final int NOTIFY_CONNECT_DIFI = 2;
	public static final int NOTIFY_GOINTOMAIN = 3;
	/**
	 * Message code for the delayed FIND_DIFI notification; process compares it only against
	 * msg.what.
	 */
	private static final int MSG_WHAT_NOTIFICATION_FIND_DIFI = 1;
	public static final String CMD_EXTRA_CONNECTION = "connection";
	
	public static class ServiceCmd {
		public static final int CMD_CLICK_NOTIFICATION = 2;
		public static final int CMD_NET_NOTIFICATION_SWITCH = 3;
	}

	static {
		// Loading is attempted once, when the class is initialised. A missing library is
		// swallowed, so the service still starts.
		try {
			System.loadLibrary("encode");
			System.loadLibrary("encode2");
		} catch (UnsatisfiedLinkError e) {
		}
	}

	private LocalBinder mBinder;

	AppStateReceiver appStateReceiver;
	DateTimeReceiver dateTimeReceiver;
	PhoneDataReceiver phoneDataReceiver;
	/**
	 * Created with this service as its MessageProcessor; both the delayed FIND_DIFI message and
	 * bus request replies reach process through it.
	 */
	TaskHandler mHandler = new TaskHandler(this);
	/**
	 * Holds the clocks found due at the latest time change. processRunningBus reads its first
	 * entry to get the stop order.
	 */
	List<ClockInfo> mListClock = null;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// A missing CMD extra yields -1, which matches no case and is ignored.
			int cmd = intent.getIntExtra(CMD, -1);
			switch (cmd) {
			case ServiceCmd.CMD_CLICK_NOTIFICATION:
				clickNetNotification(intent);
				break;
			case ServiceCmd.CMD_NET_NOTIFICATION_SWITCH:
				clickShowNetNotifySwitch(intent);
				break;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void clickShowNetNotifySwitch(Intent intent) {
		// Without the extra the default is false, which closes the notification. Turning it on
		// re-renders the last known state; if no state has arrived yet that is null, and
		// translateStateMachine just logs and returns.
		boolean isShow = intent.getBooleanExtra(IS_NET_NOTIFICATION_SHOW, false);
		if(isShow) {
			showNotifacation(mLastStateMachine);
		} else {
			closeNetStateNotification();
		}
	}
	
	private void clickNetNotification(Intent intent) {
		// Only NOTIFY_CONNECT_DIFI starts a connection attempt. Every other value, including
		// NOTIFY_GOINTOMAIN, which translateStateMachine always passes, collapses the drawer and
		// opens the client.
		int notifiResponse = intent.getIntExtra(NOTIFI_RESPONSE, -1);
		if(notifiResponse != -1) {
			switch (notifiResponse) {
			case NOTIFY_CONNECT_DIFI:
				NetworkManager.getInstance().connectDifi();
				break;
			default:
				collapseNotificationDrawer();
				goIntoClient();
				break;
			}
		}
	}
	
	@Override
	public void timeChanged() {
		// Called on every time broadcast, including the per-minute tick. Nothing happens unless
		// BusManager reports at least one due clock; otherwise mListClock keeps its old value.
		ArrayList<ClockInfo> clockInfo = BusManager.getInstance().showBusNotice();
		if(clockInfo != null && clockInfo.size() > 0) {
			mListClock = clockInfo;
			Logger.logI(TAG, "timeChanged", "clockInfo:{} ", mListClock.size());
			// With exactly one clock the reminder waits for live data. With two or more clocks the
			// request is skipped and the notice is shown with -1 as the distance.
			if(mListClock.size() == 1) {
				//只有一个闹钟时请求实时公交数据
				startRequest(mListClock.get(0).getBusLineNO(), mListClock.get(0).getmDirection());
			} else {
				//多个闹钟时直接显示提醒
				showBusNotice(-1);
				Logger.logI(TAG, "timeChanged", "", "闹钟有多个");
			}
		}
	}

	/**
	 * 发起实时公交的数据请求
	 * @param lineNo
	 * @param direction
	 */
	public void startRequest(String lineNo, int direction) {
		// A null or empty line number is ignored. The request is wrapped in a one-element list and
		// handed to TaskManager with mHandler, and process treats what 325 as its reply.
		if (!TextUtils.isEmpty(lineNo)) {
			Logger.logI(TAG,"startRequest", "lineNo:{}  mDirection:{}  ",lineNo,direction);
			RequestBean rqLineMap = new RequestBusLineMapAndBusBean(lineNo,
					direction);
			List<RequestBean> listRequestBean = new ArrayList<RequestBean>();
			listRequestBean.add(rqLineMap);
			TaskGenerator task = new TaskGenerator(mHandler, listRequestBean);
			TaskManager.getInstance().addTask(task);
		}
	}
	
	@Override
	public void onDestroy() {
		Logger.logV(TAG, "log_lifecycle_time", "onDestroy");
		mHandler.close();
		stopForeground(true);
		
		// Each receiver is set to null after it is unregistered, so another pass through here
		// skips it.
		if (appStateReceiver != null) {
			unregisterReceiver(appStateReceiver);
			appStateReceiver = null;
		}
		if (dateTimeReceiver != null) {
			unregisterReceiver(dateTimeReceiver);
			dateTimeReceiver = null;
		}
		if(phoneDataReceiver != null) {
			unregisterReceiver(phoneDataReceiver);
			phoneDataReceiver = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public void process(Message msg) {
		switch (msg.what) {
		// Fires only if no newer state arrived in the 120 seconds since showNotifacation queued
		// it, because every call there removes any pending message of this kind. It then renders
		// mLastStateMachine, which that call set to FIND_DIFI.
		case MSG_WHAT_NOTIFICATION_FIND_DIFI:
			//当状态在2分钟之后仍然是FIND_DIFI，则认为真得找到difi
			Logger.logI(TAG, "log_difi_notification", "process->process find difi signal after 2 minuts mLastStateMachine={}", mLastStateMachine);
			translateStateMachine(mLastStateMachine);
			break;
		case 325:
			// 实时公交请求返回
			processRunningBus(msg);
			break;
		default:
			break;
		}
	}

	private void processRunningBus(Message msg) {
		Bundle bundle = msg.getData();
		// The reply travels as a Parcelable under the key data. A null reply shows the notice with
		// -3 (BUS_INFO_GET_DATA_FAIL); an empty list or a null first element shows -4
		// (BUS_INFO_GET_DATA_NULL).
		ResponseBaseBean responseData = (ResponseBaseBean) bundle
				.getParcelable("data");

		Logger.logI(TAG, "process", "responseData:{}" ,responseData);

		if (responseData == null) {
			// 服务器数据有误
			showBusNotice(BUS_INFO_GET_DATA_FAIL);

		} else {
			List mListData = responseData.mListData;
			Logger.logI(TAG, "process" ,"mListData:{} " ,mListData);

			if (mListData != null && !mListData.isEmpty()) {

				// Only the first element is used, cast to ResponseBusLineMapAndBusBean. It is kept
				// in a field because getNearlestBusDist reads it from there.
				mResponseBusLineMapAndBus = (ResponseBusLineMapAndBusBean) mListData
						.get(0);
				Logger.logI(TAG, "process", " mResponseBusLineMapAndBus={} " ,mResponseBusLineMapAndBus);
				if(mResponseBusLineMapAndBus != null) {
					showBusNotice(getNearlestBusDist(mListClock.get(0).getmOrder()));
				} else {
					showBusNotice(BUS_INFO_GET_DATA_NULL);
				}
				
				
				
			} else {
				showBusNotice(BUS_INFO_GET_DATA_NULL);
			}

		}
	}

	/**
	 * Returns how many stops the closest running bus still has to travel to reach the clock's stop
	 * order. Buses past that order are skipped, and 1000 is returned when no bus qualifies. For
	 * example, order 8 with buses at orders 3, 6 and 10 gives distances 5, 2 and -2, so the result
	 * is 2.
	 */
	private int getNearlestBusDist(int order) {
		int nearleastDist = 1000;
		Logger.logI(TAG, "getNearleastBusDist()", "order={}" ,order);
		for (int i = 0; i < mResponseBusLineMapAndBus.mListRunningBusInfo.size(); i++) {
			ResponseRunningBusInfoBean rrbi = mResponseBusLineMapAndBus.mListRunningBusInfo.get(i);
			Logger.logI(TAG, "", "notice running bus order:"+rrbi.mIOrder+"  and orderOld:"+order);
			int distance = order - rrbi.mIOrder;
			if ((distance >= 0) && (distance < nearleastDist)) {
				nearleastDist = distance;
			}
		}
		return nearleastDist;
	}
	/**
	 * Negative codes sent to BusNoticeActivity in place of a distance, next to the -1 used for
	 * several clocks. A real distance is always zero or more.
	 */
	public static final int BUS_INFO_GET_DATA_FAIL = -3;
	public static final int BUS_INFO_GET_DATA_NULL = -4;

	private ResponseBusLineMapAndBusBean mResponseBusLineMapAndBus;

	// ================NOTIFCATION==========================
	StateMachine mLastStateMachine = null;
	/**
	 * A single Notification object is reused; each render replaces its content view and ORs its
	 * flags in again.
	 */
	Notification notification = new Notification();

	/**
	 * 显示网络状态通知，需要时将FIND_DIFI状态延迟2分钟显示
	 * @param stateMachine
	 */
	public void showNotifacation(StateMachine stateMachine) {
		Logger.logV(TAG, "log_difi_notification", "showNotifacation->stateMachine={}", stateMachine);
		// Any pending delayed FIND_DIFI is cancelled first, so a state change within the two
		// minutes overrides the older FIND_DIFI.
		if(mHandler.hasMessages(MSG_WHAT_NOTIFICATION_FIND_DIFI)) {
			Logger.logI(TAG, "log_difi_notification", "showNotifacation->stateMachine changed and remove find difi signal from message queue");
			mHandler.removeMessages(MSG_WHAT_NOTIFICATION_FIND_DIFI);
		}
		if(isNeedDelayShowFindDifi(stateMachine)) {
			Logger.logI(TAG, "log_difi_notification", "showNotifacation->add find difi signal to message queue ");
			// mLastStateMachine is updated in both branches, so the next call compares against
			// this state. WIFI_OFF followed by FIND_DIFI is delayed, while FIND_DIFI followed by
			// FIND_DIFI cancels the pending message and shows at once.
			Message msg = Message.obtain(mHandler, MSG_WHAT_NOTIFICATION_FIND_DIFI);
			mLastStateMachine = stateMachine;
			mHandler.sendMessageDelayed(msg, 120 * 1000);
		} else {
			mLastStateMachine = stateMachine;
			// The immediate case is also posted, so it is rendered in the handler's queue rather
			// than inline.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					translateStateMachine(stateMachine);
				}
			});
		}
		
	}

	/**
	 * 判断是否需要延迟显示FIND_DIFI：当前状态为FIND_DIFI，入口界面不存在，
	 * 且上一个状态为空或尚未找到difi的状态
	 * @param stateMachine
	 * @return
	 */
	private boolean isNeedDelayShowFindDifi(StateMachine stateMachine) {
		// Any predecessor outside the listed not-yet-found states, such as DIFI_CONNECTED, makes
		// FIND_DIFI show at once.
		return ClientManager.getInstance().getEntryActivity() == null && 
		stateMachine == StateMachine.FIND_DIFI && 
		(mLastStateMachine == StateMachine.WIFI_OFF || 
		mLastStateMachine == StateMachine.WIFI_OPENING || 
		mLastStateMachine == StateMachine.SEARCHING_DIFI ||
		mLastStateMachine == StateMachine.UNFIND_DIFI ||
		mLastStateMachine == null);
	}

	private void translateStateMachine(StateMachine stateMachine) {
		Logger.logI(TAG, "log_difi_notification", "translateStateMachine->begin  stateMachine={}",stateMachine);
		// A null state draws nothing and leaves any current notification as it is.
		if(stateMachine == null) {
			Logger.logE(TAG, "log_difi_notification", "translateStateMachine-> stateMachine ={}", stateMachine);
			return;
		}
		String title = null;
		String content = null;
		int iconId = R.drawable.desktool_signal_02;
		Resources res = getResources();
		// States without a case here, such as SEARCHING_DIFI, remove the notification instead of
		// showing one.
		switch (stateMachine) {
		case FIND_DIFI:
			title = res.getString(R.string.notify_title_find_difi);
			content = res.getString(R.string.notify_content_find_difi);
			iconId = R.drawable.desktool_signal_02;
			break;
		case DIFI_CONNECTING:
			title = res.getString(R.string.notify_title_connecting_difi);
			content = "";
			iconId = R.drawable.desktool_signal_02;
			break;
		case DIFI_CONNECTED:
			title = res.getString(R.string.notify_title_connected_difi);
			content = res.getString(R.string.notify_content_connected_difi);
			iconId = R.drawable.no_renzheng;
			break;
		case AUTHING:
			title = res.getString(R.string.notify_title_auting);
			content = "";
			iconId = R.drawable.desktool_signal_02;
			break;
		case AUTHED:
			title = res.getString(R.string.notify_title_authed);
			content = res.getString(R.string.notify_content_authed);
			iconId = R.drawable.desktool_ok_internet;
			break;
		case AUTH_FAILED:
			title = res.getString(R.string.notify_title_authfailed);
			content = res.getString(R.string.notify_content_authfailed);
			iconId = R.drawable.desktool_no_internet;
			// For these two error codes the title falls back to the connected text and the content
			// names the cause. Other errors keep the generic failure text and icon.
			if(stateMachine.errorCode == StateMachine.StateErrorCode.unRegister) {
				title = res.getString(R.string.notify_title_connected_difi);
				content = res.getString(R.string.notify_content_authfailed_unregister);
			} else if(stateMachine.errorCode == StateMachine.StateErrorCode.getuserinfo_error) {
				title = res.getString(R.string.notify_title_connected_difi);
				content = res.getString(R.string.notify_content_authfailed_unlogin);
			} 
			break;
		default:
			closeNetStateNotification();
			return;
		}
		showNotificationInternal(title, content, iconId, NOTIFY_GOINTOMAIN);
	}

	private void showNotificationInternal(String title, String content,
			int iconId, int notifyType) {
		Logger.logI(TAG, "log_difi_notification", "showNotificationInternal->begin title={},content={},sdk={}", title, content, PhoneHelper.getSDKCode());
		if (!Settings.getInstans().isShowDeskTool() && !isCloseNotification(title, content, iconId, notifyType)) {
			Logger.logI(TAG, "log_difi_notification", "showNotificationInternal->notification switch closed.don't show notification ");
			return;
		}
		// The content view is rebuilt on every call, so text and visibility set for an earlier
		// state do not carry over.
		notification.contentView = new RemoteViews(getPackageName(), R.layout.layout_custom_notification);
		notification.contentView.setImageViewBitmap(R.id.id_notification_icon,
				BitmapFactory.decodeResource(getResources(), iconId));
		notification.contentView.setTextViewText(R.id.id_notification_title,
				title);
		notification.contentView.setTextViewText(R.id.id_notification_content,
				content);

		// 状态栏图标
		notification.icon = iconId;
		// 正在运行中的通知
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		// 前台服务通知
		notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
		// 清除通知时不删除
		notification.flags |= Notification.FLAG_NO_CLEAR;

		// 内容为空时隐藏内容行
		if (TextUtils.isEmpty(content)) {
			// DIFI_CONNECTING and AUTHING pass empty content, so their notifications show only the
			// title.
			notification.contentView.setViewVisibility(
					R.id.id_notification_content, View.GONE);
		} else {
			notification.contentView.setViewVisibility(
					R.id.id_notification_content, View.VISIBLE);
		}
		// A tap goes back to this service rather than to an activity, carrying
		// CMD_CLICK_NOTIFICATION and the notify type. With request code 0 and FLAG_UPDATE_CURRENT,
		// each render overwrites the extras of the same PendingIntent.
		Intent intent = new Intent(HappyBusService.this,
				HappyBusService.class);
		intent.putExtra(CMD, ServiceCmd.CMD_CLICK_NOTIFICATION);
		intent.putExtra(NOTIFI_RESPONSE, notifyType);
		PendingIntent contentIntent = PendingIntent.getService(
				HappyBusService.this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		// Shows the notification and puts the service in the foreground; closeNetStateNotification
		// and onDestroy undo both with stopForeground(true).
		startForeground(difiNotifyId, notification);
		Logger.logI(TAG, "log_difi_notification", "showNotificationInternal->end " + title);
	}

	private void goIntoClient() {
		// If the client is in the foreground and its entry activity exists, nothing is started.
		// Otherwise MainActivity is launched as from the launcher, in a new task, because a
		// service has no task of its own.
		if (ClientManager.getInstance().isForeground() && ClientManager.getInstance().getEntryActivity() != null) {
			Logger.logV(TAG, "log_difi_notification", "goIntoClient-> nothing to do in forground ");
		} else {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags((Intent.FLAG_ACTIVITY_NEW_TASK));
			startActivity(intent);
		}
	}

	private void collapseNotificationDrawer() {
		// Broadcasting ACTION_CLOSE_SYSTEM_DIALOGS closes the notification shade.
		Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		this.sendBroadcast(closeDialog);
	}

	/**
	 * 标题或内容为空、图标无效时返回true
	 * 
	 * @param title
	 * @param content
	 * @param iconId
	 * @param notifyType
	 * @return
	 */
	private boolean isCloseNotification(String title, String content,
			int iconId, int notifyType) {
		// Only null counts as missing here; the empty content that the connecting states use still
		// passes.
		if (title == null || content == null || iconId == 0) {
			return true;
		}
		return false;
	}

	private void registerAppStateReceiver() {
		appStateReceiver = new AppStateReceiver(this);
		registerReceiver(appStateReceiver, new AppStateFilter());
	}

	private void registerDateTimeReceiver() {
		dateTimeReceiver = new DateTimeReceiver(this);
		IntentFilter timeFilter = new IntentFilter();
		timeFilter.addAction(Intent.ACTION_DATE_CHANGED);
		timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
		// ACTION_TIME_TICK arrives once a minute and drives the due-clock check in timeChanged. It
		// is delivered only to receivers registered in code, as here.
		timeFilter.addAction(Intent.ACTION_TIME_TICK);// 每分钟变化
		registerReceiver(dateTimeReceiver, timeFilter);
	}

	private void registerPhonedataReceiver() {
		phoneDataReceiver = new PhoneDataReceiver(this);
		registerReceiver(phoneDataReceiver, new PhoneDataFilter());
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Logger.logV(TAG, "log_lifecycle_time", "onBind->");
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.logV(TAG, "log_lifecycle_time", "onCreate");
		
		// These getInstance calls are made for their side effect of creating the singletons when
		// the service starts.
		ThreadPool.getInstance();
		registerAppStateReceiver();
		registerDateTimeReceiver();
		registerPhonedataReceiver();
		
		NetworkManager.getInstance();
		
		mBinder = new LocalBinder();
	}
	
	/**
	 * The value is a stop distance of zero or more, 1000 when no bus is approaching, or one of -1,
	 * -3 and -4. BusNoticeActivity receives it as the notice_extra extra, and
	 * FLAG_ACTIVITY_NEW_TASK lets a service start the activity.
	 */
	private void showBusNotice(int nearLatDist) {
		Logger.logI(TAG, "nearStation ：", "" + nearLatDist);
		Intent intent = new Intent();
		intent.setClass(this, BusNoticeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("notice_extra", nearLatDist);
		startActivity(intent);

	}

	@Override
	public void statusUpdated(String connection, int networkType,
			int processIndex) {
		AppManager.getInstance().statusUpdated(connection, networkType, processIndex);
	}
	
	public void closeNetStateNotification() {
		Logger.logI(TAG, "log_difi_notification", "closeNetStateNotification->begin");
		// Passing true also removes the notification, so turning the switch off leaves nothing in
		// the status bar.
		stopForeground(true);
		Logger.logI(TAG, "log_difi_notification", "closeNetStateNotification->end");
		return;
	}

	@Override
	public void networkChanged(int type) {
		// The type is ignored; any network change calls AppManager.downloadChanged.
		AppManager.getInstance().downloadChanged();
	}

	@Override
	public void networkStateChanged(boolean bConnected) {
	}

	@Override
	public void receiveSMS(SmsMessage sms) {
	}
}
