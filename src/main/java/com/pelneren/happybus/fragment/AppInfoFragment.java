/*
 * Shows one app's detail screen: it fills the name, size, version and description from the App
 * passed in the arguments, picks the task, normal or free download buttons, and mirrors the
 * download and install state. onCreate reads the arguments. initFragmentView then lays out the
 * page, works out whether the task was already accepted, sets the panels, registers an
 * AppStateReceiver and posts message 0 to mHandler after 500 ms. process answers that message by
 * loading the icon and the screenshots. Screenshot bitmaps come back through this fragment's
 * ImageLoadingListener methods, and statusUpdated rewrites the app's state and redraws the panels.
 */
package com.pelneren.happybus.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.pelneren.base.BaseFragment;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.activity.AppInfoActivity;
import com.pelneren.happybus.activity.ScreenShotActivity;
import com.pelneren.happybus.data.App;
import com.pelneren.happybus.data.AppSTask;
import com.pelneren.happybus.data.AppStatus;
import com.pelneren.happybus.message.AppStateFilter;
import com.pelneren.happybus.message.AppStateReceiver;
import com.pelneren.happybus.system.AppManager;
import com.pelneren.happybus.system.NetworkManager;
import com.pelneren.happybus.system.stask.STaskManager;
import com.pelneren.trace.Logger;
import com.pelneren.util.PhoneHelper;
import com.pelneren.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class AppInfoFragment extends BaseFragment implements View.OnClickListener,
		AppStateReceiver.AppStateProcessor, ImageLoadingListener {

	/**
	 * Argument keys; newInstance writes and onCreate reads these same three keys.
	 */
	private static final String APP_DATA = "app_data";

	private static final String TASK_DES = "task_des";
	private static final String IS_TASK = "is_task";

	private static final String TAG = AppInfoFragment.class.getSimpleName();

	@ViewInject(id = R.id.app_info_icon)
	private ImageView appIcon;
	@ViewInject(id = R.id.app_info_name)
	private TextView appName;
	@ViewInject(id = R.id.app_info_type_size)
	private TextView appTypeSize;
	@ViewInject(id = R.id.app_info_description)
	private TextView appDescription;

	@ViewInject(id = R.id.app_info_download_name)
	private TextView downloadName;
	@ViewInject(id = R.id.app_info_download_progress)
	private ProgressBar downloadProgress;
	@ViewInject(id = R.id.app_info_download_progress_text)
	private TextView downloadProgreText;
	@ViewInject(id = R.id.app_info_download_status)
	private TextView downloadStatus;
	@ViewInject(id = R.id.app_info_download_size)
	private TextView downloadSize;
	@ViewInject(id = R.id.app_info_downloading_cancle_btn, click = "onClick")
	private ImageView downloadingCancleBtn;
	@ViewInject(id = R.id.app_info_download_btn_view)
	private View mBtnView;
	@ViewInject(id = R.id.app_info_download_view)
	private View mProgressView;

	@ViewInject(click = "onClick", id = R.id.app_info_download_free_btn)
	private Button mBtnFree;
	@ViewInject(click = "onClick", id = R.id.app_info_download_btn)
	private Button mBtnNormal;
	@ViewInject(click = "onClick", id = R.id.app_info_download_btn_status)
	private Button mAppStatus;

	@ViewInject(id = R.id.app_info_shots_view_container)
	LinearLayout shotContainer;

	String mTaskDes;
	boolean mIsTask;
	@ViewInject(id = R.id.app_info_task_des)
	TextView appTaskDes;

	/**
	 * Set only in task mode when STaskManager has a task for this package, so it stays false
	 * otherwise; setDownloadVew and setAppStatus both read it.
	 */
	boolean mIsAcceptingSTask;
	
	private App app;

	/**
	 * Screenshot URL as returned by getScreenshots, mapped to its inflated container, whose tag
	 * holds the inner ImageView.
	 */
	HashMap<String, View> shotMap = new HashMap<>();
	/**
	 * Every ImageView handed to loadShotBimap, kept so onDestroy can cancel their display tasks.
	 */
	ArrayList<ImageView> shotViews = new ArrayList<>();

	String[] shots;

	/**
	 * 170 dp in pixels, used as the square container size, the decode target and the fixed height
	 * when scaling widths.
	 */
	int viewHeight;

	AppStateReceiver appStateReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_info_fragment);

		Bundle b = getArguments();
		// Without arguments, app and mTaskDes stay null and mIsTask stays false.
		app = b != null ? b.getParcelable(APP_DATA) : null;
		mTaskDes = b != null ? b.getString(TASK_DES) : null;
		mIsTask = b != null ? b.getBoolean(IS_TASK) : false;
	}

	@Override
	public void process(Message msg) {
		// Only message 0, the delayed one from initFragmentView, triggers the image loads.
		if (msg.what == 0) {
			loadIcon();
			loadShotViews();
		}
	}

	@Override
	public void initFragmentView(View view) {
		// The local names are crossed with the dimens they read and crossed again on assignment,
		// so topMargin ends up as app_info_top and bottomMargin as app_info_bottom.
		int top = getResources()
				.getDimensionPixelSize(R.dimen.app_info_bottom);
		int bottom = getResources().getDimensionPixelSize(R.dimen.app_info_top);
		int left = getResources().getDimensionPixelSize(R.dimen.app_info_left);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view
				.getLayoutParams();
		// Width is the screen width less the left inset on both sides, e.g. 1080 px screen and 40
		// px inset give 1000 px; the cast requires a LinearLayout parent.
		params.width = getResources().getDisplayMetrics().widthPixels
				- (left * 2);
		params.topMargin = bottom;
		params.bottomMargin = top;
		view.setLayoutParams(params);

		// Must run before setDownloadVew and setAppStatus because both branch on
		// mIsAcceptingSTask.
		if(mIsTask) {
			AppSTask localAppSTask = STaskManager.getInstace().getAppSTaskByPkgName(app.pkgName);
			if(localAppSTask != null) {
				mIsAcceptingSTask = STaskManager.getInstace().isAcceptingSTask(localAppSTask.tid);
			}
		}
		
		if (app != null) {
			String appN = app.getName();
			if (!TextUtils.isEmpty(appN)) {
				appName.setText(appN);
				downloadName.setText(appN);
			}

			// Produces two lines, the size label with the unit-formatted APK size and the version
			// label with the version; the same size string goes into the progress panel.
			StringBuilder sb = new StringBuilder();
			String size = StringHelper.toUnitSize(app.getApkSize());
			sb.append("大小：").append(size).append("\n").append("版本：")
					.append(app.getVersion());
			appTypeSize.setText(sb.toString());
			downloadSize.setText(size);

			appDescription.setText(app.getDesc());
		}

		// Order matters: setDownloadVew resets to the button panel first, then setAppStatus may
		// switch to the progress panel for an active download.
		setDownloadVew();
		downloadingCancleBtn.setImageResource(R.drawable.download_cancle_selceted);
		setAppStatus();
		
		// Paired with the unregister in onDestroy.
		appStateReceiver = new AppStateReceiver(this);
		getActivity().registerReceiver(appStateReceiver, new AppStateFilter());
		
		// Icon and screenshot loading is deferred 500 ms through the base class handler.
		mHandler.sendEmptyMessageDelayed(0, 500);
	}
	
	/**
	 * Always starts with buttons shown and progress hidden. An unaccepted task app (tag 1) in task
	 * mode shows one button with the task label plus the task text if any; otherwise the normal
	 * button is hidden on Wi-Fi and the free button is always shown.
	 */
	private void setDownloadVew() {
		mBtnView.setVisibility(View.VISIBLE);
		mProgressView.setVisibility(View.GONE);
    	
    	if(app != null && app.getAppTag() == 1 && mIsTask && !mIsAcceptingSTask) {
    		if(!TextUtils.isEmpty(mTaskDes)) {
    			appTaskDes.setText(mTaskDes);
    			appTaskDes.setVisibility(View.VISIBLE);
    		}
    		mBtnNormal.setText(R.string.app_info_task);
    		mBtnNormal.setVisibility(View.VISIBLE);
    		mBtnFree.setVisibility(View.GONE);
    	} else {
    		appTaskDes.setVisibility(View.GONE);
    		mBtnNormal.setText(R.string.app_info_download);
    		if(NetworkManager.getInstance().getNetworkType() == ConnectivityManager.TYPE_WIFI) {
    			mBtnNormal.setVisibility(View.GONE);
    		} else {
    			mBtnNormal.setVisibility(View.VISIBLE);
    		}
    		mBtnFree.setVisibility(View.VISIBLE);
    	}
    }

	private void loadShotViews() {
		// Kept invisible until the first bitmap arrives in setShotBimap.
		shotContainer.setVisibility(View.INVISIBLE);
		shots = app.getScreenshots();
		if (shots != null) {
			viewHeight = PhoneHelper.dip2px(getActivity(), 170);
			for (int i = 0; i < shots.length; i++) {
				View v = View.inflate(getActivity(), R.layout.app_shot, null);
				ImageView sp = (ImageView) v.findViewById(R.id.app_shot);

				// Each container starts as a viewHeight square; setShotBimap later widens or
				// narrows it to the bitmap's ratio.
				ViewGroup.LayoutParams lps = new ViewGroup.LayoutParams(viewHeight, viewHeight);
				v.setLayoutParams(lps);
				shotContainer.addView(v);

				// A 15 px spacer goes only between shots, so three shots give shot, space, shot,
				// space, shot.
				if (i < shots.length - 1) {
					TextView space = new TextView(getActivity());
					space.setWidth(15);
					space.setBackgroundResource(0);
					shotContainer.addView(space);
				}

				String url = shots[i];
				v.setTag(sp);
				shotMap.put(url, v);
				loadShotBimap(sp, url);

				// The index tag is what shotClickListener passes as the start position.
				sp.setTag(i);
				sp.setOnClickListener(shotClickListener);
			}
		}
	}

	private void loadShotBimap(ImageView sp, String url) {
		// Adds each ImageView once even if the same view is loaded again.
		if(!shotViews.contains(sp)) {
			shotViews.add(sp);
		}
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc()
				.displayer(new FadeInBitmapDisplayer(200))
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Spaces are encoded as %20 before the request; the result comes back through
		// onLoadingComplete, not into sp directly.
		if (url.indexOf(" ") >= 0) {
			url = url.replaceAll(" ", "%20");
		}
		// A square target of viewHeight lets the loader decode the bitmap no larger than needed.
		ImageSize targetSize = new ImageSize(viewHeight, viewHeight);
		ImageLoader.getInstance().loadImage(url, targetSize, options, this);
	}

	private void setAppStatus() {
		// An unaccepted task leaves the panels exactly as setDownloadVew set them.
		if (mIsTask && !mIsAcceptingSTask) {

		} else {

			AppStatus status = app.getStatus();

			downloadProgress.setProgress(app.getProgress());
			downloadProgreText.setText(app.getProgress() + "%");

			downloadProgress.setVisibility(View.VISIBLE);
			downloadProgreText.setVisibility(View.VISIBLE);

			// Default text, so statuses not matched below still show the downloading label
			// alongside the progress bar.
			downloadStatus.setText(R.string.status_downloading);
			if (status == AppStatus.STATUS_DOWNLOADING) {
				downloadStatus.setText(R.string.status_downloading);
				mBtnView.setVisibility(View.GONE);
				mProgressView.setVisibility(View.VISIBLE);
			} else if (status == AppStatus.STATUS_DOWNLOAD_PAUSED) {
				downloadStatus.setText(R.string.status_paused);
				mBtnView.setVisibility(View.GONE);
				mProgressView.setVisibility(View.VISIBLE);
			} else if (status == AppStatus.STATUS_DOWNLOAD_FAILED) {
				downloadStatus.setText(R.string.status_failed);
				mBtnView.setVisibility(View.GONE);
				mProgressView.setVisibility(View.VISIBLE);
			} else if (status == AppStatus.STATUS_DOWNLOAD_WAITING) {
				downloadStatus.setText(R.string.status_waitting);
				mBtnView.setVisibility(View.GONE);
				mProgressView.setVisibility(View.VISIBLE);
			} else if (status == AppStatus.STATUS_DOWNLOAD_WAITING_WIFI) {
				downloadStatus.setText(R.string.status_waitting_wifi);
				mBtnView.setVisibility(View.GONE);
				mProgressView.setVisibility(View.VISIBLE);
			} else if (status == AppStatus.STATUS_DOWNLOADED) {
				// In task mode a finished download keeps the button panel and hides the install
				// button.
				mBtnView.setVisibility(mIsTask ? View.VISIBLE : View.GONE);
				mProgressView.setVisibility(View.GONE);

				mAppStatus.setVisibility(mIsTask ? View.GONE : View.VISIBLE);
				mAppStatus.setText(R.string.status_install);
			} else if (status == AppStatus.STATUS_IDLE
					|| status == AppStatus.STATUS_UNINSTALLED) {
				mAppStatus.setVisibility(View.GONE);
				// Idle or uninstalled returns to the same layout as a fresh screen.
				setDownloadVew();
			} else if (status == AppStatus.STATUS_INSTALLED) {
				mBtnView.setVisibility(View.GONE);
				mProgressView.setVisibility(View.GONE);
				mAppStatus.setVisibility(View.VISIBLE);
				mAppStatus.setText(R.string.status_open);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the field after unregistering makes a repeated call skip the receiver cleanup.
		if (appStateReceiver != null) {
			getActivity().unregisterReceiver(appStateReceiver);
			appStateReceiver.closeReciver();
			appStateReceiver = null;
		}

		for (ImageView img : shotViews) {
			// Cancelling is skipped when ImageLoader was never initialised.
			if (ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().cancelDisplayTask(img);
            }
		}
		shotViews.clear();
		
		Logger.logD(TAG, "onDestroy", "===========");
	}

	private void loadIcon() {
		String url = app.getIconUrl();
		if (!TextUtils.isEmpty(url)) {
			// The default icon covers the stub, empty-URI and failure cases; an empty URL skips
			// the request and leaves the layout's icon.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.ico_app_default)
					.showImageForEmptyUri(R.drawable.ico_app_default)
					.showImageOnFail(R.drawable.ico_app_default)
					.cacheInMemory()
					.cacheOnDisc()
					.displayer(new FadeInBitmapDisplayer(200))
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			if (url.indexOf(" ") >= 0) {
				url = url.replaceAll(" ", "%20");
			}
			ImageLoader.getInstance().displayImage(url, appIcon, options);
		}
	}

	@Override
	public void onClick(View v) {
		// Normal download sets type 0, queues the task, then calls statusUpdated itself: waiting
		// when hasDownloadTask reports a task after adding, downloading otherwise.
		if (v == mBtnNormal) {
			String ext = "click normal download button";
			app.setDownloadType(0);
			AppManager.getInstance().setAppStatus(app);
			AppManager.getInstance().addDownloadTask(app);
			if (AppManager.getInstance().hasDownloadTask(app)) {
				statusUpdated(app.pkgName,
						AppStatus.STATUS_DOWNLOAD_WAITING.ordinal(),
						app.getProgress());
			} else {
				statusUpdated(app.pkgName, AppStatus.STATUS_DOWNLOADING.ordinal(),
						app.getProgress());
			}
			// In task mode a tag-1 app logs acceptance, marks the task accepted (locState 1) and
			// closes the activity; a tag-1 app outside task mode relies on the statusUpdated call
			// above for its panels.
			if (app.getAppTag() == 1) {
			    if(mIsTask) {
			    	STaskManager.getInstace().addAcceptTaskLog(0, STaskManager.getInstace().getAppSTaskByPkgName(app.pkgName), "1");
			    	ext +=" app is task";
			        //点击任务的下载按钮，更改任务为“已领取”状态
			    	AppSTask aAppSTask = STaskManager.getInstace().getAppSTaskByPkgName(app.pkgName);
			    	if(aAppSTask != null) {
			    		STaskManager.getInstace().updateAcceptingSTask(aAppSTask);
			    		//状态为已领取
			    		aAppSTask.locState = 1;
			    	}
			    	((AppInfoActivity) getActivity()).finish();
			    }
			} else {
				mBtnView.setVisibility(View.GONE);
				mProgressView.setVisibility(View.VISIBLE);
			}
			AppManager.getInstance().addDownloadLog(0, app, ext);
		} else if (v == mBtnFree) {
			AppManager.getInstance().addDownloadLog(0, app, "click free download button");
			app.setDownloadType(1);
			if (AppManager.getInstance().addDownloadTask(app)) {
				mBtnView.setVisibility(View.GONE);
				mProgressView.setVisibility(View.VISIBLE);
			}
		} else if (v == downloadingCancleBtn) {
			// Cancel returns to the buttons, deletes the download and, for tag-1 apps, drops the
			// task's accepting state.
			mBtnView.setVisibility(View.VISIBLE);
			mProgressView.setVisibility(View.GONE);
			AppManager.getInstance().deleteDownloadTask(app);
            if (app.getAppTag() == 1) {
                AppSTask aAppSTask = STaskManager.getInstace().getAppSTaskByPkgName(app.pkgName);
                if(aAppSTask != null) {
                	STaskManager.getInstace().removeAcceptingSTask(aAppSTask.tid);
                }
            }
		} else if (v == mAppStatus) {
			// The status button installs a downloaded app or opens an installed one; other
			// statuses do nothing.
			AppStatus status = app.getStatus();
			if (AppStatus.STATUS_DOWNLOADED == status) {
				AppManager.getInstance().installApp(getActivity(), app);
			} else if (AppStatus.STATUS_INSTALLED == status) {
				AppManager.getInstance().runApp(getActivity(), app);
			}
		}
	}

	@Override
	public void statusUpdated(String pkgName, int status, int progress) {
		Logger.logI(TAG, "statusUpdated", "pkgName:{}  status:{}   progress:{}",
				pkgName, status, progress);

		// Updates for other packages are ignored; the null check on downloadProgress skips
		// redrawing before the views are injected.
		if (!TextUtils.isEmpty(pkgName) && app != null && pkgName.equals(app.pkgName)) {

			app.setProgress(progress);
			app.setStatus(status);

			if (downloadProgress != null) {
				setAppStatus();
			}
		}
	}

	/**
	 * Opens the screenshot viewer at the tapped index with the whole URL array; views without an
	 * Integer tag are ignored.
	 */
	View.OnClickListener shotClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				Intent intent = new Intent(getActivity(),
						ScreenShotActivity.class);
				intent.putExtra("screen_shot_position",
						((Integer) v.getTag()).intValue());
				intent.putExtra("screen_shot_extra", shots);
				getActivity().startActivity(intent);
			}
		}
	};

	/**
	 * Arguments survive fragment recreation, which is why onCreate reads state from them rather
	 * than fields.
	 */
	public static AppInfoFragment newInstance(App app, String taskDes, boolean isTask) {
		AppInfoFragment f = new AppInfoFragment();

		Bundle b = new Bundle();
		b.putParcelable(APP_DATA, app);
		b.putString(TASK_DES, taskDes);
		b.putBoolean(IS_TASK, isTask);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap bmp) {
		// Only completion is handled; failed or cancelled loads keep the container's progress
		// indicator.
		setShotBimap(imageUri, bmp);
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
	}

	private void setShotBimap(String ImageUri, Bitmap bitmap) {
		if (!TextUtils.isEmpty(ImageUri) && bitmap != null) {
			// The first successful bitmap reveals the container and gives it focus.
			if (shotContainer != null && !shotContainer.isShown()) {
				shotContainer.setFocusable(true);
				shotContainer.requestFocus();
				shotContainer.setVisibility(View.VISIBLE);
			}

			View parent = shotMap.get(ImageUri);
			if (parent != null) {
				ImageView shot = (ImageView) parent.getTag();

				int bWidth = bitmap.getWidth();
				int bHeight = bitmap.getHeight();

				// scale the shot width to keep the bitmap's aspect ratio at viewHeight
				int w = bWidth * viewHeight / bHeight;

				ViewGroup.LayoutParams lp = parent.getLayoutParams();
				lp.width = w;
				parent.setLayoutParams(lp);
				shot.setImageBitmap(bitmap);
				// Hides the per-shot progress indicator once its bitmap is shown.
				parent.findViewById(R.id.app_shot_pro)
						.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	}
}
