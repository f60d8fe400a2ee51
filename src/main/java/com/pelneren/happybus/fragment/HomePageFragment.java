/*
 * Drives the home screen: it turns network state values into a net picture, a tip line or an info
 * panel with up to three buttons, and shows remaining days, data flow, login status and an
 * animated task offer. onCreate registers mHandler with NetworkManager, and translateNet maps each
 * state into a NetState that showNetUi draws. The mNetImageState and mInfoViewState fields set
 * during that mapping decide what onClick does for the net image and info buttons. Account and
 * task results arrive through two Observer objects added in initFragmentView and removed in
 * onDestroy, and most screen updates are queued on mHandler with what codes that process switches
 * on.
 */
package com.pelneren.happybus.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelneren.base.BaseFragment;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.activity.BackKeyDownDelegate;
import com.pelneren.happybus.activity.LoginActivity;
import com.pelneren.happybus.activity.MainActivity;
import com.pelneren.happybus.activity.OnBackKeyDownListener;
import com.pelneren.happybus.activity.RegisterActivity;
import com.pelneren.happybus.activity.SettingActivity;
import com.pelneren.happybus.activity.TaskActivity;
import com.pelneren.happybus.data.AcountInfo;
import com.pelneren.happybus.data.AppSTask;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.happybus.system.AcountManager;
import com.pelneren.happybus.system.ClientManager;
import com.pelneren.happybus.system.NetworkManager;
import com.pelneren.happybus.system.StateMachine;
import com.pelneren.happybus.system.stask.STaskManager;
import com.pelneren.happybus.util.MyPreference;
import com.pelneren.happybus.util.UtilHelper;
import com.pelneren.happybus.view.CustomDialog;
import com.pelneren.happybus.view.WaveAnimationView;
import com.pelneren.trace.Logger;

import java.util.Observable;
import java.util.Observer;

public class HomePageFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Log component tag used with comp, tag and mod in the Logger calls below.
	 */
	final String comp = "HomeFragment";

	@ViewInject(id = R.id.id_home_setting, click = "onClick")
	ImageView mSetButton;

	@ViewInject(id = R.id.id_home_days)
	TextView mDays;

	@ViewInject(id = R.id.id_layout_home_days, click = "onClick")
	LinearLayout mDaysLayout;

	@ViewInject(id = R.id.id_home_login_flag)
	TextView mAccountLoginFlag;

	@ViewInject(id = R.id.id_home_flow)
	TextView mFlow;

	@ViewInject(id = R.id.id_home_net_tips)
	TextView mNetTips;

	@ViewInject(id = R.id.id_home_photo, click = "onClick")
	ImageView mUserPhotos;

	@ViewInject(id = R.id.id_home_net_image, click = "onClick")
	ImageView mNetImage;

	@ViewInject(id = R.id.id_home_info_content)
	TextView mInfoViewContent;

	@ViewInject(id = R.id.id_home_info_button_left, click = "onClick")
	TextView mInfoButtonLeft;

	@ViewInject(id = R.id.id_home_info_button_mid, click = "onClick")
	TextView mInfoButtonMid;

	@ViewInject(id = R.id.id_home_info_button_right, click = "onClick")
	TextView mInfoButtonRight;

	@ViewInject(id = R.id.id_home_layout_infoview)
	RelativeLayout mInfoView;

	@ViewInject(id = R.id.id_home_net_image_outer)
	ImageView mNetImageOuter;

	@ViewInject(id = R.id.id_home_net_image_inner)
	ImageView mNetImageInner;

	/**
	 * Inflated once by showNewUser; after inflation, setting this stub's visibility is applied to
	 * the inflated new-user view instead.
	 */
	@ViewInject(id = R.id.id_layout_home_newuser)
	ViewStub mLayoutNewUser;

	@ViewInject(id = R.id.id_home_waveview)
	WaveAnimationView mWaveAnimationView;

	// available_task
	@ViewInject(id = R.id.id_task_ico_bg,click="onClick")
	RelativeLayout mAvailableTaskLayout;
	@ViewInject(id = R.id.id_task_icon)
	ImageView mTaskIcon;
	@ViewInject(id = R.id.id_home_task_icon_day)
	TextView mTaskIconDay;
	
	/**
	 * Made visible when the low bit of the account's bounty is 0 and hidden once the settings
	 * button has been clicked.
	 */
	@ViewInject(id = R.id.id_red_dot)
	ImageView mRedDot;

	private static final String tag = "home";
	/**
	 * arg1 values put on MSG_MAIN_SHOW_GET_USER_INFO messages by sendShowUserInfoMsg; process
	 * ignores arg1 and showUserInfo checks the obj for null instead.
	 */
	private static final int MSG_FAILED = -1;
	private static final int MSG_SUCESS = 1;

	/**
	 * What codes read by mBusinessProcess; they share values with the MSG_MAIN codes, so the two
	 * sets must never reach the same callback.
	 */
	static final int MSG_BUSINESS_INIT = 1;
	static final int MSG_BUSINESS_LOGIN = 2;

	/**
	 * What codes handled by process; network notifications use the separate code 100.
	 */
	static final int MSG_MAIN_SHOW_NEW_USER = 1;
	static final int MSG_MAIN_SHOW_GETTING_USER_INFO = 2;
	static final int MSG_MAIN_SHOW_GET_USER_INFO = 3;
	static final int MSG_MAIN_SHOW_NET_UI = 4;
	static final int MSG_MAIN_SHOW_INTERT_FLOW = 5;

	private static final String mod = "home";

	/**
	 * Latest network state: set first from registerNetwork in onCreate, then replaced by every
	 * code 100 message, and read again by init and by the login-failed branch of the account
	 * observer.
	 */
	StateMachine mStateMachine;

	/**
	 * True while the new-user page is shown and mBackKeyListener is registered with the activity,
	 * so closeNewUserUI only undoes a page that is open.
	 */
	boolean isNewUserShow = false;
	/**
	 * Task id of the offer last reported by the task observer, or 0 before any offer; passed to
	 * TaskActivity as "task_id" when the task icon is tapped.
	 */
	long tid = 0;
	/**
	 * Guards getCanDoSTask so it is requested only once per login; the logout branch resets it so
	 * the next user info fetch asks again.
	 */
	private boolean isGetAvailableTask = false;
	/**
	 * What the net image stands for at the moment, so a tap on it can open wifi, connect, rescan
	 * or retry; translateNet resets it to idle on each call.
	 */
	enum NetImageState {
		idle, wifi_off, noDifiSignal, haveSignal, auth_faild
	}

	/**
	 * Which info panel is showing, read by onClick to decide what each of the three info buttons
	 * does.
	 */
	enum InfoViewState {
		idle, unlogin, login_other, userinfo_error, auth_failed_4G_error, auth_failed_no_time, authed
	}

	NetImageState mNetImageState = NetImageState.idle;
	InfoViewState mInfoViewState = InfoViewState.idle;

	/**
	 * Pairs of normal and pressed images handed to newSelector; translateNet picks entries by
	 * index, for example 0 and 1 for wifi off, or 6 and 7 for an auth failure that can be retried.
	 */
	private int[] netImage = new int[] {
			// 0
			R.drawable.wifi_off,
			// 1
			R.drawable.wifi_off_pre,
			// 2
			R.drawable.wifi_signaled,
			// 3
			R.drawable.wifi_signaled_pre,
			// 4
			R.drawable.wifi_connected,
			// 5
			R.drawable.wifi_connected_login,
			// 6
			R.drawable.wifi_erro,
			// 7
			R.drawable.wifi_erro_pre };

	/*
	 * UI description of a network state: either a tip under the net image,
	 * or an info view with content and up to three buttons.
	 */
	class NetState {
		@Override
		public String toString() {
			return "NetState [netTips=" + netTips + ", isAnimation="
					+ isAnimation + ", isNeedShowInfo=" + isNeedShowInfo
					+ ", content=" + content + ", left=" + left + ", mid="
					+ mid + ", right=" + right + "]";
		}

		/**
		 * True selects the info panel with content and buttons; false selects the single tip line
		 * under the net image.
		 */
		boolean isNeedShowInfo;
		String netTips;
		boolean isAnimation;
		String content;
		String left;
		String mid;
		String right;
		StateListDrawable drawable;

		/**
		 * Tip mode: only the tip text and the wave flag matter, and the info panel is hidden when
		 * this state is drawn.
		 */
		public NetState(StateListDrawable sel, String netTips,
				boolean isAniamtion) {
			this.drawable = sel;
			this.netTips = netTips;
			this.isAnimation = isAniamtion;

			isNeedShowInfo = false;
		}

		/**
		 * Info mode: a null button label hides that button; the wave animation is always off and
		 * no tip text is set.
		 */
		public NetState(StateListDrawable sel, String context, String left,
				String mid, String right) {

			this.drawable = sel;
			this.content = context;
			this.left = left;
			this.mid = mid;
			this.right = right;

			netTips = null;
			isNeedShowInfo = true;
			isAnimation = false;
		}
	}

	/**
	 * Maps one network state to its NetState and records the matching image and info states for
	 * onClick. Returns null for states it does not draw, such as the redirected new-user case or
	 * an AUTH_FAILED error code not listed here, and showNetUi then draws nothing. Only
	 * mNetImageState is reset on entry; mInfoViewState keeps the value from the last state that
	 * set it.
	 */
	private NetState translateNet(StateMachine stateMachine) {
		Logger.logI("HomeFragment", mod, " translateNet stateMachine={}",
				stateMachine);
		NetState netState = null;
		mNetImageState = NetImageState.idle;
		// Switching on an enum throws NullPointerException when stateMachine is null, so callers
		// must pass a state already set.
		switch (stateMachine) {
		case WIFI_OFF: {
			StateListDrawable sel = newSelector(getActivity(), netImage[0],
					netImage[1]);
			String netTips = getResources().getString(R.string.home_open_wifi);
			netState = new NetState(sel, netTips, false);
			mNetImageState = NetImageState.wifi_off;
		}
			break;

		case WIFI_OPENING: {
			StateListDrawable sel = newSelector(getActivity(), netImage[0],
					netImage[0]);
			String netTips = getResources().getString(R.string.home_open_wifi);
			netState = new NetState(sel, netTips, true);
		}
			break;

		case SEARCHING_DIFI: {
			StateListDrawable sel = newSelector(getActivity(), netImage[0],
					netImage[0]);
			String netTips = getResources().getString(
					R.string.home_searching_bus_wifi);
			netState = new NetState(sel, netTips, true);
		}
			break;

		case UNFIND_DIFI: {
			StateListDrawable sel = newSelector(getActivity(), netImage[0],
					netImage[1]);
			String netTips = getResources().getString(
					R.string.home_unfind_bus_wifi);
			netState = new NetState(sel, netTips, false);
			mNetImageState = NetImageState.noDifiSignal;
		}
			break;

		case FIND_DIFI: {
			StateListDrawable sel = newSelector(getActivity(), netImage[2],
					netImage[3]);
			String netTips = getResources().getString(
					R.string.home_find_bus_wifi);
			netState = new NetState(sel, netTips, false);
			mNetImageState = NetImageState.haveSignal;
		}
			break;

		case DIFI_CONNECTING: {
			StateListDrawable sel = newSelector(getActivity(), netImage[2],
					netImage[2]);
			String netTips = getResources().getString(
					R.string.home_connecting_bus_wifi);
			netState = new NetState(sel, netTips, true);
		}
			break;

		case DIFI_CONNECTED: {
			// a new user is reported as unregistered instead of connected
			if (isNewUser()
					&& ClientManager.getInstance().getEntryActivity() != null) {
				Logger.logI("HomeFragment", "log_difi_network",
						"translateNet->triggered set StateMachine");
				// A new user reaching the bus wifi is pushed into AUTH_FAILED with unRegister
				// instead, so the login prompt is shown rather than the connected screen.
				NetworkManager.getInstance().setCurrentStateMachine(
						StateMachine.AUTH_FAILED,
						StateMachine.StateErrorCode.unRegister);
				// Leaves netState null, so this call draws nothing and difiConnected is not called
				// for this state.
				break;
			}

			StateListDrawable sel = newSelector(getActivity(), netImage[5],
					netImage[5]);
			String netTips = getResources().getString(
					R.string.home_connected_bus_wifi_getuserinfo);
			netState = new NetState(sel, netTips, false);
			mNetImageState = NetImageState.idle;
			((MainActivity) getActivity()).difiConnected();
		}
			break;
		case AUTHING: {
			StateListDrawable sel = newSelector(getActivity(), netImage[5],
					netImage[5]);
			String netTips = getResources().getString(R.string.home_authing);
			netState = new NetState(sel, netTips, true);
		}
			break;
		case AUTHED: {
			StateListDrawable sel = newSelector(getActivity(), netImage[4],
					netImage[4]);
			String context = getResources().getString(R.string.home_authed);
			String right = getResources().getString(
					R.string.home_exit_client);
			String left = null;
			String mid = getResources()
					.getString(R.string.home_authed_see_video);
			netState = new NetState(sel, context, right, left, mid);
			mNetImageState = NetImageState.idle;
			mInfoViewState = InfoViewState.authed;

			((MainActivity) getActivity()).difiConnected();
		}
			break;

		// The error code attached to the state picks the panel text, buttons and image; each
		// branch also sets mInfoViewState so the button taps in onClick match the panel shown.
		case AUTH_FAILED: {
			((MainActivity) getActivity()).difiConnected();

			// Not-registered case: only the right button is shown, and onClick routes it to login
			// or the login screen.
			if (stateMachine.errorCode == StateMachine.StateErrorCode.unRegister) {
				StateListDrawable sel = newSelector(getActivity(), netImage[6],
						netImage[6]);
				String context = getResources().getString(
						R.string.home_authfailed_unlogin);
				String left = null;
				String mid = null;
				String right = getResources().getString(
						R.string.home_button_login);
				netState = new NetState(sel, context, left, mid, right);

				mInfoViewState = InfoViewState.unlogin;

			} else if (stateMachine.errorCode == StateMachine.StateErrorCode.getuserinfo_error) {

				StateListDrawable sel = newSelector(getActivity(), netImage[6],
						netImage[7]);
				String context = getResources().getString(
						R.string.home_authfailed_getuserinfofailed);
				String left = null;
				String mid = getResources().getString(
						R.string.home_button_retry);
				String right = getResources().getString(
						R.string.home_button_seeother);
				netState = new NetState(sel, context, left, mid, right);

				mInfoViewState = InfoViewState.userinfo_error;
				mNetImageState = NetImageState.auth_faild;

			} else if (stateMachine.errorCode == StateMachine.StateErrorCode.auth_failed_using) {

				StateListDrawable sel = newSelector(getActivity(), netImage[6],
						netImage[7]);
				String context = getResources().getString(
						R.string.home_authfailed_account_using);
				String left = null;
				String mid = getResources()
						.getString(R.string.home_button_retry);
				String right = null;
				netState = new NetState(sel, context, left, mid, right);

				mInfoViewState = InfoViewState.login_other;
				mNetImageState = NetImageState.auth_faild;

			} else if (stateMachine.errorCode == StateMachine.StateErrorCode.auth_failed_server_error) {

				StateListDrawable sel = newSelector(getActivity(), netImage[6],
						netImage[7]);
				String context = getResources().getString(
						R.string.home_authfailed_server_error);
				String left = getResources().getString(R.string.home_button_call);
				String mid = getResources()
						.getString(R.string.home_button_retry);
				String right = getResources().getString(R.string.home_button_see_video);
				netState = new NetState(sel, context, left, mid, right);

				mInfoViewState = InfoViewState.auth_failed_4G_error;
				mNetImageState = NetImageState.auth_faild;
			} else if (stateMachine.errorCode == StateMachine.StateErrorCode.auth_failed_notime) {
				StateListDrawable sel = newSelector(getActivity(), netImage[6],
						netImage[6]);
				String context = getResources().getString(
						R.string.home_authfailed_notime);
				String left = null;
				String mid = null;
				String right = getResources().getString(
						R.string.home_button_getmoretime);
				netState = new NetState(sel, context, left, mid, right);

				mInfoViewState = InfoViewState.auth_failed_no_time;

			}
		}
			break;
		// Other states yield null and leave both state fields as they were, apart from the reset
		// of mNetImageState.
		default:
			break;
		}

		Logger.logI("HomeFragment", mod, "translate netState={}", netState);
		return netState;
	}

	/**
	 * Runs init again or starts a login, depending on the business what code.
	 */
	private Handler.Callback mBusinessProcess = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_BUSINESS_INIT: {
				init();
			}
				break;

			case MSG_BUSINESS_LOGIN: {
				AcountManager.getInstance().login();
			}
				break;
			}
			return true;
		}
	};

	/**
	 * Runs on the handler's thread, so every view change queued from observers or listeners is
	 * applied here in the order the messages were sent.
	 */
	@Override
	public void process(Message msg) {
		switch (msg.what) {
		case MSG_MAIN_SHOW_NEW_USER: {
			showNewUser();
		}
			break;

		case MSG_MAIN_SHOW_GETTING_USER_INFO: {
			setGetUserInfoText(true);
		}
			break;

		case MSG_MAIN_SHOW_INTERT_FLOW: {
			setIntertnetFlow((Long) msg.obj);
		}
			break;

		case MSG_MAIN_SHOW_GET_USER_INFO: {
			showUserInfo((AcountInfo) msg.obj);
		}
			break;

		case MSG_MAIN_SHOW_NET_UI: {
			// Once a live network message has arrived, the state captured in onCreate is out of
			// date, so the queued initial net UI is dropped.
			if(isReceiveNetMessage){
				Logger.logI("HomeFragment", mod, "have receive net message,don't need init net state");
			}else{
				// 刚进入app时不知道当前的网络状态， 可能此时有显示状态消息回复， 因此不能显示此消息
				showNetUi((NetState) msg.obj);				
			}
		}
			break;

		// Network notification from the handler registered in onCreate; obj carries the new state,
		// which is stored, translated and drawn at once.
		case 100: { // network state notification
			isReceiveNetMessage = true;
			mStateMachine = (StateMachine) msg.obj;
			netState = translateNet(mStateMachine);
			showNetUi(netState);
		}
			break;
		}

	}

	/**
	 * Writes into the flow text view, so it is overwritten by setIntertnetFlow once flow is known.
	 */
	private void setGetUserInfoText(boolean isGettingUserInfo) {

		String content = null;
		if (isGettingUserInfo)
			content = getResources().getString(R.string.home_getuserinfo);
		else
			content = getResources().getString(
					R.string.home_acount_state_unlogin);

		mFlow.setText(content);
	}

	/**
	 * Undoes showAvailableTask: on newer APIs the fade of the days view was kept with
	 * setAlpha(0.2f), so alpha is reset; on older ones the fade is held by fillAfter, so clearing
	 * the animation restores it.
	 */
	private void closeAvailableTask() {
		if(mAvailableTaskLayout.getVisibility() == View.VISIBLE){
			mAvailableTaskLayout.setVisibility(View.GONE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mDaysLayout.setAlpha(1f);
			} else {
				mDaysLayout.clearAnimation();
			}
		}
	}
	
	/**
	 * Removes the back-key listener along with hiding the page, so later back presses reach the
	 * activity again.
	 */
	private void closeNewUserUI() {
		if (isNewUserShow) {
			mLayoutNewUser.setVisibility(View.INVISIBLE);
			((BackKeyDownDelegate) getActivity())
					.removeBackKeyDownListener(mBackKeyListener);
			isNewUserShow = false;
		}
	}

	/**
	 * Uses only the account info AcountManager already holds; when there is none it just shows the
	 * waiting text and issues no request of its own.
	 */
	private void getUserInfo() {

		Logger.logI("HomeFragment", mod, "getUserInfo->get user info begin", "");

		AcountInfo acountInfo = AcountManager.getInstance().getAcountInfo();
		if (acountInfo != null) {
			// Asks for a task offer only on the first user info of a login; the answer comes back
			// to mTaskObserve as code 19.
			if(!isGetAvailableTask){
				STaskManager.getInstace().getCanDoSTask();
				Logger.logI("HomeFragment", mod, "trigger getCanDoSTask from get user info", "");
				isGetAvailableTask = true;
			}
			sendShowUserInfoMsg(acountInfo);
		} else {
			Logger.logI("HomeFragment", mod,
					"getUserInfo->get user info from service...");
			setGetUserInfoText(true);
		}
	}

	/**
	 * Queues the account for showUserInfo; a null account still sends the message, which ends in
	 * showUserInfoFailed.
	 */
	private void sendShowUserInfoMsg(AcountInfo obj) {
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_MAIN_SHOW_GET_USER_INFO;
		if (obj != null) {
			msg.arg1 = MSG_SUCESS;
			msg.obj = obj;
		} else {
			msg.arg1 = MSG_FAILED;
		}
		mHandler.sendMessage(msg);
	}

	/**
	 * Turns residual time into a day count, clears the not-logged-in flag and redraws the last net
	 * state, so an info panel hidden while loading comes back.
	 */
	private void showUserInfo(AcountInfo acountInfo) {

		if (acountInfo != null) {
			Logger.logI("HomeFragment", mod, "show user info sucess", "");
			// remaining days, rounded up
			int totalDays = acountInfo.residualTime / 60 / 24 / 60;
			// Rounds any part day up: residualTime 90000 gives 90000 / 86400 = 1 whole day with
			// 3600 left over, so 2 days are shown.
			if (acountInfo.residualTime % (3600 * 24) > 0) {
				totalDays += 1;
			}
			showDays(totalDays);
			mUserPhotos.setImageResource(R.drawable.ico_personal_user);
			mAccountLoginFlag.setVisibility(View.INVISIBLE);

			// A flow of 0 makes setIntertnetFlow fall back to the 4G flow saved in preferences.
			setIntertnetFlow(0);
			
			showNetUi(netState);
		} else {
			showUserInfoFailed();
			Logger.logE("HomeFragment", mod,
					" error show user info and acountInfo == null");
		}
	}

	/**
	 * Shows the logged-out look: 0 days, the not-logged-in flag, the unknown user picture and the
	 * not-logged-in text in the flow line.
	 */
	private void showUserInfoFailed() {
		// Does nothing while the account is logged in, so a failed fetch never hides a valid
		// login.
		if (AcountManager.getInstance().getLoginState() == AcountManager.Login_State.LOGIN_YES) {
			Logger.logE("HomeFragment", mod,
					"error: showUserInfoFailed->loginState== LOGIN_YES");
			return;
		}
		showDays(0);
		mAccountLoginFlag.setVisibility(View.VISIBLE);
		mAccountLoginFlag.setText(getString(R.string.home_unlogin));
		mUserPhotos.setImageResource(R.drawable.ico_personal_userunkown);

		setGetUserInfoText(false);
	}

	/**
	 * Shown only for auto login; a manual login leaves the dialog out, and its single button opens
	 * LoginActivity.
	 */
	public void showPasswordErrorDialog() {
		if (!AcountManager.getInstance().isAutoLogin()) {
			Logger.logE("HomeFragment", "password",
					"not auto login ,so didn't show passwordErrorDialog");
			return;
		}
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(null)
				.setMessage(
						getString(R.string.login_fail)
								+ getString(R.string.password_error))
				.setNegativeButton(null, null)
				.setPositiveButton(R.string.re_entry,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent loginIntent = new Intent(
										getActivity(), LoginActivity.class);
								startActivity(loginIntent);
								dialog.dismiss();
							}
						});
		builder.create().show();
	}

	/**
	 * Formats the day count into the days string and enlarges all but its last character.
	 */
	private void showDays(int day) {
		String daysString = String.format(getActivity().getResources()
				.getString(R.string.home_internet_day), day);

		SpannableString spanString = new SpannableString(daysString);

		int endSpan = daysString.length();
		// Three or more digits use 26 dip instead of 36 so that, for example, "120" gets the
		// smaller size while "99" keeps the larger one.
		if (day >= 100) {
			AbsoluteSizeSpan daySizeSpan = new AbsoluteSizeSpan(26, true);
			spanString.setSpan(daySizeSpan, 0, endSpan - 1,
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		} else {
			AbsoluteSizeSpan daySizeSpan = new AbsoluteSizeSpan(36, true);
			spanString.setSpan(daySizeSpan, 0, endSpan - 1,
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		}
		mDays.setText(spanString);
	}

	/**
	 * Shown only when logged in; any other login state leaves the flow text untouched.
	 */
	private void setIntertnetFlow(long residualFlow) {
		if (AcountManager.getInstance().getLoginState() != AcountManager.Login_State.LOGIN_YES) {
			Logger.logV(comp, "setIntertnetFlow",
					" unlogin ,don't  setInternetFlow");
			return;
		}

		String flow4GStr = null;
		// A positive flow is shown as is; zero or negative uses the stored 4G flow, so
		// showUserInfo's call with 0 always shows the stored value.
		if (residualFlow <= 0) {
			long flow4G = MyPreference.get4GFlow(getActivity());
			flow4GStr = UtilHelper.sizeToStr(flow4G);
		} else {
			flow4GStr = UtilHelper.sizeToStr(residualFlow);
		}

		String flowStr = getResources().getString(R.string.str_home_flow_tips)
				+ flow4GStr;

		Logger.logV(comp, "getFlow", "setIntertnetFlow->flow = {},flow4G={}",
				residualFlow, flowStr);
		mFlow.setText(flowStr);
	}

	/**
	 * Draws one NetState: the net picture, either the wave or the still images, then either the
	 * tip line or the info panel.
	 */
	private void showNetUi(NetState netS) {
		Logger.logI("HomeFragment", mod, " showNetUi={}", netS);

		// Null comes from translateNet for states it does not draw, and the screen stays as it
		// was.
		if (netS == null) {
			Logger.logE("HomeFragment", mod, "error: in showNetUi  netState==null");
			return;
		}

		if (netS.drawable != null)
			mNetImage.setImageDrawable(netS.drawable);

		// While a state is in progress the wave runs and both breathing images are hidden;
		// otherwise the wave stops and the images return.
		if (netS.isAnimation) {// handle with wave
			mWaveAnimationView.startWaveAnimation();
			mNetImageInner.clearAnimation();
			mNetImageOuter.clearAnimation();
			mNetImageInner.setVisibility(View.INVISIBLE);
			mNetImageOuter.setVisibility(View.INVISIBLE);
		} else {
			mWaveAnimationView.stopWaveAnimation();
			mNetImageInner.setVisibility(View.VISIBLE);
			mNetImageOuter.setVisibility(View.VISIBLE);

			// Only the wifi-off picture breathes; the inner image uses the delayed animation so
			// the two pulses are out of step.
			if (mNetImageState == NetImageState.wifi_off) {
				// breathing animation on the wifi image
				Animation loadAnimation1 = AnimationUtils.loadAnimation(
						getActivity(), R.anim.breathe);
				Animation loadAnimation2 = AnimationUtils.loadAnimation(
						getActivity(), R.anim.breathe_delay);
				mNetImageOuter.startAnimation(loadAnimation1);
				mNetImageInner.startAnimation(loadAnimation2);

			} else {
				mNetImageInner.clearAnimation();
				mNetImageOuter.clearAnimation();
			}
		}

		// A null tip leaves the tip line with its previous text and visibility.
		if (netS.netTips != null) {
			mNetTips.setVisibility(View.VISIBLE);
			mNetTips.setText(netS.netTips);
		}

		// The info panel replaces the tip line, so the tip is hidden even if a tip was set just
		// above.
		if (netS.isNeedShowInfo) {
			mNetTips.setVisibility(View.INVISIBLE);
			mInfoView.setVisibility(View.VISIBLE);
			showInfoTips(netS.content, netS.left, netS.mid, netS.right);
		} else {
			mInfoView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Fills the info panel; each null label hides its button with GONE so it takes no space, and a
	 * null content keeps the previous content text.
	 */
	private void showInfoTips(String context, String left, String mid,
			String right) {
		if (context != null)
			mInfoViewContent.setText(context);
		else
			mNetTips.setVisibility(View.INVISIBLE);

		if (left != null) {
			mInfoButtonLeft.setVisibility(View.VISIBLE);
			mInfoButtonLeft.setText(left);
		} else
			mInfoButtonLeft.setVisibility(View.GONE);

		if (mid != null) {
			mInfoButtonMid.setVisibility(View.VISIBLE);
			mInfoButtonMid.setText(mid);
		} else
			mInfoButtonMid.setVisibility(View.GONE);

		if (right != null) {
			mInfoButtonRight.setVisibility(View.VISIBLE);
			mInfoButtonRight.setText(right);
		} else
			mInfoButtonRight.setVisibility(View.GONE);

		// Button widths come from dimension resources: a lone button gets the one-button width and
		// each button in a group gets the shared width.
		float btWidthSelf = getResources().getDimension(
				R.dimen.home_page_one_button_width);
		float btWidthShare = getResources().getDimension(
				R.dimen.home_page_two_button_width);
		// Exactly one non-null label means a single wide button; for example only right set gives
		// the right button btWidthSelf.
		if (left != null && mid == null && right == null) {
			ViewGroup.LayoutParams lp = mInfoButtonLeft.getLayoutParams();
			lp.width = (int) btWidthSelf;
			mInfoButtonLeft.setLayoutParams(lp);
		} else if (left == null && mid != null && right == null) {
			ViewGroup.LayoutParams lp = mInfoButtonMid.getLayoutParams();
			lp.width = (int) btWidthSelf;
			mInfoButtonMid.setLayoutParams(lp);
		} else if (left == null && mid == null && right != null) {
			ViewGroup.LayoutParams lp = mInfoButtonRight.getLayoutParams();
			lp.width = (int) btWidthSelf;
			mInfoButtonRight.setLayoutParams(lp);

		} else {
			// Two or three buttons each get btWidthShare; with all three labels null nothing is
			// resized.
			if (left != null) {
				ViewGroup.LayoutParams lp = mInfoButtonLeft.getLayoutParams();
				lp.width = (int) btWidthShare;
				mInfoButtonLeft.setLayoutParams(lp);
			}
			if (mid != null) {
				ViewGroup.LayoutParams lp = mInfoButtonMid.getLayoutParams();
				lp.width = (int) btWidthShare;
				mInfoButtonMid.setLayoutParams(lp);
			}
			if (right != null) {
				ViewGroup.LayoutParams lp = mInfoButtonRight.getLayoutParams();
				lp.width = (int) btWidthShare;
				mInfoButtonRight.setLayoutParams(lp);
			}
		}
	}

	/**
	 * Builds a selector for an image view; -1 for either id yields a null drawable for the states
	 * using it. The state sets are added from most to least specific because the first matching
	 * set wins, and the empty set last matches any state.
	 */
	public static StateListDrawable newSelector(Context context, int idNormal,
			int idPressed) {
		StateListDrawable bg = new StateListDrawable();
		Drawable normal = idNormal == -1 ? null : context.getResources()
				.getDrawable(idNormal);
		Drawable pressed = idPressed == -1 ? null : context.getResources()
				.getDrawable(idPressed);
		Drawable focused = idPressed == -1 ? null : context.getResources()
				.getDrawable(idPressed);
		Drawable unable = idNormal == -1 ? null : context.getResources()
				.getDrawable(idNormal);
		// View.PRESSED_ENABLED_STATE_SET
		bg.addState(new int[] { android.R.attr.state_pressed,
				android.R.attr.state_enabled }, pressed);
		// View.ENABLED_FOCUSED_STATE_SET
		bg.addState(new int[] { android.R.attr.state_enabled,
				android.R.attr.state_focused }, focused);
		// View.ENABLED_STATE_SET
		bg.addState(new int[] { android.R.attr.state_enabled }, normal);
		// View.FOCUSED_STATE_SET
		bg.addState(new int[] { android.R.attr.state_focused }, focused);
		// View.WINDOW_FOCUSED_STATE_SET
		bg.addState(new int[] { android.R.attr.state_window_focused }, unable);
		// View.EMPTY_STATE_SET
		bg.addState(new int[] {}, normal);
		return bg;
	}
	
	/**
	 * Dispatches taps on the settings, days, photo, net image, info buttons and the new-user page
	 * buttons; info and net image taps depend on the state fields set by translateNet and the
	 * account observer.
	 */
	@Override
	public void onClick(View v) {
		Logger.logI("HomeFragment", mod, "onclick mNetImageState = {},mInfoViewState={}", mNetImageState, mInfoViewState);
		switch (v.getId()) {
		// newuserPage choice
		case R.id.id_new_user:
			jumpToRegister();
			break;
		case R.id.id_have_register:
			jumpToLogin();
			break;
		case R.id.id_register_later:
			closeNewUserUI();
			break;

		case R.id.id_home_setting: {
			// 获取点击设置的状态
			Intent setting = new Intent(getActivity(), SettingActivity.class);
			startActivity(setting);
			mRedDot.setVisibility(View.INVISIBLE);
			// Remembering the click in preferences lets other screens know the settings were
			// opened; the red dot is hidden here at once.
			MyPreference.setClickedSettings(getActivity(), true);

		}
			break;
			
		case R.id.id_task_ico_bg:{
			gotoTask(true);
			// Clicks stay off for the 1000 ms delay, so the task screen cannot be opened twice
			// before the offer is hidden and the days view alpha restored.
			v.setClickable(false);
			//close available task
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mAvailableTaskLayout.setClickable(true);
					mAvailableTaskLayout.setVisibility(View.GONE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						mDaysLayout.setAlpha(1f);
					} else {
						mDaysLayout.clearAnimation();
					}
				}
			}, 1000);
		}
			break;

		case R.id.id_layout_home_days:
			gotoTask(false);
			break;
		// Left button: in the authed panel it closes the app through MainActivity, and in the
		// server-error panel it dials the phone number.
		case R.id.id_home_info_button_left: {
			switch (mInfoViewState) {
			case authed: {
				((MainActivity) getActivity()).closeSelf();
				break;
			}
			case auth_failed_4G_error: {
				callPhone();
			}
				break;
			default:
				break;
			}
		}
			break;

		// Middle button retries: reloading user info after a user info error, or starting
		// authentication again after an account-in-use or server error.
		case R.id.id_home_info_button_mid: {
			switch (mInfoViewState) {
			case userinfo_error: {
				getUserInfo();
				break;
			}
			case login_other:
			case auth_failed_4G_error: {
				NetworkManager.getInstance().normalAuth();
			}
				break;
			default:
				break;
			}
		}
			break;

		case R.id.id_home_info_button_right: {
			switch (mInfoViewState) {
			case unlogin: {
				// LOGIN_NO triggers a login directly; LOGIN_NONE opens the login screen; any other
				// login state does nothing.
				AcountManager.Login_State loginState = AcountManager.getInstance().getLoginState();
				if (loginState == AcountManager.Login_State.LOGIN_NO)
					AcountManager.getInstance().login();
				else if (loginState == AcountManager.Login_State.LOGIN_NONE)
					jumpToLogin();
			}
				break;
			case auth_failed_no_time: {
				gotoTask(false);
			}
			break;
			case auth_failed_4G_error:
			case userinfo_error:
			case authed: {
				((MainActivity) getActivity()).setCurrentPage(1, 0);
				break;
			}

			default:
				break;
			}
		}
			break;
		// The net image acts by its current state: open wifi, connect to a found bus wifi, rescan,
		// or repeat the middle button's retry after an auth failure.
		case R.id.id_home_net_image: {
			switch (mNetImageState) {
			case wifi_off:
				// open wifi
				NetworkManager.getInstance().openWifiSwitch();
				break;
			case haveSignal:
				NetworkManager.getInstance().connectDifi();

				break;
			case noDifiSignal:
				// scan wifi
				NetworkManager.getInstance().scanDifi();
				break;
			
			case auth_faild: {
				switch (mInfoViewState) {
				case userinfo_error: {
					getUserInfo();
				}
					break;
				case login_other:
				case auth_failed_4G_error: {
					NetworkManager.getInstance().normalAuth();
				}
					break;
				default:
					break;
				}

			}
				break;
			default:
				break;
			}
		}
			break;
		// Tapping the photo opens login only when not logged in.
		case R.id.id_home_photo: 
			if(AcountManager.getInstance().getLoginState() == AcountManager.Login_State.LOGIN_YES)
				Logger.logI("HomeFragment", mod, " have login,don't need login");
			else
				jumpToLogin();
			break;
		default:
			break;
		}
	}

	/**
	 * With isTid true the offered task id in tid is passed; the days view opens the task list
	 * without it.
	 */
	private void gotoTask(boolean isTid) {
			Intent intent = new Intent(getActivity(), TaskActivity.class);
			if(isTid){
				intent.putExtra("task_id", tid);
			}
			startActivity(intent);
	}

	/**
	 * A user without auto login counts as new; this drives the new-user page and the unregistered
	 * redirect in translateNet.
	 */
	private boolean isNewUser() {
		return !AcountManager.getInstance().isAutoLogin();
	}

	/**
	 * isRegFromMain false marks the login screen as opened from here rather than from
	 * registration.
	 */
	private void jumpToLogin() {
		Logger.logI("HomeFragment", mod, " jump to login activity");
		Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
		loginIntent.putExtra("isRegFromMain", false);
		startActivity(loginIntent);
	}

	private void jumpToRegister() {
		Logger.logI("HomeFragment", mod, " jump to register activity");
		Intent regIntent = new Intent(getActivity(), RegisterActivity.class);
		regIntent.putExtra("isRegFromMain", true);
		startActivity(regIntent);
	}

	// closes the new user page on back key
	OnBackKeyDownListener mBackKeyListener = new OnBackKeyDownListener() {
		@Override
		public void onBackKeyDown() {
			closeNewUserUI();
		}
	};

	/**
	 * Moves the days view aside and shows the available task icon with its day count.
	 */
	private void showAvailableTask(String url, int day) {
		
		// left-top to right-bottom
		final int left = mDaysLayout.getLeft() + mDaysLayout.getWidth();
		// The target box is the days view shifted right by its own width, applied with layout once
		// the slide ends.
		final int top = mDaysLayout.getTop();
		final int right = mDaysLayout.getRight() + mDaysLayout.getWidth();
		final int bottom = mDaysLayout.getBottom();
		
		Logger.logI("HomeFragment", "getCanDoSTask", "left={},top={},right={},bottom={}",left,top,right,bottom);
		// Slides the days view right by half its width over 1000 ms without keeping the end
		// position; the fixed layout then takes over.
		Animation translate = new TranslateAnimation(
		TranslateAnimation.RELATIVE_TO_SELF,0f,TranslateAnimation.RELATIVE_TO_SELF,0.5f,
		TranslateAnimation.RELATIVE_TO_SELF,0f,TranslateAnimation.RELATIVE_TO_SELF,0f);
		translate.setDuration(1000);
		translate.setFillAfter(false);
		
		// Fades the days view to 0.2 over 1500 ms; on HONEYCOMB and later the end handler clears
		// the animation and keeps the fade with setAlpha, while older APIs rely on fillAfter.
		final Animation alphaAnimation = new AlphaAnimation(1f,0.2f);
		alphaAnimation.setDuration(1500);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {

			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mDaysLayout.clearAnimation();
					mDaysLayout.setAlpha(0.2f);
				} 
			}
		});
		
		// Grows the task layout from 0 to its dimension size over 1500 ms and clears the animation
		// at the end.
		final Animation taskIconAlphaAnimation = new MyAnimation();
		taskIconAlphaAnimation.setDuration(1500);
		taskIconAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mAvailableTaskLayout.clearAnimation();
			}
		});
		
		mDaysLayout.setVisibility(View.INVISIBLE);
		translate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// After the slide, the days view is moved, made visible and faded while the task
			// layout appears and starts growing.
			@Override
			public void onAnimationEnd(Animation animation) {
				mDaysLayout.setVisibility(View.INVISIBLE);
				mDaysLayout.layout(left,top,right, bottom);
				mDaysLayout.setVisibility(View.VISIBLE);
				mDaysLayout.startAnimation(alphaAnimation);
				
				
				mAvailableTaskLayout.setVisibility(View.VISIBLE);
				mAvailableTaskLayout.startAnimation(taskIconAlphaAnimation);
			
			}
		});
		mDaysLayout.startAnimation(translate);

		// The task layout starts at 0 by 0 so the growth animation begins from nothing.
		ViewGroup.LayoutParams laps = mAvailableTaskLayout.getLayoutParams();
		laps.height = 0;
		laps.width = 0;
		mAvailableTaskLayout.setLayoutParams(laps);
		mTaskIconDay.setText("+" + day);
		ImageLoader.getInstance().displayImage(url, mTaskIcon);
		
	}
	
	
	/**
	 * Resizes mAvailableTaskLayout itself each frame instead of transforming how it is drawn; at
	 * interpolatedTime 0.5 with a 100 px width the layout is 50 px wide.
	 */
	public class MyAnimation extends Animation{
		int mW;
		int mH;
		
		/**
		 * Reads the final width and height in pixels and sets a linear interpolator, so the size
		 * grows evenly with time.
		 */
		@Override
		public void initialize(int width, int height, int parentWidth,
				int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);

			// size grows from 0 to mW and mH
			mW = getResources().getDimensionPixelSize(R.dimen.home_page_available_task_layout_with);
			mH= getResources().getDimensionPixelSize(R.dimen.home_page_available_task_layout_height);
			setInterpolator(new LinearInterpolator());// 均匀变化
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			ViewGroup.LayoutParams laps = mAvailableTaskLayout.getLayoutParams();
			laps.height = (int) (mH * interpolatedTime);
			laps.width = (int) (mW * interpolatedTime);
			mAvailableTaskLayout.setLayoutParams(laps);
		}
	}

	
	
	/**
	 * Registers the back-key listener, shows the logged-out look and inflates the new-user page,
	 * wiring its three buttons to onClick.
	 */
	private void showNewUser() {
		final Context activity = getActivity();
		((BackKeyDownDelegate) activity).addBackKeyDownListener(mBackKeyListener);
		showUserInfoFailed();
		// inflate can run only once per ViewStub, and the account observer checks this layout
		// resource to tell whether the page was inflated.
		mLayoutNewUser.setLayoutResource(R.layout.layout_home_newuser);
		View mNewUserV = mLayoutNewUser.inflate();

		String dayStr = activity.getResources().getString(
				R.string.home_new_user_day);
		TextView customDay = (TextView) mNewUserV
				.findViewById(R.id.id_newuser_layout_day);
		customDay.setText(dayStr);

		mNewUserV.findViewById(R.id.id_new_user).setOnClickListener(this);
		mNewUserV.findViewById(R.id.id_have_register).setOnClickListener(this);
		mNewUserV.findViewById(R.id.id_register_later).setOnClickListener(this);
		mLayoutNewUser.requestFocus();
		// Set last so closeNewUserUI and init see the page as open only after its listeners are in
		// place.
		isNewUserShow = true;
	}

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in; the user still has to place the
	 * call.
	 */
	private void callPhone() {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
				+ "400-000-0000"));
		getActivity().startActivity(intent);
	}

	/**
	 * Observers are added before init so results of requests made during init are not missed;
	 * onDestroy removes both.
	 */
	@Override
	public void initFragmentView(View view) {
		Logger.logI(comp, mod, "initFragmentView", "");

		AcountManager.getInstance().addObserver(mAccountObserve);
		
		STaskManager.getInstace().addObserver(mTaskObserve);

		init();
	}

	/**
	 * Last translated network state, redrawn by showUserInfo after account details change.
	 */
	NetState netState;

	/**
	 * Shows either the new-user page or the account state, then queues the current network UI and
	 * subscribes to flow changes. Messages go out in that order, so the account view is handled
	 * before the net UI.
	 */
	private void init() {
		// The new-user page is only queued when not already open, since a second inflate of the
		// stub is not allowed.
		if (isNewUser() && !isNewUserShow) {
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_MAIN_SHOW_NEW_USER;
			msg.obj = null;
			mHandler.sendMessage(msg);
		} else {
			// Without a link the null account message shows the logged-out look; with one, cached
			// account info is used.
			if (NetworkManager.getInstance().isLinked()) {
				getUserInfo();
			} else {
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_MAIN_SHOW_GET_USER_INFO;
				msg.obj = null;
				mHandler.sendMessage(msg);

			}
		}

		// Depends on mStateMachine being set by onCreate; the result is queued rather than drawn
		// so a live network message that arrives first can supersede it.
		netState = translateNet(mStateMachine);
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_MAIN_SHOW_NET_UI;
		msg.obj = netState;
		mHandler.sendMessage(msg);

		// Flow values come in as long and are boxed into the message; process unboxes them for
		// setIntertnetFlow.
		NetworkManager.getInstance().setOnFlowChangeListener(
				new NetworkManager.OnFlowChangeListener() {

					@Override
					public void onFlowChange(long flow) {
						Message msg = Message.obtain();
						msg.what = MSG_MAIN_SHOW_INTERT_FLOW;
						msg.obj = flow;
						mHandler.sendMessage(msg);
					}
				});
	}

	// observe Object
	final private Observer mAccountObserve = new Observer() {
		// Account events by what code: 2 is a login result, 10 a user info result and 12 a logout.
		// View changes are posted to mHandler, with the password dialog as the exception.
		@Override
		public void update(Observable observable, Object data) {
			ObserverData accountData = (ObserverData) data;
			Message msg = mHandler.obtainMessage();
			switch (accountData.what) {
			case 2: { // login result
				Logger.logI("HomeFragment", mod,
						"acount login return={}(0 is sucess)", accountData.arg1);
				closeWaitingView();

				// arg1 0 means success, 2 a password error, and any other value shows a login
				// prompt.
				if (accountData.arg1 == 0) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// A non-zero layout resource means showNewUser inflated the page, so
							// it is hidden and its back-key listener removed.
							if (mLayoutNewUser != null && mLayoutNewUser.getLayoutResource() != 0) {
								mLayoutNewUser.setVisibility(View.INVISIBLE);
								((BackKeyDownDelegate) getActivity())
										.removeBackKeyDownListener(mBackKeyListener);
							}
							AcountInfo acountInfo = AcountManager.getInstance()
									.getAcountInfo();
							if (acountInfo != null) {
								sendShowUserInfoMsg(acountInfo);
							}
						}
					});
				} else if (accountData.arg1 == 2) {
					showPasswordErrorDialog();
				} else {
					// This keeps the current net image but replaces the info view with a login
					// prompt that has only a right button.
					final NetState translated = translateNet(mStateMachine);
					final NetState state = translated != null ? translated
							: new NetState(null, null, false);
					state.isAnimation = false;
					state.isNeedShowInfo = true;
					state.content = getResources().getString(
							R.string.home_login_please);
					state.left = null;
					state.mid = null;
					state.right = getResources().getString(
							R.string.home_button_login);

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mInfoViewState = InfoViewState.unlogin;
							showNetUi(state);
						}
					});
				}
			}
				break;

			// arg1 0 loads the account and may request a task offer; 1 shows the failed state;
			// other values are ignored.
			case 10: { // user info result
				Logger.logI("HomeFragment", mod,
						" get user info back result={}(0 sucess)",
						accountData.arg1);
				closeWaitingView();

				switch (accountData.arg1) {

				case 0: {
					final AcountInfo acountInfo = AcountManager.getInstance()
							.getAcountInfo();
					sendShowUserInfoMsg(acountInfo);
					if(!isGetAvailableTask){
						Logger.logI("HomeFragment", mod, "mAccountObser->trigger getCanDoSTask", "");
						STaskManager.getInstace().getCanDoSTask();
						isGetAvailableTask = true;
					}

					if(acountInfo != null) {
						mHandler.post(new Runnable() {
							public void run() {
								// The low bit of bounty being 0 shows the red dot next to
								// settings; a set bit hides it.
								if (((acountInfo.bounty) & 1) == 0) {
									mRedDot.setVisibility(View.VISIBLE);
								} else {
									mRedDot.setVisibility(View.INVISIBLE);
								}
							}
						});
					}
				}
					break;
				case 1:
					sendShowUserInfoMsg(null);
					break;
				}
			}
				break;

			// Logout hides any task offer, lets the next login request offers again and shows the
			// logged-out look through showUserInfo(null).
			case 12: { // logout
				Logger.logI("HomeFragment", mod, "acount logout", "");
				mHandler.post(new Runnable() {
					public void run() {
						//关闭坐席数据， 防止重新登录后依然显示领取任务动画
						closeAvailableTask();
						isGetAvailableTask = false;
						showUserInfo(null);
					}
				});
			}
				break;
			}
		}

		// Dismisses mProgressDialog on the handler and clears the field so a second call does
		// nothing.
		private void closeWaitingView() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				}

			});
		};
	};

	/**
	 * Progress dialog closed by closeWaitingView whenever a login or user info result arrives.
	 */
	Dialog mProgressDialog = null;
	/**
	 * Handles task results: code 19 with arg1 1 carries an AppSTask whose icon and current-step
	 * quantity feed showAvailableTask.
	 */
	private Observer mTaskObserve = new Observer() {
		
		@Override
		public void update(Observable observable, Object data) {
			ObserverData sulibData = (ObserverData) data;
			final int arg1 = sulibData.arg1;
			switch (sulibData.what) {
			case 19:{ // can-do task result
				Logger.logV("HomeFragment", "log_getavailable_task", "mTaskObserve-> obj arg1={}(1 have task)",arg1);
				if (arg1 == 1) {// have task to do.
					AppSTask obj = (AppSTask)sulibData.data;
					final String url = obj.app.getIconUrl();
					// The day count shown as "+quantity" is taken from the task's current step,
					// and the task id is kept for the icon tap.
					final int quantity = obj.taskSteps.get(obj.curStep).quantity;
					tid = obj.tid;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							showAvailableTask(url,quantity);
						}
					});
				}
			}
			break;
			}
		}
	};
	/**
	 * Set by the first code 100 message and never cleared, so the initial net UI from init is
	 * shown only if no live state came first.
	 */
	boolean isReceiveNetMessage = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Logger.logV(tag, "log_lifecycle_time", "onCreate-> begin={}",UtilHelper.currentTimeString());
		setContentView(R.layout.layout_home_page);
		
		// registerNetwork returns the current state, which init needs before it can translate
		// anything.
		mStateMachine = NetworkManager.getInstance().registerNetwork(mHandler);

		Logger.logI(tag, mod, "netStatus={}", mStateMachine);

		Logger.logV(tag, "log_lifecycle_time", "onCreate-> end={}",UtilHelper.currentTimeString());

	}

	@Override
	public void onDestroy() {
		Logger.logI("HomeFragment", "log_lifecycle_time", "onDestroy", "");
		
		// Removes both observers and the network registration so no more results are posted to
		// this fragment after it is gone.
		STaskManager.getInstace().deleteObserver(mTaskObserve);
		
		AcountManager.getInstance().deleteObserver(mAccountObserve);
		
		NetworkManager.getInstance().unregisterNetwork(mHandler);
		
		super.onDestroy();
	}

	/**
	 * Adds only timing logs around the base class behaviour.
	 */
	@Override
	public void onResume() {
		Logger.logV(tag, "log_lifecycle_time", "onResume-> begin={}",UtilHelper.currentTimeString());
		super.onResume();
	}

}
