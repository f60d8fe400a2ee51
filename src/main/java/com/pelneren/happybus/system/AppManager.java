package com.pelneren.happybus.system;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelneren.happybus.MyApplication;
import com.pelneren.happybus.data.App;
import com.pelneren.happybus.data.AppInfo;
import com.pelneren.happybus.data.AppStatus;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.happybus.excuter.ExecuterFileDownload;
import com.pelneren.happybus.log.ActionLog;
import com.pelneren.happybus.log.LogResource;
import com.pelneren.happybus.message.AppStateReceiver;
import com.pelneren.happybus.task.DownloadFileTask;
import com.pelneren.happybus.util.MyPreference;
import com.pelneren.happybus.util.RequestHelper;
import com.pelneren.happybus.util.ThreadHandler;
import com.pelneren.happybus.util.ThreadPool;
import com.pelneren.io.FileHelper;
import com.pelneren.ormdb.ConditionBuilder;
import com.pelneren.ormdb.DBManager;
import com.pelneren.ormdb.Dao;
import com.pelneren.task.TaskManager;
import com.pelneren.task.executer.ExecuterListener;
import com.pelneren.trace.Logger;
import com.pelneren.util.ApplicationHelper;
import com.pelneren.util.StringHelper;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * Singleton behind the game and app lists (the resource host's games database) and the apk
 * download queue, one download at a time. Observers receive an ObserverData whose what is one of
 * the codes below; each download's status and progress go out as AppStateReceiver.ACTION_APP_STATE
 * broadcasts.
 */
public class AppManager extends Observable implements Handler.Callback {

	public final String TAG = "AppManager";

	/** Observers: the download list is loaded (getDownloadAppTask), read it with getDownloadCache. */
	public static final int WHAT_DOWNLOAD_LIST = 3;
	/** Observers: the number of unfinished downloads may have changed. */
	public static final int WHAT_DOWNLOAD_NUM = 4;
	/** Observers (and the games database download): the app list, arg1 0 loaded, 1 failed. */
	public static final int WHAT_APP_LIST = 5;
	/** The same for the game list. */
	public static final int WHAT_GAME_LIST = 6;
	/**
	 * Sent to the caller's handler by hasNewApps. arg1 is 0 when a newer list exists, and 2 for
	 * no change or any failure.
	 */
	public static final int HANDLE_HAS_APP = 7;
	/** Posted by the apk download: arg1 the percent done. */
	private static final int HANDLE_DOWNLOAD_PROGRESS = 8;
	/** Posted by the apk download when it ends: arg1 0 complete, 1 failed (arg2 the error). */
	private static final int HANDLE_DOWNLOAD_END = 9;

	static volatile AppManager instance;
	Context mCtx;
	Handler mHandler;
	final ArrayList<App> appCache = new ArrayList<App>();
	final ArrayList<App> gameCache = new ArrayList<App>();
	/** The download list as kept in db_download; its lock also guards mDownload. */
	final ArrayList<App> downloadCache = new ArrayList<App>();
	boolean isDownloadLoaded;
	/** The apk downloading now; the other apps wait for their turn. */
	ApkDownload mDownload;

	public static AppManager getInstance() {
		if (instance == null) {
			synchronized (AppManager.class) {
				if (instance == null) {
					instance = new AppManager(MyApplication.getInstans());
				}
			}
		}
		return instance;
	}

	public AppManager(Context context) {
		mCtx = context;
		mHandler = ThreadHandler.getInstans().getThreadHandler(this);
	}

	/**
	 * Where the games database is kept: databases/apps.
	 */
	public String getAppSqlPath() {
		return mCtx.getDatabasePath(DataManager.DB_NAME_APPS).getPath();
	}

	/**
	 * Fetches the games database (type 0 apps, 1 games) and fills both lists from it; observers
	 * then get WHAT_APP_LIST or WHAT_GAME_LIST.
	 */
	public void getResourceApps(int type) {
		String dbUrl = getAppSqlPath();
		// Without the file the whole list is asked for; otherwise an unchanged one answers 304.
		String lastModified = FileHelper.isExists(dbUrl) ? MyPreference.getAppdbLastModify(mCtx) : "";
		Logger.logI(TAG, "getResourceApps", "type={} lastModified={}", type, lastModified);
		DownloadFileTask task = new DownloadFileTask(mHandler, RequestHelper.DIFI_RES_APP_LIST, dbUrl,
				lastModified, type == App.TYPE_GAME ? WHAT_GAME_LIST : WHAT_APP_LIST);
		TaskManager.getInstance().addTask(task);
	}

	/**
	 * Reads every App row, ordered by sort_no, into the app and game lists.
	 */
	boolean initApps() {
		synchronized (appCache) {
			DBManager dbManager = DBManager.create(mCtx, DataManager.DB_NAME_APPS, 1);
			try {
				Dao<App, String> dao = dbManager.createDao(App.class);
				dbManager.open();
				ConditionBuilder builder = dao.newCondBuilder();
				builder.order(App.APPINFO_SORT, true);
				List<App> list = dao.queryByCondition(builder);
				appCache.clear();
				gameCache.clear();
				if (list != null) {
					for (App app : list) {
						(app.getType() == App.TYPE_GAME ? gameCache : appCache).add(app);
					}
				}
				return true;
			} catch (Exception e) {
				Logger.logE(TAG, "initApps", "{}", e.toString());
				return false;
			} finally {
				dbManager.close();
			}
		}
	}

	/**
	 * Fills the lists from the database last fetched while nothing is loaded.
	 */
	private void ensureApps() {
		synchronized (appCache) {
			if (appCache.isEmpty() && gameCache.isEmpty() && FileHelper.isExists(getAppSqlPath())) {
				initApps();
			}
		}
	}

	public ArrayList<App> getAppCache() {
		return appCache;
	}

	public ArrayList<App> getGameCache() {
		return gameCache;
	}

	public int getAllAppNum() {
		ensureApps();
		return appCache.size() + gameCache.size();
	}

	public App getAppByPackageName(String pkgName) {
		ensureApps();
		synchronized (appCache) {
			App app = find(appCache, pkgName);
			return app != null ? app : find(gameCache, pkgName);
		}
	}

	private static App find(List<App> list, String pkgName) {
		for (App app : list) {
			if (app.pkgName.equals(pkgName)) {
				return app;
			}
		}
		return null;
	}

	/**
	 * Drops the app and game lists. The download list stays, as its downloads go on.
	 */
	public void clearCache() {
		synchronized (appCache) {
			appCache.clear();
			gameCache.clear();
		}
	}

	public void removeAllObserver() {
		deleteObservers();
	}

	/**
	 * Tells the handler (what HANDLE_HAS_APP) whether the server has a newer games database, as
	 * MediaManager.hasNewVideo does for videos.
	 */
	public void hasNewApps(final Handler handler) {
		MediaManager.getInstance().hasNewFile(handler, RequestHelper.DIFI_RES_APP_LIST,
				MyPreference.getAppdbLastModify(mCtx), HANDLE_HAS_APP);
	}

	/**
	 * The download list, read from db_download the first time. Callers hold its lock.
	 */
	private ArrayList<App> downloads() {
		if (!isDownloadLoaded) {
			isDownloadLoaded = true;
			DBManager dbManager = DataManager.getInstance().getDBManager(DataManager.DB_NAME_DOWNLOAD);
			Dao<App, String> appDao = dbManager.getDao(App.class);
			Dao<AppInfo, String> infoDao = dbManager.getDao(AppInfo.class);
			List<App> list = appDao.queryAll();
			if (list != null) {
				for (App app : list) {
					AppInfo info = infoDao.queryById(app.pkgName);
					if (info != null) {
						app.setInfo(info);
					}
					// Nothing downloads after a restart, so a download cut short waits again.
					if (app.getStatus() == AppStatus.STATUS_DOWNLOADING) {
						app.setStatus(AppStatus.STATUS_DOWNLOAD_WAITING);
					} else if (app.getStatus() == AppStatus.STATUS_DOWNLOADED && isAppInstalled(app.pkgName)) {
						app.setStatus(AppStatus.STATUS_INSTALLED);
					}
					downloadCache.add(app);
				}
			}
		}
		return downloadCache;
	}

	/**
	 * Keeps the app and its download state in db_download, so they survive a restart.
	 */
	private void saveDownload(App app) {
		DBManager dbManager = DataManager.getInstance().getDBManager(DataManager.DB_NAME_DOWNLOAD);
		Dao<App, String> appDao = dbManager.getDao(App.class);
		Dao<AppInfo, String> infoDao = dbManager.getDao(AppInfo.class);
		// The state row is keyed by the same package name.
		app.setPkgName(app.pkgName);
		if (appDao.getRecNumByID(app.pkgName) > 0) {
			appDao.updateByID(app, app.pkgName);
			infoDao.updateByID(app.getInfo(), app.pkgName);
		} else {
			appDao.insert(app);
			infoDao.insert(app.getInfo());
		}
	}

	/**
	 * Takes the app out of the queue: stops its download, drops its rows and its files.
	 */
	private void removeDownload(App task) {
		if (mDownload != null && mDownload.app == task) {
			mDownload.stop();
			mDownload = null;
		}
		downloadCache.remove(task);
		DBManager dbManager = DataManager.getInstance().getDBManager(DataManager.DB_NAME_DOWNLOAD);
		Dao<App, String> appDao = dbManager.getDao(App.class);
		Dao<AppInfo, String> infoDao = dbManager.getDao(AppInfo.class);
		appDao.deleteById(task.pkgName);
		infoDao.deleteById(task.pkgName);
		deleteApk(task);
	}

	private void deleteApk(App app) {
		String path = ClientManager.getInstance().getDownloadAkpPath(app);
		FileHelper.deleteFile(path);
		FileHelper.deleteFile(path + ".temp");
	}

	private void setDownloadState(App app, AppStatus status, boolean notify) {
		app.setStatus(status);
		// Taken before the save: the download list holds these same apps and writes the broadcasts
		// it receives, which lag behind, back into them on the main thread.
		int progress = app.getProgress();
		saveDownload(app);
		if (notify) {
			sendAppState(app.pkgName, status, progress);
		}
	}

	/**
	 * Tells the AppStateReceivers the app's status and progress.
	 */
	private void sendAppState(String pkgName, AppStatus status, int progress) {
		Intent intent = new Intent(AppStateReceiver.ACTION_APP_STATE,
				Uri.fromParts("package", pkgName, null));
		intent.putExtra(AppStateReceiver.EXTRA_STATUS, status.ordinal());
		intent.putExtra(AppStateReceiver.EXTRA_PROGRESS, progress);
		mCtx.sendBroadcast(intent);
	}

	/**
	 * Starts the first waiting app when nothing downloads and the network is linked. A free
	 * download (type 1) waits for Wi-Fi instead.
	 */
	private void startNext() {
		if (mDownload != null || !NetworkManager.getInstance().isLinked()) {
			return;
		}
		boolean wifi = NetworkManager.getInstance().isWifiConnected();
		for (App app : downloadCache) {
			if (app.getStatus() == AppStatus.STATUS_DOWNLOAD_WAITING) {
				if (app.getDownloadType() == 1 && !wifi) {
					setDownloadState(app, AppStatus.STATUS_DOWNLOAD_WAITING_WIFI, true);
				} else {
					startDownload(app);
					return;
				}
			}
		}
	}

	private void startDownload(App app) {
		String path = ClientManager.getInstance().getDownloadAkpPath(app);
		// A partial ".temp" file is resumed from its end.
		long start = Math.max(FileHelper.getFileSize(path + ".temp"), 0);
		Logger.logI(TAG, "startDownload", "{} from {}", path, start);
		mDownload = new ApkDownload(app, path, start);
		setDownloadState(app, AppStatus.STATUS_DOWNLOADING, true);
		mDownload.start();
	}

	/**
	 * The download list, loaded; tells observers WHAT_DOWNLOAD_LIST and WHAT_DOWNLOAD_NUM.
	 */
	public void getDownloadAppTask() {
		synchronized (downloadCache) {
			downloads();
		}
		sendNotification(WHAT_DOWNLOAD_LIST, 0);
		sendNotification(WHAT_DOWNLOAD_NUM, 0);
	}

	public ArrayList<App> getDownloadCache() {
		synchronized (downloadCache) {
			return downloads();
		}
	}

	/**
	 * The apps of the download list not yet complete: waiting, downloading, paused or failed.
	 */
	public int getDownloadingAppNum() {
		int num = 0;
		synchronized (downloadCache) {
			for (App app : downloads()) {
				int status = app.getStatus().ordinal();
				if (status >= AppStatus.STATUS_DOWNLOAD_WAITING.ordinal()
						&& status <= AppStatus.STATUS_DOWNLOAD_FAILED.ordinal()) {
					num++;
				}
			}
		}
		return num;
	}

	/**
	 * Whether another app's apk downloads now, so this one would wait for its turn.
	 */
	public boolean hasDownloadTask(App app) {
		synchronized (downloadCache) {
			return mDownload != null && !mDownload.app.equals(app);
		}
	}

	/**
	 * Queues the app's apk: it downloads at once when nothing else does, else it waits. False when
	 * it downloads already or its apk is complete. An entry of another version gives way to this
	 * one. The app gets the status and progress of its entry.
	 */
	public boolean addDownloadTask(App app) {
		boolean added = false;
		synchronized (downloadCache) {
			App task = find(downloads(), app.pkgName);
			if (task != null && !TextUtils.equals(task.getServerVersion(), app.getServerVersion())) {
				removeDownload(task);
				task = null;
			}
			if (task == null) {
				task = app;
				downloadCache.add(task);
			}
			task.setDownloadType(app.getDownloadType());
			if (mDownload != null && mDownload.app == task) {
				Logger.logI(TAG, "addDownloadTask", "{} downloads already", app.pkgName);
			} else if (FileHelper.isExists(ClientManager.getInstance().getDownloadAkpPath(task))) {
				task.setProgress(100);
				setDownloadState(task, AppStatus.STATUS_DOWNLOADED, false);
			} else {
				setDownloadState(task, AppStatus.STATUS_DOWNLOAD_WAITING, true);
				startNext();
				added = true;
			}
			app.setStatus(task.getStatus());
			app.setProgress(task.getProgress());
		}
		sendNotification(WHAT_DOWNLOAD_NUM, 0);
		return added;
	}

	/**
	 * Queues again the apps of the list that were downloading or waiting, e.g. before a restart.
	 */
	public void addDownloadTask(List<App> apps) {
		for (App app : apps) {
			AppStatus status = app.getStatus();
			if (status == AppStatus.STATUS_DOWNLOADING || status == AppStatus.STATUS_DOWNLOAD_WAITING
					|| status == AppStatus.STATUS_DOWNLOAD_WAITING_WIFI) {
				addDownloadTask(app);
			}
		}
	}

	/**
	 * Starts the app's download at once; the one it replaces waits for its turn again.
	 */
	public void downloadAppNow(App app) {
		synchronized (downloadCache) {
			App task = find(downloads(), app.pkgName);
			if (task == null) {
				task = app;
				downloadCache.add(task);
			}
			task.setDownloadType(app.getDownloadType());
			if (mDownload == null || mDownload.app != task) {
				if (mDownload != null) {
					mDownload.stop();
					setDownloadState(mDownload.app, AppStatus.STATUS_DOWNLOAD_WAITING, true);
					mDownload = null;
				}
				startDownload(task);
			}
			app.setStatus(task.getStatus());
		}
		sendNotification(WHAT_DOWNLOAD_NUM, 0);
	}

	/**
	 * Pauses the app's download, keeping its partial file for later; the next app goes on. With
	 * notify the paused state is also sent to the AppStateReceivers.
	 */
	public void pauseDownloadTask(App app, boolean notify) {
		synchronized (downloadCache) {
			App task = find(downloads(), app.pkgName);
			if (task == null) {
				return;
			}
			if (mDownload != null && mDownload.app == task) {
				mDownload.stop();
				mDownload = null;
			}
			setDownloadState(task, AppStatus.STATUS_DOWNLOAD_PAUSED, notify);
			app.setStatus(AppStatus.STATUS_DOWNLOAD_PAUSED);
			startNext();
		}
		sendNotification(WHAT_DOWNLOAD_NUM, 0);
	}

	/**
	 * Drops the app from the download list with its files; it is idle again.
	 */
	public void deleteDownloadTask(App app) {
		synchronized (downloadCache) {
			App task = find(downloads(), app.pkgName);
			if (task != null) {
				removeDownload(task);
			}
			app.setStatus(AppStatus.STATUS_IDLE);
			app.setProgress(0);
			sendAppState(app.pkgName, AppStatus.STATUS_IDLE, 0);
			startNext();
		}
		sendNotification(WHAT_DOWNLOAD_NUM, 0);
	}

	/**
	 * Brings the app to the version the list offers now, so that its next download fetches it.
	 */
	public void updateApp(App app) {
		App latest = getAppByPackageName(app.pkgName);
		if (latest == null || TextUtils.equals(latest.getServerVersion(), app.getServerVersion())) {
			return;
		}
		Logger.logI(TAG, "updateApp", "{} {} -> {}", app.pkgName, app.getServerVersion(),
				latest.getServerVersion());
		synchronized (downloadCache) {
			deleteApk(app);
			app.setServerVersion(latest.getServerVersion());
			app.setApkUrl(latest.getApkUrl());
			app.setApkSize(latest.getApkSize());
			app.setProgress(0);
			if (find(downloads(), app.pkgName) == app) {
				saveDownload(app);
			}
		}
	}

	/**
	 * The network changed: without a link the download stops and waits, as a free download does
	 * off Wi-Fi; with one the queue goes on.
	 */
	public void downloadChanged() {
		boolean linked = NetworkManager.getInstance().isLinked();
		boolean wifi = NetworkManager.getInstance().isWifiConnected();
		Logger.logI(TAG, "downloadChanged", "linked:{} wifi:{}", linked, wifi);
		synchronized (downloadCache) {
			if (mDownload != null && (!linked || (mDownload.app.getDownloadType() == 1 && !wifi))) {
				mDownload.stop();
				setDownloadState(mDownload.app, AppStatus.STATUS_DOWNLOAD_WAITING, true);
				mDownload = null;
			}
			for (App app : downloads()) {
				if (wifi && app.getStatus() == AppStatus.STATUS_DOWNLOAD_WAITING_WIFI) {
					setDownloadState(app, AppStatus.STATUS_DOWNLOAD_WAITING, true);
				}
			}
			startNext();
		}
		sendNotification(WHAT_DOWNLOAD_NUM, 0);
	}

	/**
	 * AppStateReceiver's news. Only an install changes the download list; the manager's own
	 * download news comes back here too and is already known.
	 */
	public void statusUpdated(String pkgName, int status, int progress) {
		if (status != AppStatus.STATUS_INSTALLED.ordinal()) {
			return;
		}
		synchronized (downloadCache) {
			App task = find(downloads(), pkgName);
			if (task == null) {
				return;
			}
			setDownloadState(task, AppStatus.STATUS_INSTALLED, false);
		}
		sendNotification(WHAT_DOWNLOAD_NUM, 0);
	}

	/**
	 * Fills in the app's state: installed, unless the list offers a newer version than the one
	 * installed; else the state of its download; else downloaded when its apk is complete; else
	 * idle.
	 */
	public App setAppStatus(App app) {
		boolean installed = isAppInstalled(app.pkgName);
		String version = installed ? ApplicationHelper.getVersion(mCtx, app.pkgName) : null;
		app.setLocalVersion(version);
		app.setNeedUpdate(version != null
				&& StringHelper.compareVersion(app.getServerVersion(), version));
		App task;
		synchronized (downloadCache) {
			task = find(downloads(), app.pkgName);
		}
		if (installed && !app.isNeedUpdate()) {
			app.setStatus(AppStatus.STATUS_INSTALLED);
		} else if (task != null && task.getStatus() != AppStatus.STATUS_INSTALLED
				&& TextUtils.equals(task.getServerVersion(), app.getServerVersion())) {
			app.setStatus(task.getStatus());
			app.setProgress(task.getProgress());
		} else if (FileHelper.isExists(ClientManager.getInstance().getDownloadAkpPath(app))) {
			app.setStatus(AppStatus.STATUS_DOWNLOADED);
			app.setProgress(100);
		} else {
			app.setStatus(AppStatus.STATUS_IDLE);
			app.setProgress(0);
		}
		return app;
	}

	public boolean isAppInstalled(String pkgName) {
		return ApplicationHelper.hasApp(mCtx, pkgName);
	}

	/**
	 * Sends the install intent for the app's complete apk; false when there is none.
	 */
	public boolean installApp(Context ctx, App app) {
		String path = ClientManager.getInstance().getDownloadAkpPath(app);
		if (!FileHelper.isExists(path)) {
			Logger.logI(TAG, "installApp", "no apk {}", path);
			return false;
		}
		ApplicationHelper.install(ctx, path);
		return true;
	}

	public void runApp(Context ctx, App app) {
		ApplicationHelper.runApp(ctx, app.pkgName);
	}

	/**
	 * Whether the app's process runs in the foreground, that is the user has it open.
	 */
	public boolean isRunning(App app) {
		ActivityManager am = (ActivityManager) mCtx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& app.pkgName.equals(process.processName)) {
					return true;
				}
			}
		}
		return false;
	}

	public void addDownloadLog(int state, App app, String note) {
		addActionLog(LogResource.ACTION_DOWNLOAD, state, app, note);
	}

	private void addActionLog(String action, int state, App app, String note) {
		String ss = null;
		if (AcountManager.getInstance().getAcountInfo() != null) {
			ss = AcountManager.getInstance().getAcountInfo().ss;
		}
		ActionLog.getInstance().addLog(new LogResource(System.currentTimeMillis(), action, ss,
				"android", state, app.getPkgName(), note));
	}

	/**
	 * The games database download answers with its list code (arg1 0 done, obj its
	 * Last-Modified). Whatever the answer, the lists are read from the file there is, so a failed
	 * download still shows the list last fetched.
	 */
	public void process(Message msg) {
		switch (msg.what) {
		case WHAT_APP_LIST:
		case WHAT_GAME_LIST: {
			if (msg.arg1 == 0 && msg.obj != null) {
				MyPreference.setAppdbLastModify(mCtx, (String) msg.obj);
			}
			int code = FileHelper.isExists(getAppSqlPath()) && initApps() ? 0 : 1;
			Logger.logI(TAG, "process", "list {} download {} code {}", msg.what, msg.arg1, code);
			sendNotification(msg.what, code);
			break;
		}
		case HANDLE_DOWNLOAD_PROGRESS: {
			ApkDownload download = (ApkDownload) msg.obj;
			synchronized (downloadCache) {
				if (download == mDownload) {
					download.app.setProgress(msg.arg1);
					setDownloadState(download.app, AppStatus.STATUS_DOWNLOADING, true);
				}
			}
			break;
		}
		case HANDLE_DOWNLOAD_END: {
			ApkDownload download = (ApkDownload) msg.obj;
			synchronized (downloadCache) {
				// A download paused or deleted meanwhile is no longer the one running.
				if (download != mDownload) {
					return;
				}
				mDownload = null;
				App app = download.app;
				Logger.logI(TAG, "process", "download {} end {} error {}", app.pkgName, msg.arg1, msg.arg2);
				if (msg.arg1 == 0) {
					app.setProgress(100);
					setDownloadState(app, AppStatus.STATUS_DOWNLOADED, true);
					addActionLog(LogResource.ACTION_INSTALL, 0, app, "downloaded");
				} else {
					setDownloadState(app, AppStatus.STATUS_DOWNLOAD_FAILED, true);
					addDownloadLog(1, app, "download fail " + msg.arg2);
				}
				startNext();
			}
			sendNotification(WHAT_DOWNLOAD_NUM, 0);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		process(msg);
		return true;
	}

	private void sendNotification(int what, int arg1) {
		ObserverData data = new ObserverData();
		data.what = what;
		data.arg1 = arg1;
		setChanged();
		notifyObservers(data);
	}

	/**
	 * Downloads one apk into "<apk>.temp", resumed with a Range header from the partial file's
	 * end, and renames it to the apk once every byte announced has arrived. Progress and the end
	 * are posted to mHandler.
	 */
	class ApkDownload extends ExecuterFileDownload implements ExecuterListener {
		App app;
		String apkPath;
		long mStart;

		ApkDownload(App app, String apkPath, long start) {
			super(app.getApkUrl(), apkPath,
					new Header[] { new BasicHeader("Range", "bytes=" + start + "-") }, null);
			setExecuterListener(this);
			this.app = app;
			this.apkPath = apkPath;
			mStart = start;
		}

		@Override
		public Object analyseData(InputStream inputStream) {
			Message msg = new Message();
			msg.arg1 = saveApk(inputStream) ? 0 : 1;
			return msg;
		}

		private boolean saveApk(InputStream inputStream) {
			// Only a 206 answer continues the partial file; a whole file (200) starts it again.
			long done = statusCode == 206 ? mStart : 0;
			long total = done + length;
			OutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(apkPath + ".temp", done > 0);
				byte[] buffer = new byte[4096];
				int progress = -1;
				int numRead;
				while (!isStopped && (numRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, numRead);
					done += numRead;
					if (length > 0 && done * 100 / total != progress) {
						progress = (int) (done * 100 / total);
						mHandler.obtainMessage(HANDLE_DOWNLOAD_PROGRESS, progress, 0, this).sendToTarget();
					}
				}
				outputStream.close();
				outputStream = null;
				return !isStopped && length > 0 && done == total
						&& FileHelper.renameFile(apkPath + ".temp", apkPath);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (IOException e) {
				}
			}
		}

		@Override
		public void onExecuterFinish(Object result) {
			mHandler.obtainMessage(HANDLE_DOWNLOAD_END, ((Message) result).arg1, 0, this).sendToTarget();
		}

		@Override
		public void onExecuterFail(int error) {
			mHandler.obtainMessage(HANDLE_DOWNLOAD_END, 1, error, this).sendToTarget();
		}
	}
}
