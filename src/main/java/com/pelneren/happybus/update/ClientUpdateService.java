/*
 * Downloads an update APK in the background, shows its progress and launches the package
 * installer. onStartCommand creates a main-thread Handler and submits DownloadThread to a
 * one-thread pool; the worker writes a .apk.tmp file, resuming from its current size, and renames
 * it to .apk when complete. Worker and Handler share progress only through the volatile fields.
 * Each Handler message updates a notification or, for forced updates, broadcasts the state, then
 * reposts itself every second; at 100 it installs the file and stops the service. An intent with
 * the cancel extra stops a running download.
 */
package com.pelneren.happybus.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.pelneren.happybus.R;
import com.pelneren.happybus.system.ClientManager;
import com.pelneren.io.FileHelper;
import com.pelneren.trace.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

public class ClientUpdateService extends Service {
	private String TAG = "ClientUpdateService";
	private Notification clientUpdateNotify;
	NotificationManager notiMgr;
	final int NOTIFY_ID = 908;
	/**
	 * Static, so other code can read it without a service reference.
	 */
	public static boolean isDownloading = false;

	/**
	 * Percent 0 to 100, written by the worker and read by the Handler; reaching 100 triggers
	 * installation.
	 */
	volatile int process;
	volatile long totablSize = 0;
	volatile boolean isFail = false;
	volatile boolean isCancel = false;
	UpdateVerInfo mUpdateInfo = null;

	Handler handler;

	/**
	 * One thread, so a newly submitted download queues behind any task still running.
	 */
	ScheduledExecutorService signalPool = Executors.newScheduledThreadPool(1);
	/**
	 * Non-null from submission until installClient or downloadFail clears it; onStartCommand reads
	 * null as no download pending, and the Handler uses it to install only once.
	 */
	Future<?> signalFutre = null;

	/**
	 * NEW_TASK is needed because a service has no activity task to start the installer in.
	 */
	public void installClient(String fileName) {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(fileName)),
				"application/vnd.android.package-archive");
		startActivity(intent);

		isDownloading = false;
		signalFutre.cancel(true);
		signalFutre = null;
	}

	/**
	 * Canonical paths resolve dots and links before comparing: a version such as ../x gives a
	 * parent one level above the APK directory and is rejected, as is any subdirectory. An
	 * IOException counts as outside.
	 */
	private static boolean isInApkDir(String path) {
		try {
			File dir = new File(ClientManager.getInstance().getApkDir() + "/")
					.getCanonicalFile();
			File parent = new File(path).getCanonicalFile().getParentFile();
			return dir.equals(parent);
		} catch (IOException e) {
			return false;
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	private class DownloadThread implements Runnable {
		private void doDownload() {
			// Both names embed the server's version string, which is why isInApkDir checks them
			// before any file is touched.
			String fileName = ClientManager.getInstance().getApkDir()
					+ "/update_" + mUpdateInfo.version + ".apk";
			String tmpFileName = ClientManager.getInstance().getApkDir()
					+ "/update_" + mUpdateInfo.version + ".apk.tmp";
			Logger.logD(TAG, "update_client", fileName);
			if (!isInApkDir(fileName) || !isInApkDir(tmpFileName)) {
				Logger.logD(TAG, "update_client", "invalid version name");
				downloadFail();
			} else if (FileHelper.isExists(fileName)) {
				process = 100;
				handler.sendEmptyMessage(0);
				Logger.logD(TAG, "update_client", "file is exist!!");
			} else {
				isDownloading = true;
				isFail = false;
				handler.sendEmptyMessage(0);

				HttpURLConnection conn = null;
				InputStream is = null;
				FileOutputStream fileOutputStream = null;
				int bufSize = 1024 * 10;
				try {
					conn = ClientUpdate.getHttpURLConnection(mUpdateInfo.apkUrl);
					byte[] buf = new byte[bufSize];
					// A negative size, e.g. with no temp file yet, becomes 0, so the request asks
					// for bytes=0-.
					long dsize = FileHelper.getFileSize(tmpFileName);
					if (dsize < 0) {
						dsize = 0;
					}
					Logger.logD(TAG, "update_client", "dsize=" + dsize);
					// resume from what the temp file already holds
					conn.setRequestProperty("Range", "bytes=" + dsize + "-");
					conn.connect();
					int code = conn.getResponseCode();
					if (code / 100 != 2) {
						conn.disconnect();
						Logger.logD(TAG,
								"update client",
								"http request fail--" + code + "  url="
										+ mUpdateInfo.apkUrl);
						downloadFail();
					} else {
						if (code != HttpURLConnection.HTTP_PARTIAL) {
							// the whole file is sent, so the temp file starts over
							dsize = 0;
						}
						// Example: 4,000 bytes saved and a 206 reply with Content-Length 6,000
						// give totablSize 10,000 and a starting process of 40. An unknown length
						// (-1) gives total 0, so process stays 0 until the stream ends.
						long contentLength = conn.getContentLength();
						totablSize = contentLength < 0 ? 0 : dsize + contentLength;
						// Only a known length of exactly 0 fails here; positive or unknown lengths
						// proceed.
						if (totablSize != 0 || contentLength < 0) {
							process = totablSize > 0 ? (int) (100 * dsize / totablSize) : 0;
							is = conn.getInputStream();
							fileOutputStream = new FileOutputStream(
									tmpFileName, dsize > 0);
							int offset = 0;
							while ((offset = is.read(buf, 0, buf.length)) != -1) {
								// A cancel leaves the partial temp file in place, so the next
								// start resumes from it.
								if (isCancel) {
									break;
								}
								fileOutputStream.write(buf, 0, offset);
								dsize += offset;
								if (dsize == totablSize) {
									FileHelper.renameFile(tmpFileName, fileName);
								}
								if (totablSize > 0) {
									process = (int) (100 * dsize / totablSize);
								}
							}
							if (contentLength < 0 && !isCancel) {
								totablSize = dsize;
								FileHelper.renameFile(tmpFileName, fileName);
								process = 100;
							}
							// Status 2 is logged only for a finished download, not for a cancel
							// that stopped short.
							if (process == 100) {
								ClientUpdate.addUpdateLog(
										ClientUpdateService.this,
										2,
										mUpdateInfo.version);
							}
							isDownloading = false;
							Logger.logD(TAG, "update_client",
									"download finish or cancel :isCancel="
											+ isCancel);
							fileOutputStream.flush();
							fileOutputStream.close();
							is.close();
							conn.disconnect();
						} else {
							conn.disconnect();
							downloadFail();
							Logger.logD(TAG, "update_client",
									"from sercive get total length==0");
						}
					}
				} catch (IOException e) {
					// The temp file keeps the bytes written so far, so the retry offered by
					// downloadFail resumes from them.
					e.printStackTrace();
					closeQuietly(fileOutputStream);
					closeQuietly(is);
					if (conn != null) {
						conn.disconnect();
					}
					downloadFail();
				}
			}
		}

		@Override
		public void run() {
			doDownload();
		}
	}

	@Override
	public int onStartCommand(Intent inte, int flag, int startId) {
		Logger.logD(TAG, "onStartCommand", "=====");
		// Made before any download thread is submitted below: the thread posts to it at once.
		if (handler == null) {
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Forced updates report through the update_client_state broadcast; others use
					// the status-bar notification.
					if (mUpdateInfo.isForceUpdate) {
						sendDownlaodBroadcast();
					} else {
						clientUpdateNotify();
					}
					// Installs once: a progress message still queued after the install finds
					// signalFutre cleared by installClient.
					if (process >= 100 && signalFutre != null) {
						String fileName = ClientManager.getInstance()
								.getApkDir()
								+ "/update_" + mUpdateInfo.version + ".apk";
						if (isInApkDir(fileName) && FileHelper.isExists(fileName)) {
							installClient(fileName);
						}
						// The service stops once progress reaches 100 even when the file is
						// absent.
						ClientUpdateService.this.stopSelf();
					}
				}
			};
		}
		if (inte != null) {
			boolean isUserCancel = inte.getBooleanExtra("cancel", false);
			// isCancel makes the worker leave its read loop on the next chunk; removing messages
			// stops the one-second polling.
			if (isUserCancel) {
				isDownloading = false;
				isCancel = true;
				if (signalFutre != null)
					signalFutre.cancel(true);
				if (handler != null) {
					handler.removeMessages(0);
				}
				stopSelf();
				Logger.logD(TAG, "onStartCommand", "user cancel download");
				return super.onStartCommand(inte, flag, startId);
			}
			UpdateVerInfo info = inte.getParcelableExtra("info");
			if (info != null) {
				if (mUpdateInfo == null) {
					mUpdateInfo = info;// first one
					signalFutre = signalPool.submit(new DownloadThread());
					Logger.logD(TAG, "onStartCommand", "start download");
				} else {
					// Same means same apkUrl, version and force flag; description is not compared.
					if (mUpdateInfo.equals(info)) {
						// is same info download should be started
						if (signalFutre == null) {
							Logger.logD(TAG, "onStartCommand",
									"is same info,but not downloading...");

							if (clientUpdateNotify != null) {
								clientUpdateNotify.contentView
										.setTextViewText(
												R.id.content_view_text2,
												getString(R.string.status_downloading));
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
									clientUpdateNotify.contentView
											.setOnClickPendingIntent(
													R.id.content_view_bg,
													PendingIntent
															.getService(
																	this,
																	0,
																	new Intent(),
																	0));
								} else {
									clientUpdateNotify.contentIntent = PendingIntent
											.getService(this, 0, new Intent(),
													0);
								}
								notiMgr.notify(NOTIFY_ID, clientUpdateNotify);
							}
							signalFutre = signalPool.submit(new DownloadThread());
						} else {
							Logger.logD(TAG, "onStartCommand",
									"is same info do nothing");
						}
					} else {
						// cancel(true) interrupts the old worker; the new task still waits for the
						// single pool thread.
						if (signalFutre != null) {
							signalFutre.cancel(true);
							Logger.logD(TAG, "onStartCommand",
									"is downloading other version,cancel and download new ver");
						}
						// is not same info download new one
						mUpdateInfo = info;
						signalFutre = signalPool.submit(new DownloadThread());
					}
				}
			}
		}
		return super.onStartCommand(inte, flag, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Logger.logD(TAG, "onCreate", "=====");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Logger.logD(TAG, "onDestroy", "=====");
		signalPool.shutdownNow();
		super.onDestroy();
	}

	/**
	 * Polling also stops on isFail; at 100 no repost is needed because handleMessage installs
	 * right after this returns.
	 */
	private void sendDownlaodBroadcast() {
		Intent intent = new Intent("update_client_state");
		intent.putExtra("total_size", totablSize);
		intent.putExtra("process", process);
		intent.putExtra("is_fail", isFail);
		sendBroadcast(intent);
		if (process < 100 && !isFail) {
			handler.sendEmptyMessageDelayed(0, 1000);
		}

	}

	private void clientUpdateNotify() {
		notiMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (clientUpdateNotify == null) {
			clientUpdateNotify = new Notification();
			clientUpdateNotify.icon = R.drawable.ic_launcher;
			clientUpdateNotify.tickerText = getString(R.string.app_name);
			clientUpdateNotify.contentView = new RemoteViews(getPackageName(),
					R.layout.downloading_notyify_view);
			clientUpdateNotify.contentView.setTextViewText(
					R.id.content_view_text1,
					getString(R.string.app_name) + "V" + mUpdateInfo.version);
			clientUpdateNotify.contentView.setTextViewText(
					R.id.content_view_text3, process + "%");
			clientUpdateNotify.contentView.setProgressBar(
					R.id.content_view_progress, 100, process, false);
			Intent emptyIntent = new Intent();
			clientUpdateNotify.contentIntent = PendingIntent.getService(this, 0,
					emptyIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		} else {

			// Later calls show the total in MB, e.g. 5,242,880 bytes as 5.00MB.
			clientUpdateNotify.contentView.setTextViewText(
					R.id.content_view_text4,
					String.format("%.2fMB",
							totablSize / 1024.0 / 1024.0));
			// At 100 the notification is removed and dropped, and returning skips the repost,
			// which ends the polling.
			if (process >= 100) {
				clientUpdateNotify.flags = Notification.FLAG_AUTO_CANCEL;
				notiMgr.cancel(NOTIFY_ID);
				clientUpdateNotify = null;
				return;
			}
			clientUpdateNotify.contentView.setTextViewText(
					R.id.content_view_text3, process + "%");
			clientUpdateNotify.contentView.setProgressBar(
					R.id.content_view_progress, 100, process, false);
		}
		clientUpdateNotify.flags |= Notification.FLAG_NO_CLEAR
				| Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_SHOW_LIGHTS;
		notiMgr.notify(NOTIFY_ID, clientUpdateNotify);
		handler.sendEmptyMessageDelayed(0, 1000);
	}

	/**
	 * Called on the worker thread. isFail stops the forced-update broadcasts, and the notification
	 * becomes a retry that restarts this service with the same info: on API 14 and up the click is
	 * set on content_view_bg, earlier on the whole notification.
	 */
	public void downloadFail() {
		isDownloading = false;
		isFail = true;
		if (clientUpdateNotify != null) {

			clientUpdateNotify.contentView.setTextViewText(
					R.id.content_view_text2, getString(R.string.status_failed));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				Intent intent = new Intent(this, ClientUpdateService.class);
				intent.putExtra("info", mUpdateInfo);
				clientUpdateNotify.contentView
						.setOnClickPendingIntent(R.id.content_view_bg,
								PendingIntent.getService(this, 0, intent,
										PendingIntent.FLAG_UPDATE_CURRENT));
			} else {
				Intent intent = new Intent(this, ClientUpdateService.class);
				intent.putExtra("info", mUpdateInfo);
				clientUpdateNotify.contentIntent = PendingIntent.getService(
						this,
						0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			notiMgr.notify(NOTIFY_ID, clientUpdateNotify);
			// Stops polling so the next tick cannot overwrite the failed text.
			handler.removeMessages(0);
		}
		// Clearing signalFutre is posted to the main thread, where onStartCommand reads it, so a
		// retry sees null only after this runs.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (signalFutre != null) {
					signalFutre.cancel(true);
					signalFutre = null;
				}
			}
		});
		Logger.logD(TAG, "update_client", "download fail!!");
	}
}
