/*
 * Settings screen that switches the desktop tool, handles login or logout, password reset,
 * sharing, update checks, the About dialog and feedback. Views are bound through @ViewInject, and
 * clicks reach onClick, which sends each one to a show* helper. When the gift is on offer, a
 * successful share starts a task created with id 317. Its reply comes back through mHandler into
 * process, which shows the server message and reloads account info. An update check works in a
 * loop: showUpdateClent opens a progress dialog, and checkListener closes it by sending
 * MSG_CLOSE_LOGIN_DIALOG before it shows the outcome.
 */
package com.pelneren.happybus.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelneren.base.BaseActivity;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.RequestBean.RequestBean;
import com.pelneren.happybus.data.RequestBean.RequestShareCourseBean;
import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;
import com.pelneren.happybus.log.ActionLog;
import com.pelneren.happybus.log.LogResource;
import com.pelneren.happybus.system.AcountManager;
import com.pelneren.happybus.system.ClientManager;
import com.pelneren.happybus.system.Settings;
import com.pelneren.happybus.task.TaskGenerator;
import com.pelneren.happybus.update.ClientUpdate;
import com.pelneren.happybus.update.UpdateVerInfo;
import com.pelneren.happybus.view.ClientUpdateDialog;
import com.pelneren.happybus.view.ClientUpdateProgressDialog;
import com.pelneren.happybus.view.CustomDialog;
import com.pelneren.happybus.view.CustomProgressDialog;
import com.pelneren.happybus.view.MySwitch;
import com.pelneren.happybus.view.MyToast;
import com.pelneren.io.FileHelper;
import com.pelneren.task.TaskManager;
import com.pelneren.trace.Logger;
import com.umeng.fb.FeedbackAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.impl.c;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.CircleShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.WeiXinShareContent;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.sso.UMWXHandler;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity implements
		View.OnClickListener, MySwitch.OnChangedListener, ClientUpdate.ClientUpdateListener {
	private final static String TAG = "SettingActivity";
	@ViewInject(id=R.id.setting_desk_tool_switch_btn)
	MySwitch deskSwitch;
	@ViewInject(id=R.id.setting_version)
	TextView versionText;
	@ViewInject(click="onClick",id=R.id.settings_back)
	ImageView mBack;
	@ViewInject(click="onClick",id=R.id.setting_logout)
	TextView logout;
	@ViewInject(click="onClick",id=R.id.setting_psw_reset)
	TextView pswReset;
	@ViewInject(click="onClick",id=R.id.setting_share)
	LinearLayout share;
	@ViewInject(click="onClick",id=R.id.setting_update_view)
	View update;
	@ViewInject(click="onClick",id=R.id.setting_about)
	TextView about;
	@ViewInject(click="onClick",id=R.id.id_setting_feedback)
	TextView mFeedBack;
	/**
	 * True only while the user is logged in and bit 0 of bounty is clear. It limits the share
	 * panel to three platforms and makes a successful share claim the gift instead of just showing
	 * a toast.
	 */
	boolean isShowGift = false;
	
	/**
	 * Handled in process to close progressDialog; checkListener sends it when a version check
	 * ends.
	 */
	public static final int MSG_CLOSE_LOGIN_DIALOG = 1;
	
	SocializeListeners.SnsPostListener snsPostListener = null;
	@ViewInject(id=R.id.id_setting_share_gift)
	TextView mShareGiftIcon;
	/**
	 * Set by checkListener before showUpdateDialog is posted, which reads description, version and
	 * isForceUpdate from it.
	 */
	UpdateVerInfo mUpdateVerInfo;
	
	/**
	 * Holds the update-check progress dialog from showUpdateClent; process closes it and sets it
	 * back to null.
	 */
	Dialog progressDialog = null;
	public UMSocialService mController = UMServiceFactory.getUMSocialService(
			"share", RequestType.SOCIAL);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance is closed rather than rebuilt, so the views and share setup below
		// only run on a fresh start.
		if (null != savedInstanceState) {
			finish();
		} else {
			
			c.c_4 = null;
			Logger.logE(TAG, "wyfly", "SettingActivity={}", SettingActivity.this);
			setContentView(R.layout.settings_layout);
			overridePendingTransition(
					R.anim.umeng_socialize_slide_in_from_bottom, R.anim.hold);
			deskSwitch.setOnChangedListener(this);
			deskSwitch.setChecked(Settings.getInstans().isShowDeskTool());
			versionText.setText("当前版本：" + getVersion());
			// Without auto-login, the logout button becomes a login/register button; showLogoutTip
			// makes the same test to decide what a tap does.
			if (!AcountManager.getInstance().isAutoLogin()) {
				logout.setText("登录/注册");
				logout.setBackgroundResource(R.drawable.login_button);
			}
			boolean isLogin = AcountManager.getInstance().getLoginState() == AcountManager.Login_State.LOGIN_YES;
			if (isLogin) {
				// Example: bounty 3 has bit 0 set, so the icon is hidden and there is no gift;
				// bounty 2 shows the icon and sets isShowGift.
				if ((AcountManager.getInstance().getAcountInfo().bounty & 1) == 1) {
					mShareGiftIcon.setVisibility(View.INVISIBLE);
					isShowGift = false;
				} else {
					mShareGiftIcon.setVisibility(View.VISIBLE);
					isShowGift = true;
				}
			} else {
				isShowGift = false;
			}
			
			
			if (snsPostListener != null) {
				mController.unregisterListener(snsPostListener);
			}
			snsPostListener = new SocializeListeners.SnsPostListener() {

				@Override
				public void onStart() {

				}

				@Override
				public void onComplete(SHARE_MEDIA platform, int eCode,
						SocializeEntity entity) {
					// eCode 200 counts as success. In gift mode a success also hides the icon and
					// queues a share-course request named after the platform. Its reply arrives in
					// process under the same 317.
					if (isShowGift) {
						if (eCode == 200) {
							mShareGiftIcon.setVisibility(View.INVISIBLE);
							Logger.logV(TAG, "log_share",
									"sharing sucess, request for internet time begin.");
							List<RequestBean> data = new ArrayList<RequestBean>();
							data.add(new RequestShareCourseBean(platform
									.name(), ""));
							TaskGenerator taskGenerator = new TaskGenerator(
									mHandler, data,
									317);
							TaskManager.getInstance().addTask(taskGenerator);
						} else {
							MyToast.getToast(SettingActivity.this,
									"分享失败").show();
						}
					} else {
						if (eCode == 200) {
							MyToast.getToast(SettingActivity.this,
									"分享成功").show();
						} else {
							MyToast.getToast(SettingActivity.this,
									"分享失败").show();
						}
					}
				}
			};
			// 添加监听
			mController.registerListener(snsPostListener);
			// Runs after the listener is registered, so the content set here is used by every
			// later openShare.
			initShare();
		}
	}
	/**
	 * Falls back to an empty PackageInfo when the lookup fails, so the result is its versionName
	 * (null) rather than an exception.
	 */
	public String getVersion() {
		PackageInfo  packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(System.err);
		}
		if (packageInfo == null) {
			packageInfo = new PackageInfo();
		}

		return packageInfo.versionName;
	}
	@Override
	public void process(Message msg) {
		switch (msg.what) {
		case MSG_CLOSE_LOGIN_DIALOG:

			if (this.progressDialog != null) {
				this.progressDialog.dismiss();
				this.progressDialog = null;
			}
			break;
		// Reply to the share task queued in onComplete. It needs status 0 and a non-empty
		// mListData, and only its first entry is read. If the method name is not share_courser,
		// nothing is shown; every other failure shows the exchange-fail toast.
		case 317:
			Bundle bundle = msg.getData();
			int status = bundle.getInt("status");
			ResponseBaseBean responseData = (ResponseBaseBean) bundle
					.getParcelable("data");
			Logger
					.logI(TAG, "log_http",
							"process-> share_courser status={}(0 is sucess),responseData={}",
							status, responseData);
			if (status == 0 && null != responseData
					&& responseData.mListData != null
					&& responseData.mListData.size() > 0) {
				ResponseBaseBean response = (ResponseBaseBean) responseData.mListData
						.get(0);
				if ("share_courser".equals(response.mStrMethodName)) {
					Logger
							.logV(
									TAG,
									"log_http",
									"process-> share_courser message={},begin refresh user info from server",
									response.mStrMessage);
					MyToast.getToast(this, response.mStrMessage).show();
					// Clearing the flag means any later share in this screen only shows the plain
					// success toast and offers all six platforms.
					isShowGift = false;

					// 分享完成后，请求用户信息
					AcountManager.getInstance().requestAcountInfo();
					addGetTimeLog(1);// 1标示分享流量
				}
			} else {
				MyToast.getToast(this,
						getString(R.string.share_exchange_fail)).show();
				Logger.logE(TAG, "log_http",
						"process-> share_courser error.");
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through onFinish so the slide-out animation is used. Menu is consumed and
		// never reaches super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onFinish();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onClick(View v) {
		if (v == mBack) {
			onFinish();
		} else if (v == logout) {
			showLogoutTip();
		} else if (v == share) {
			SocializeConfig config = mController.getConfig();
			// Gift mode offers only WeChat, WeChat Circle and Sina. Otherwise QZone, QQ and SMS
			// are added too. The config is set before each openShare because isShowGift can change
			// while the screen is open.
			if (isShowGift) {
				config.setPlatforms(SHARE_MEDIA.WEIXIN,
						SHARE_MEDIA.WEIXIN_CIRCLE,SHARE_MEDIA.SINA);
			} else {
				config.setPlatforms(SHARE_MEDIA.WEIXIN,
						SHARE_MEDIA.WEIXIN_CIRCLE,SHARE_MEDIA.SINA,SHARE_MEDIA.QZONE,
						SHARE_MEDIA.QQ,SHARE_MEDIA.SMS);
			}
			mController.setConfig(config);
			mController.openShare(SettingActivity.this, false);
			// Flag 0 is logged when the panel opens in gift mode; flag 1 is logged from process
			// once the server confirms.
			if (isShowGift) {
				addGetTimeLog(0);// 0标示用户分享

			}
		} else if (v == pswReset) {
			showResetPasswordTip();
		}else if (v == update) {
			showUpdateClent();
		}else if(v == about){
			showClientAbout();
		}else if(v == mFeedBack){
			showFeedBack();
		}
	}
	
	
	/**
	 * The ClientUpdate is created lazily and reused, with this activity as both context and
	 * listener. The result comes back through checkListener, which closes the progress dialog
	 * shown here.
	 */
	private void showUpdateClent() {
		progressDialog = CustomProgressDialog
				.show(this, getString(R.string.client_update_check_ing),
						false);
		if (mClientUpdate == null) {
			mClientUpdate = new ClientUpdate(this, this);
		}
		mClientUpdate.checkVersion(true);
	}
	
	private void showResetPasswordTip(){
		// A password reset needs account info to be present; otherwise only the not-logged-in
		// toast is shown.
		if (AcountManager.getInstance().getAcountInfo() != null) {
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle(null);
			builder.setMessage(getString(R.string.setting_password_reset_tip))
					.setNegativeButton(R.string.str_dialog_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(R.string.str_dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									Intent intent = new Intent(
											SettingActivity.this,
											ResetPasswordActivity.class);
									startActivity(intent);
									dialog.dismiss();
								}
							});
			CustomDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			MyToast.getToast(SettingActivity.this,
					getString(R.string.home_unlogin)).show();
		}
	}
	private void showLogoutTip(){
		// Matches the button label set in onCreate. With auto-login, the user must confirm before
		// logging out and going to LoginActivity. Without it, the tap goes straight to
		// LoginActivity. In both cases this screen is finished.
		if (AcountManager.getInstance().isAutoLogin()) {
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setTitle(null)
					.setMessage(getString(R.string.setting_logout_tip))
					.setNegativeButton(R.string.str_dialog_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(R.string.str_dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									AcountManager.getInstance().logout();
									Intent intent = new Intent(
											SettingActivity.this,
											LoginActivity.class);
									startActivity(intent);
									finish();
									dialog.dismiss();
								}
							});
			CustomDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
	}
	@Override
	public void OnChanged(View v, boolean checkState) {
		if (v == deskSwitch) {
			// The switch state is saved straight away, and onCreate reads it back to set the
			// switch.
			Settings.getInstans().setShowDeskTool(checkState);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The controller comes from a factory keyed by "share", so the listener is removed here to
		// stop callbacks reaching a destroyed activity.
		if (snsPostListener != null) {
			mController.unregisterListener(snsPostListener);
		}
		snsPostListener = null;

		// clearListener detaches this activity from a check that may still be running; the field
		// is nulled so a new screen builds a fresh one.
		if (mClientUpdate != null) {
			mClientUpdate.clearListener();
		}
		mClientUpdate = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes SSO login results to the handler registered for that request code. Codes with no
		// handler are ignored.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	ClientUpdateDialog mClientUpdateDialog = null;
	ClientUpdate mClientUpdate = null;

	@Override
	public void checkListener(UpdateVerInfo updateInfo, ClientUpdate.CheckState state) {

		// Sent first so the progress dialog closes whatever the outcome. The dialog and toast work
		// is posted through mHandler so it runs on that handler's thread, whichever thread calls
		// back.
		mHandler.sendEmptyMessage(SettingActivity.MSG_CLOSE_LOGIN_DIALOG);
		// Both states bring up the update dialog.
		if (state == ClientUpdate.CheckState.hasNewVersion
				|| state == ClientUpdate.CheckState.ignoreThisVersion) {
			mUpdateVerInfo = updateInfo;
			mHandler.post(new Runnable() {
				public void run() {
					showUpdateDialog();
				}
			});
			Logger.logD(TAG, "showUpdateClent", "====hasNewVersion===");
		} else if (state == ClientUpdate.CheckState.noNewVersion) {
			mHandler.post(new Runnable() {
				public void run() {
					MyToast.getToast(SettingActivity.this,
							getString(R.string.client_update_is_least)).show();
				}
			});
			Logger.logD(TAG, "showUpdateClent", "====noNewVersion===");
		} else if (state == ClientUpdate.CheckState.networkErr) {
			mHandler.post(new Runnable() {
				public void run() {
					MyToast.getToast(SettingActivity.this,
							getString(R.string.client_update_check_fail))
							.show();
				}
			});
			Logger.logD(TAG, "showUpdateClent", "====networkErr===");
		}
	
	}
	/**
	 * Reads the portal URL, WeChat share id and WeChat download page from manifest meta-data. If
	 * the download page is empty, the portal URL is used instead; for example, with no
	 * WEIXIN_APP_DOWNLOAD_URL the WeChat title becomes the share text plus the portal URL. After
	 * that it sets up the Sina, QQ, QZone, WeChat and WeChat Circle content and sign-in handlers
	 * on mController.
	 */
	public void initShare() {
		String qqShareID = getResources().getString(R.string.qq_share_id);
		String qqShareKey = getResources().getString(R.string.qq_share_key);

		Logger.logV(TAG, "log_share", "share");
		ApplicationInfo info;
		String wxPage = null;
		String url = null;
		String wxShareID = null;
		try {
			info = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			url = info.metaData.getString("DIFI_PORTAL_URL");
			wxShareID = info.metaData.getString("WEIXIN_SHARE_ID");
			wxPage = info.metaData.getString("WEIXIN_APP_DOWNLOAD_URL");
			if (TextUtils.isEmpty(wxPage)) {
				wxPage = url;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.logE(TAG, "log_share",
					"share->error:NameNotFoundException");
			e.printStackTrace();
		}

		String title = getResources().getString(R.string.app_name);
		String shareContent = getResources().getString(
				R.string.client_share_content);
		UMImage urlImage = new UMImage(this, R.drawable.share);
		SocializeConfig config = mController.getConfig();
		config.setSinaCallbackUrl("http://sns.whalecloud.com/sina2/callback");

		// 新浪微博
		config.setSsoHandler(new SinaSsoHandler());
		// Default text and image for platforms that get no content of their own; the QQ, WeChat
		// and Circle media set below replace it for those platforms.
		mController.setShareContent(shareContent + url);
		mController.setAppWebSite(SHARE_MEDIA.QZONE, url);
		mController.setShareMedia(urlImage);

		// QQ分享
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setShareContent(shareContent + url);
		qqShareContent.setTitle(title);
		qqShareContent.setShareImage(new UMImage(this, R.drawable.share));
		qqShareContent.setTargetUrl(url);
		mController.setShareMedia(qqShareContent);
		QZoneSsoHandler.setTargetUrl(url);
		mController.getConfig().setSsoHandler(
				new QZoneSsoHandler(this, qqShareID, qqShareKey));
		// 添加QQ支持, 并且设置QQ分享内容的target url
		config.supportQQPlatform(this, qqShareID, qqShareKey, url, false);
		// 微信朋友圈
		// 添加微信平台
		UMWXHandler wxHandler = config.supportWXPlatform(this,
				wxShareID, wxPage);
		config.supportWXCirclePlatform(this, wxShareID, wxPage);
		// 设置微信好友、朋友圈分享内容
		wxHandler.setWXTitle(shareContent + wxPage);
		wxHandler.setContentURL(wxPage);

		// 设置微信点击分享的标题，以及内容
		WeiXinShareContent addMedia1 = new WeiXinShareContent(shareContent
				+ wxPage);
		mController.setShareMedia(addMedia1);
		CircleShareContent mMedia = new CircleShareContent(new UMImage(this,
				R.drawable.share));
		mMedia.setTitle(shareContent + wxPage);
		mMedia.setShareContent(shareContent + wxPage);
		mController.setShareMedia(mMedia);

		Logger.logV(TAG, "log_share", "set contentUrl={}", url);
	}
	
	/**
	 * Records a share event for the current account. uid stays null when there is no account info.
	 * Any exception is only printed, so logging can never break the share flow.
	 */
	void addGetTimeLog(int flag) {
		try {

			String uid = null;
			if (null != AcountManager.getInstance().getAcountInfo()) {
				uid = AcountManager.getInstance().getAcountInfo().ss;
			}

			LogResource logResource = new LogResource(System
					.currentTimeMillis(), "GetTime",
					uid, "android", flag, getPackageName(), "Share");
			ActionLog.getInstance().addLog(logResource);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Inner (non-static) class, so getString, getResources and getSystemService in onCreate are
	 * the enclosing activity's, since Dialog does not define them. By default it uses the Dialog2
	 * theme.
	 */
	private class AboutDialog extends Dialog{
		public AboutDialog(Context context) {
			this(context, R.style.Dialog2);
		}
		public AboutDialog(Context context, int theme) {
			super(context, theme);
		}
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = layoutInflater.inflate(R.layout.dialog_client_about, null);
			TextView verText = (TextView) v.findViewById(R.id.client_version);
			// Shown if the package lookup fails.
			String verName = "1.0.0";
			PackageManager packageManager = getContext().getPackageManager();
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(
						getContext().getPackageName(), 0);
				verName = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			SpannableString ss = new SpannableString(
					getString(R.string.client_update_cur_version) + verName);
			// Colours the text from index 6 to the end.
			ss.setSpan(new ForegroundColorSpan(0xFF21A1F2), 6, ss.length(),
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			verText.setText(ss);
			// Width is half the screen width and height is a fixed 230 pixels; for example, a
			// 1080-pixel screen gives 540 by 230.
			v.setLayoutParams(new ViewGroup.LayoutParams(
					getResources().getDisplayMetrics().widthPixels * 5 / 10,
					230));
			setContentView(v);
		}
		/**
		 * Consumes every touch event that reaches the dialog.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return true;
		}
	}
	
	private void showClientAbout(){
		AboutDialog dialog = new AboutDialog(this);
		dialog.show();
	}
	private void showFeedBack(){
		FeedbackAgent agent = new FeedbackAgent(this);
		agent.startFeedbackActivity();
	}
	
	/**
	 * The update button closes this dialog and starts the update. For a forced update it then
	 * checks for update_<version>.apk in the APK folder, for example update_2.1.apk. If that file
	 * is missing, a progress dialog is shown whose cancel calls exitProcess. If the file is there,
	 * exitProcess runs at once.
	 */
	private void showUpdateDialog() {
		ClientUpdateDialog.Builder builder = new ClientUpdateDialog.Builder(
				this);
		builder.setMessage(getString(R.string.client_update_message));
		builder.setDescription(mUpdateVerInfo.description);
		builder.setVersion(mUpdateVerInfo.version);
		builder.setUpdateButtonOnClicklistener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mClientUpdateDialog.dismiss();
				mClientUpdateDialog = null;
				String filePath = ClientManager.getInstance().getApkDir()
						+ "/update_" + mUpdateVerInfo.version + ".apk";
				ClientUpdate.startUpdate(SettingActivity.this,
						mUpdateVerInfo);
				if (mUpdateVerInfo.isForceUpdate) {
					// 如果强制更新,手机界面停止在弹出的下载界面
					if (!FileHelper.isExists(filePath)) {
						ClientUpdateProgressDialog.Builder builder = new ClientUpdateProgressDialog.Builder(
								SettingActivity.this);
						builder.setUpdateInfo(mUpdateVerInfo);
						builder
								.setCancleButtonOnClicklistener(new ClientUpdateProgressDialog.OnCancelListener() {
									@Override
									public void onCancel(
											ClientUpdateProgressDialog dialog) {
										dialog.dismiss();
										exitProcess();
									}
								});
						builder.create().show();
					} else {
						exitProcess();
					}
				}
			}
		});
		mClientUpdateDialog = builder.create();
		mClientUpdateDialog.show();
	}

	/**
	 * CLEAR_TOP brings back an existing MainActivity and clears the activities above it, handing
	 * it the finish extra.
	 */
	void exitProcess() {

		Intent data = new Intent(SettingActivity.this, MainActivity.class);
		data.putExtra("finish", true);
		data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(data);
	}
	
	/**
	 * The closing animation is the reverse of the slide-in from the bottom set in onCreate; it is
	 * applied right after finish.
	 */
	public void onFinish() {
		finish();
		overridePendingTransition(R.anim.hold,
				R.anim.umeng_socialize_slide_out_from_bottom);
	}
}
