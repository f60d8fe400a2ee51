/*
 * Shows the apps that are downloading or waiting to download, and lets the user pause, resume,
 * install, run or delete each one. The first time the fragment becomes visible with an empty list,
 * it registers as an observer of the AppManager singleton, shows a waiting view and asks for the
 * download list. update() re-posts that notification through mHandler with code 3, and process()
 * rebuilds downloadList from the cache without installed apps. Per-package progress arrives
 * through the registered AppStateReceiver in statusUpdated(), which redraws only the affected row.
 * A long press puts one row into delete mode, and a later touch-up or the back key leaves it.
 */
package com.pelneren.happybus.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.pelneren.base.BaseFragment;
import com.pelneren.base.BaseView;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.activity.BackKeyDownDelegate;
import com.pelneren.happybus.activity.OnBackKeyDownListener;
import com.pelneren.happybus.data.App;
import com.pelneren.happybus.data.AppStatus;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.happybus.message.AppStateFilter;
import com.pelneren.happybus.message.AppStateReceiver;
import com.pelneren.happybus.system.AppManager;
import com.pelneren.happybus.util.UtilHelper;
import com.pelneren.trace.Logger;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class DownloadFragment extends BaseFragment implements
		AdapterView.OnItemLongClickListener, Observer, View.OnTouchListener,
		AppStateReceiver.AppStateProcessor, OnBackKeyDownListener {
	private static final String TAG = DownloadFragment.class.getSimpleName();
	@ViewInject(id = R.id.download_fragment_list)
	ListView mListView;
	@ViewInject(id = R.id.download_fragment_empty)
	TextView downloadEmpty;
	@ViewInject(id = R.id.download_fragment_waiting)
	View downloadWaitting;
	DownloadAdapter downloadAdapter;
	/**
	 * Backing list for DownloadAdapter. It is rebuilt by process(), shrunk by statusUpdated() when
	 * an app is installed, and shrunk by a row's delete button.
	 */
	ArrayList<App> downloadList = new ArrayList<App>();
	AppStateReceiver appStateReceiver;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver exists only after initDownloadView() ran. Nulling it after unregistering
		// keeps a second call from unregistering twice.
		if (appStateReceiver != null) {
			getActivity().unregisterReceiver(appStateReceiver);
			appStateReceiver.closeReciver();
			appStateReceiver = null;
		}
		// Removes every observer of the AppManager singleton, not only this fragment.
		AppManager.getInstance().deleteObservers();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_fragment);
	}

	@Override
	public void process(Message mes) {
		if (mes == null) {
			return;
		}
		switch (mes.what) {
		// Code 3 is the only notification update() forwards, so this rebuilds the list from
		// AppManager's download cache.
		case 3:
			downloadWaitting.setVisibility(View.GONE);
			ArrayList<App> apps = AppManager.getInstance().getDownloadCache();
			// Cleared first so stale rows disappear. A null or empty cache leaves the list empty,
			// and the empty tip is shown below.
			downloadList.clear();
			if (apps != null && !apps.isEmpty()) {
				Logger.logI(TAG, "update", "WHAT_DOWNLOADING_APP_LIST   apps=");
				for (App app : apps) {
					// Installed apps are dropped. For example, a cache of 3 apps with 1 installed
					// yields 2 rows.
					if (app.getStatus() != AppStatus.STATUS_INSTALLED) {
						downloadList.add(app);
					}
				}
				AppManager.getInstance().addDownloadTask(downloadList);
			}

			if (downloadAdapter != null) {
				downloadAdapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
		// Runs for every message, including unknown codes, so the empty tip always matches the
		// current list.
		showEmpty(downloadList.isEmpty());
	}

	private void showEmpty(boolean show) {
		// The injected views may not exist yet when this is reached, hence the null check. The
		// text is set on every call.
		if (downloadEmpty != null) {
			downloadEmpty.setText(R.string.tip_resource_download_empty);
			downloadEmpty.setVisibility(show ? View.VISIBLE : View.GONE);
		}

	}

	private void initDownloadView() {
		downloadAdapter = new DownloadAdapter();
		mListView.setAdapter(downloadAdapter);
		// The receiver delivers per-package status changes to statusUpdated(). onDestroy()
		// unregisters it.
		appStateReceiver = new AppStateReceiver(this);
		getActivity().registerReceiver(appStateReceiver,
				new AppStateFilter());
		mListView.setOnItemLongClickListener(this);
		// Touch-ups on the list drive leaving delete mode; see onTouch().
		mListView.setOnTouchListener(this);
		TextView textView = (TextView) downloadWaitting
				.findViewById(R.id.resource_watting_text);
		textView.setText(R.string.tip_resource_download_watting);
		if (downloadAdapter != null) {
			downloadAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// An empty list triggers a fetch, including a list emptied by deletions. Otherwise the
			// rows are just rebound to their current App data.
			if (downloadList.isEmpty()) {
				getDownloadTask();
			} else {
				if (downloadAdapter != null) {
					downloadAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void getDownloadTask() {
		// The observer is added before the request so the completion notification reaches
		// update(). The waiting view stays up until process() hides it.
		AppManager.getInstance().addObserver(this);
		showEmpty(false);
		if (downloadWaitting != null) {
			downloadWaitting.setVisibility(View.VISIBLE);
		}
		Logger.logI(TAG, "setUserVisibleHint",
				"what_getting_downloading_apps...");
		AppManager.getInstance().getDownloadAppTask();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		boolean flag = true;
		if (!cancleDelete()) {
			cancelItem = (DownloadItem) view;
			if (cancelItem != null) {
				cancelItem.setDeleting(true);
				// Cleared so the ACTION_UP ending this long press only arms onTouch(), and the
				// next touch-up cancels delete mode instead.
				deleteEnable = false;
				if (downloadAdapter != null) {
					downloadAdapter.notifyDataSetChanged();
				}
			}
			((BackKeyDownDelegate) getActivity())
					.addBackKeyDownListener(this);
			flag = false;
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * The row currently in delete mode, or null when none is.
	 */
	DownloadItem cancelItem;

	class DownloadAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return downloadList.size();
		}

		@Override
		public Object getItem(int position) {
			return downloadList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DownloadItem view = null;
			// A recycled view can be cast because this adapter only ever creates DownloadItem
			// rows.
			if (convertView == null) {
				view = new DownloadItem(getActivity());
			} else {
				view = (DownloadItem) convertView;
			}
			view.setDownloadApp(downloadList.get(position));
			return view;
		}

		/**
		 * Rebinds a single row only if it is on screen. For example, index 7 with first visible 5
		 * and 4 children updates child 2. Index 3 is skipped and will be bound later by getView().
		 * An index of -1 fails the lower bound and is ignored.
		 */
		public void updateItem(int index, ListView listView) {

			if (index < downloadList.size()) {
				synchronized (downloadList) {

					int firstVisiblePosition = listView
							.getFirstVisiblePosition();
					if (index - firstVisiblePosition >= 0
							&& index - firstVisiblePosition < listView
									.getChildCount()) {
						View convertView = listView.getChildAt(index
								- firstVisiblePosition);
						DownloadItem view = null;
						if (convertView != null) {
							view = (DownloadItem) convertView;
							view.setDownloadApp(downloadList.get(index));
						}
					}
				}
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data != null) {
			ObserverData obData = (ObserverData) data;
			Message mes = null;
			switch (obData.what) {
			case 3:
				if (mHandler != null) {
					mes = mHandler.obtainMessage();
					mes.what = obData.what;
					mes.arg1 = obData.arg1;
					mHandler.sendMessage(mes);
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Toggled on each touch-up. It must be true when an ACTION_UP arrives for that touch to cancel
	 * delete mode.
	 */
	boolean deleteEnable;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (deleteEnable) {
				deleteEnable = false;
				cancleDelete();
			} else {
				deleteEnable = true;
			}
		}
		// Returning false lets the list still scroll and fire its item listeners.
		return false;
	}

	/**
	 * Returns true only when a row was in delete mode. That row is reset and redrawn, and the
	 * back-key hook is removed.
	 */
	private boolean cancleDelete() {
		boolean flag = false;
		if (cancelItem != null) {
			deleteEnable = false;
			cancelItem.setDeleting(false);
			if (downloadAdapter != null) {
				downloadAdapter.notifyDataSetChanged();
			}
			cancelItem = null;
			((BackKeyDownDelegate) getActivity())
					.removeBackKeyDownListener(this);
			flag = true;
		}
		return flag;
	}

	/**
	 * <p>
	 * Ui component，download item of list view
	 * 
	 */
	private class DownloadItem extends BaseView implements View.OnClickListener {

		@ViewInject(id = R.id.download_item_icon)
		private ImageView itemIcon;
		@ViewInject(id = R.id.download_item_name)
		private TextView itemName;
		@ViewInject(id = R.id.download_item_size)
		private TextView itemSize;
		@ViewInject(id = R.id.download_item_status)
		private TextView itemStatus;
		@ViewInject(id = R.id.download_item_btn)
		private ImageView itemBtn;
		@ViewInject(id = R.id.download_item_progress)
		private ProgressBar itemProgressBar;
		@ViewInject(id = R.id.download_item_progress_txt)
		private TextView itemProgressTxt;

		@ViewInject(id = R.id.download_item_tip_view)
		private View itemTipView;
		@ViewInject(id = R.id.download_item_tip_name)
		private TextView itemTipName;
		@ViewInject(id = R.id.download_item_tip_status)
		private TextView itemTipStatus;
		private App downloadApp;
		private boolean isDeleting;

		/**
		 * The last icon URL requested, before space encoding. Rebinding a recycled row to the same
		 * URL skips the reload.
		 */
		private String iconUrl;

		public void setItemIcon(Drawable drawable) {
			if (drawable != null) {
				itemIcon.setImageDrawable(drawable);
			}
		}

		public void setItemName(String name) {
			if (!TextUtils.isEmpty(name)) {
				itemName.setVisibility(View.VISIBLE);
				itemName.setText(name);
			}
		}

		public void setItemSize(String size) {
			if (!TextUtils.isEmpty(size)) {
				itemSize.setVisibility(View.VISIBLE);
				itemSize.setText(size);
			}
		}

		public void setItemStatus(AppStatus appStatus) {
			// Defaults used for STATUS_DOWNLOADING and for any status the chain below does not
			// match, such as STATUS_INSTALLED.
			int text = R.string.status_downloading;
			int drawable = R.drawable.download_pause_selceted;
			Logger.logI(TAG, "setItemStatus",
					" pkgName:{}   status:{}  ", downloadApp.pkgName, appStatus.ordinal());
			if (appStatus == AppStatus.STATUS_DOWNLOADING) {

			} else if (appStatus == AppStatus.STATUS_DOWNLOAD_PAUSED) {
				text = R.string.status_paused;
				drawable = R.drawable.download_start_selceted;
			} else if (appStatus == AppStatus.STATUS_DOWNLOAD_FAILED) {
				drawable = R.drawable.download_start_selceted;
				text = R.string.status_failed;
			} else if (appStatus == AppStatus.STATUS_DOWNLOAD_WAITING) {
				drawable = R.drawable.download_start_selceted;
				text = R.string.status_waitting;
			} else if (appStatus == AppStatus.STATUS_DOWNLOAD_WAITING_WIFI) {
				drawable = R.drawable.download_start_selceted;
				text = R.string.status_waitting_wifi;
			} else if (appStatus == AppStatus.STATUS_DOWNLOADED) {
				// Downloaded rows show the tip overlay and hide the normal fields with INVISIBLE,
				// so the row keeps its height.
				drawable = R.drawable.download_install_selceted;
				text = R.string.status_downloaded;
				itemTipName.setText(downloadApp.getName());
				itemTipStatus.setText(R.string.status_downloaded);
				itemTipView.setVisibility(View.VISIBLE);
				itemSize.setVisibility(View.INVISIBLE);
				itemProgressBar.setVisibility(View.INVISIBLE);
				itemStatus.setVisibility(View.INVISIBLE);
				itemName.setVisibility(View.INVISIBLE);
				itemProgressTxt.setVisibility(View.INVISIBLE);
			}
			// In delete mode the cancel icon replaces the status icon, whatever the status.
			if (drawable == 0 || isDeleting) {
				itemBtn.setImageResource(R.drawable.download_cancle_selceted);
			} else {
				itemBtn.setImageResource(drawable);
			}
			if (text != 0) {
				// A recycled row may still show the downloaded overlay, so other statuses hide it
				// and show the status text again.
				if (appStatus != AppStatus.STATUS_DOWNLOADED) {
					itemTipView.setVisibility(View.GONE);
					itemStatus.setVisibility(View.VISIBLE);
				}
				itemStatus.setText(text);
			}
		}

		public void setItemProgressTxt(String proTxt) {
			if (!TextUtils.isEmpty(proTxt)) {
				itemProgressTxt.setVisibility(View.VISIBLE);
				itemProgressTxt.setText(proTxt);
			}
		}

		public void setItemProgress(int progress) {
			itemProgressBar.setVisibility(View.VISIBLE);
			itemProgressBar.setProgress(progress);
		}

		public void setDownloadApp(App app) {
			if (app != null) {
				this.downloadApp = app;
				this.setItemName(downloadApp.getName());
				setItemSize(UtilHelper.sizeToStr(downloadApp.getApkSize()));
				setItemProgress(downloadApp.getProgress());
				// Progress is shown as a bare percentage, so 42 displays "42%" and the bar gets
				// 42.
				setItemProgressTxt(downloadApp.getProgress() + "%");
				// Status is applied last so the downloaded case can hide the views that the
				// earlier setters made visible. A null app leaves the previous binding unchanged.
				setItemStatus(downloadApp.getStatus());
				loadIcon();
			}
		}

		private void loadIcon() {
			String iconUrl = downloadApp.getIconUrl();
			if (!TextUtils.isEmpty(iconUrl) && !iconUrl.equals(this.iconUrl)) {
				this.iconUrl = iconUrl;
				DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
						.showStubImage(R.drawable.ico_app_default)
						.showImageForEmptyUri(R.drawable.ico_app_default)
						.showImageOnFail(R.drawable.ico_app_default)
						.cacheInMemory().cacheOnDisc()
						.displayer(new FadeInBitmapDisplayer(200))
						.bitmapConfig(Bitmap.Config.RGB_565).build();

				// Spaces are encoded only for the request, e.g. "a b.png" becomes "a%20b.png". The
				// stored iconUrl keeps the raw form for comparison.
				if (iconUrl.indexOf(" ") >= 0) {
					iconUrl = iconUrl.replaceAll(" ", "%20");
				}
				ImageLoader.getInstance().displayImage(iconUrl, itemIcon,
						mOptions);
			}
		}

		public DownloadItem(Context context) {
			super(context, null, R.layout.download_fragment_item);
			// itemBtn is used right after super(), so the injected views must already be set by
			// the BaseView constructor.
			itemBtn.setOnClickListener(this);
		}

		public boolean isDeleting() {
			return isDeleting;
		}

		public void setDeleting(boolean isDeleting) {
			this.isDeleting = isDeleting;
		}

		@Override
		public void onClick(View v) {
			if (v == itemBtn) {
				if (isDeleting) {
					isDeleting = false;
					AppManager.getInstance().deleteDownloadTask(downloadApp);
					downloadList.remove(downloadApp);
					cancleDelete();
					showEmpty(downloadList.isEmpty());
				} else {
					AppStatus status = downloadApp.getStatus();
					if (status == AppStatus.STATUS_DOWNLOADING) {
						AppManager.getInstance().pauseDownloadTask(downloadApp,
								false);
						downloadApp.setStatus(AppStatus.STATUS_DOWNLOAD_PAUSED);
						downloadAdapter.notifyDataSetChanged();
					} else if (status == AppStatus.STATUS_DOWNLOAD_PAUSED
							|| status == AppStatus.STATUS_DOWNLOAD_FAILED) {
						if (status == AppStatus.STATUS_DOWNLOAD_FAILED) {
							AppManager
									.getInstance()
									.addDownloadLog(
											0,
											downloadApp,
											"download fragment rety download");
						}
						// If a task already exists, the app is marked waiting; otherwise it is
						// marked downloading. Either way it is saved and queued.
						if (AppManager.getInstance()
								.hasDownloadTask(downloadApp)) {
							downloadApp
									.setStatus(AppStatus.STATUS_DOWNLOAD_WAITING);
						} else {
							downloadApp
									.setStatus(AppStatus.STATUS_DOWNLOADING);
						}
						AppManager.getInstance().updateApp(downloadApp);
						AppManager.getInstance().addDownloadTask(downloadApp);

					} else if (status == AppStatus.STATUS_DOWNLOAD_WAITING
							|| status == AppStatus.STATUS_DOWNLOAD_WAITING_WIFI) {
						// The download type is reset to 0 before asking AppManager to start the
						// download immediately.
						downloadApp.setDownloadType(0);
						AppManager.getInstance().downloadAppNow(downloadApp);
					} else if (status == AppStatus.STATUS_DOWNLOADED) {
						AppManager.getInstance().installApp(getActivity(),
								downloadApp);
					} else if (status == AppStatus.STATUS_INSTALLED) {
						AppManager.getInstance().runApp(getActivity(),
								downloadApp);
					}

				}

			}
		}
	}

	@Override
	public void statusUpdated(String pkgName, int status, int progress) {
		Logger.logI(TAG,
				"statusUpdated",
				"pkgName:{}  status:{}   progress:{}", pkgName, status,progress);
		if (TextUtils.isEmpty(pkgName) || downloadList.isEmpty()) {
			return;
		} else {
			int pos = -1;
			int size = downloadList.size();
			for (int i = 0; i < size; i++) {
				App app = downloadList.get(i);
				if (app.pkgName.equals(pkgName)) {
					pos = i;
					app.setProgress(progress);
					app.setStatus(status);
					if (status == AppStatus.STATUS_INSTALLED.ordinal()) {
						downloadList.remove(i);
						if (downloadAdapter != null) {
							downloadAdapter.notifyDataSetChanged();
						}
					}
					break;
				}
			}
			// Row redraws and the empty tip are skipped while hidden. setUserVisibleHint()
			// refreshes the rows when the fragment is shown again.
			if (getUserVisibleHint()) {
				if (downloadAdapter != null) {
					downloadAdapter.updateItem(pos, mListView);
				}
				showEmpty(downloadList.isEmpty());
			}

		}
	}

	@Override
	public void initFragmentView(View view) {
		// Touches on the root also count toward leaving delete mode, not just touches on the list.
		view.setOnTouchListener(this);
		initDownloadView();
	}

	@Override
	public void onBackKeyDown() {
		cancleDelete();
	}
}
