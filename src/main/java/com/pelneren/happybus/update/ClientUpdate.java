/*
 * Checks a server for a newer app version and can start its download. checkVersion decides whether
 * a check is due, then doCheck runs on a new thread. It fetches the version JSON over a connection
 * from getHttpURLConnection, parses it in readVerInfo, compares it with the installed versionName
 * and passes a CheckState to the listener. Per-version ignore flags and the last check time share
 * the version_update preferences file. startUpdate hands an UpdateVerInfo to ClientUpdateService,
 * which uses getHttpURLConnection again for the APK.
 */
package com.pelneren.happybus.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.pelneren.happybus.log.ActionLog;
import com.pelneren.happybus.log.LogResource;
import com.pelneren.happybus.system.AcountManager;
import com.pelneren.happybus.system.NetworkManager;
import com.pelneren.happybus.util.RequestHelper;
import com.pelneren.happybus.util.UtilHelper;
import com.pelneren.trace.Logger;
import com.pelneren.util.StringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientUpdate {
	static final String VERSION_UPDATE_SPF = "version_update";
	static final String TAG = "ClientUpdate";
	/**
	 * Minimum milliseconds between unforced checks; at 0, ts - pts >= 0 holds unless the clock has
	 * gone back past check_ts, so nearly every call checks.
	 */
	static final long MAX_CHECK_INTERNAL = 0L;

	public static enum CheckState {
		ignoreThisVersion, hasNewVersion, noNewVersion, networkErr
	}

	ClientUpdateListener mClientUpdateListener;
	Context mCtx;

	/**
	 * doCheck calls this on its own worker thread, not on the caller of checkVersion, so code that
	 * touches views must post to the main thread.
	 */
	public static interface ClientUpdateListener {
		public void checkListener(UpdateVerInfo info, CheckState state);
	}

	/**
	 * Returns the connection unconnected so callers can still change headers; the download service
	 * replaces Range with its resume offset before connect.
	 */
	public static HttpURLConnection getHttpURLConnection(String url)
			throws IOException {
		URL httpurl = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) httpurl.openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setUseCaches(false);
		conn.setRequestMethod("GET");

		conn.setRequestProperty("Accept",
				"image/gif, image/jpeg, image/pjpeg, image/pjpeg, "
						+ "application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
		conn.setRequestProperty("Accept-Language", "zh-CN");
		conn.setRequestProperty("Accept-Encoding", "identity");
		conn.setRequestProperty("Referer", url);
		conn.setRequestProperty("Charset", "UTF-8");

		if (NetworkManager.getInstance().isWapNetwork()) {
			Logger.logD(
					"ExecuterFileDownload",
					"initMessenger",
					"net work is wap,need use X-Online-Host");

			conn.setRequestProperty("X-Online-Host", RequestHelper.DIFI_RES_BASE);
		}

		conn.setRequestProperty(
				"User-Agent",
				"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; "
						+ "Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727;"
						+ " .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152;"
						+ " .NET CLR 3.5.30729)");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Range", "bytes=0-");
		// Above API 13 the Keep-Alive header set just above is replaced by close; on older
		// versions http.keepAlive is sent as a request header instead.
		if ((Build.VERSION.SDK != null) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)) {
			conn.setRequestProperty("Connection", "close");
		} else {
			conn.setRequestProperty("http.keepAlive", "false");
		}
		return conn;
	}

	/**
	 * Reads the flag setIgnore writes under ignore_ plus the version; a version never marked reads
	 * as false.
	 */
	public static boolean isIgnore(Context context, String version) {
		SharedPreferences spf = context.getSharedPreferences(VERSION_UPDATE_SPF,
				0);
		return spf.getBoolean("ignore_" + version, false);
	}

	/**
	 * A forced call skips the interval test and leaves check_ts unchanged; an unforced call that
	 * passes stores the current time before the thread starts.
	 */
	public void checkVersion(boolean isforce) {
		long ts = System.currentTimeMillis();
		SharedPreferences spf = mCtx.getSharedPreferences(VERSION_UPDATE_SPF, 0);
		long pts = spf.getLong("check_ts", 0);
		boolean isOK = isforce;
		if (!isOK) {
			if (ts - pts >= MAX_CHECK_INTERNAL) {
				isOK = true;

				spf.edit().putLong("check_ts", ts).commit();
			}
		}
		if (isOK) {
			new Thread() {
				@Override
				public void run() {
					Logger.logD(TAG, "checkVersion", "start check");
					doCheck();
				}
			}.start();
		} else {
			Logger.logD(TAG, "checkVersion", "no check time not out");
		}
	}

	/**
	 * Keeps the text from the first '{' on, dropping any prefix, and returns null when there is no
	 * '{' or no least_ver key. A missing apk_url, least_ver_des or force_update_ver throws, and
	 * every exception leaves as a RuntimeException that doCheck reports as networkErr.
	 */
	private UpdateVerInfo readVerInfo(InputStream reader) {
		UpdateVerInfo infor = new UpdateVerInfo();
		try {
			String rs = UtilHelper.inputstreamToString(reader);
			int headerIndex = rs.indexOf("{");
			if (headerIndex == -1) {
				infor = null;
				Logger.logD(TAG, "readVerInfo", "no version info " + " " + rs);
			} else {
				String json = rs.substring(headerIndex, rs.length());
				Logger.logD(TAG, "readVerInfo", rs);
				JSONObject obj = new JSONObject(json);
				if (obj.has("least_ver")) {
					infor.version = obj.getString("least_ver");
					infor.apkUrl = obj.getString("apk_url");
					infor.description = obj.getString("least_ver_des");
					infor.isForceUpdate = false;

					JSONArray forceVers = obj.getJSONArray("force_update_ver");
					PackageInfo paPi = mCtx
							.getPackageManager().getPackageInfo(
									mCtx.getPackageName(), 0);

					String locVer = paPi.versionName;
					if (forceVers != null && forceVers.length() > 0) {
						for (int i = 0; i < forceVers.length(); i++) {
							// The force flag is set only on an exact match, e.g. installed 1.2
							// with force_update_ver [1.0, 1.2].
							if (locVer.equals(forceVers.get(i))) {
								infor.isForceUpdate = true;
								break;
							}
						}
					}
				} else {
					infor = null;
				}

			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return infor;
	}

	public static void setIgnore(Context context, String version,
			boolean ignore) {
		SharedPreferences spf = context.getSharedPreferences(VERSION_UPDATE_SPF,
				0);
		spf.edit().putBoolean("ignore_" + version, ignore).commit();
	}

	/**
	 * The info extra is the key ClientUpdateService.onStartCommand reads back.
	 */
	public static void startUpdate(Context ctx, UpdateVerInfo info) {
		Intent clientUpdateIntent = new Intent(ctx, ClientUpdateService.class);
		clientUpdateIntent.putExtra("info", info);
		ctx.startService(clientUpdateIntent);
	}

	private void doCheck() {
		HttpURLConnection conn = null;
		try {
			conn = getHttpURLConnection(RequestHelper.DIFI_CLIENT_VERSION_CHECK);
			conn.connect();
			int code = conn.getResponseCode();
			// Integer division rejects any code outside 200-299, e.g. 304 / 100 is 3.
			if (code / 100 != 2) {
				if (mClientUpdateListener != null)
					mClientUpdateListener.checkListener(null,
							CheckState.networkErr);
				Logger.logD(TAG, "checkVer", "check fail code={}", code);
				return;
			}
			UpdateVerInfo infor = readVerInfo(conn.getInputStream());
			if (infor != null) {
				PackageInfo pi = mCtx.getPackageManager().getPackageInfo(
						mCtx.getPackageName(), 0);
				// A true result is treated as the server version being newer; an ignored newer
				// version still reaches the listener, with its info, as ignoreThisVersion.
				if (StringHelper.compareVersion(infor.version, pi.versionName)) {
					// new version
					if (ClientUpdate.isIgnore(mCtx, infor.version)) {
						if (mClientUpdateListener != null) {
							mClientUpdateListener.checkListener(infor,
									CheckState.ignoreThisVersion);
						}
						Logger.logD(TAG, "checkVer",
								"this version is ignored by user!!");
					} else {
						if (mClientUpdateListener != null) {
							mClientUpdateListener.checkListener(infor,
									CheckState.hasNewVersion);
						}
						Logger.logD(TAG, "checkVer", "has version! new ver="
								+ infor.version);
					}
				} else {
					// old version
					if (mClientUpdateListener != null) {
						mClientUpdateListener.checkListener(infor,
								CheckState.noNewVersion);
					}
					Logger.logD(TAG, "checkVer", "no version!");
				}
			} else {
				// no version
				if (mClientUpdateListener != null) {
					// A null info means the reply held no usable version block, reported as
					// noNewVersion rather than as an error.
					mClientUpdateListener.checkListener(null,
							CheckState.noNewVersion);
				}
				Logger.logD(TAG, "checkVer", "no version! info==null");
			}
		} catch (Exception e) {
			// Any exception, including a listener throwing inside the try, ends here and is
			// reported as networkErr.
			if (mClientUpdateListener != null)
				mClientUpdateListener
						.checkListener(null, CheckState.networkErr);
			Logger.logD(TAG, "checkVer", "check fail exception={}",
					e.toString());
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * uid stays null when no account is signed in. Exceptions are printed and dropped so logging
	 * never breaks the caller; the download service passes status 2 and the version when a
	 * download reaches 100%.
	 */
	public static void addUpdateLog(Context ctx, int status, String project) {
		try {
			String uid = null;
			if (AcountManager.getInstance().getAcountInfo() != null) {
				uid = AcountManager.getInstance().getAcountInfo().ss;
			}
			LogResource logRes = new LogResource(System.currentTimeMillis(),
					"Update", uid, "android", status, ctx.getPackageName(),
					project);
			ActionLog.getInstance().addLog(logRes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ClientUpdate(ClientUpdateListener mClientUpdateListener, Context ctx) {
		this.mClientUpdateListener = mClientUpdateListener;
		mCtx = ctx;
	}

	/**
	 * A check still running afterwards finds the listener null and only logs its result.
	 */
	public void clearListener() {
		mClientUpdateListener = null;
	}
}
