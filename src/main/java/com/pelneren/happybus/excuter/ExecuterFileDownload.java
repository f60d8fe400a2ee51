/*
 * Downloads one file by HTTP GET to a local path and reports to an ExecuterListener. initMessenger
 * builds the connection into messenger, and run connects, checks the status and passes the body
 * through analyseData to startDownloadFile. startDownloadFile writes path + ".tmp", compares the
 * byte count with Content-Length and renames the file into place. A 304 or a completed download
 * finishes with a Message whose arg1 is 0 and whose obj is Last-Modified. Failures call
 * onExecuterFail with a code, and close drops the connection.
 */
package com.pelneren.happybus.excuter;

import android.os.Build;
import android.os.Environment;
import android.os.Message;

import com.pelneren.happybus.system.NetworkManager;
import com.pelneren.happybus.util.RequestHelper;
import com.pelneren.io.FileHelper;
import com.pelneren.task.executer.ExecuterListener;
import com.pelneren.task.executer.NetExecuter;
import com.pelneren.trace.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;

public class ExecuterFileDownload extends NetExecuter {
	static String TAG = "ExecuterFileDownload";

	HttpURLConnection messenger;
	String mStrUrl;
	String mStrStoreUrl;
	
	
	public ExecuterFileDownload(String url,String mStrStoreUrl,Header[] headers,ExecuterListener listener) {
		super(url, 0, "", headers, listener);
		this.mStrStoreUrl = mStrStoreUrl;
		mStrUrl = url;
	}
	

	@Override
	protected void initMessenger(String rurl, int method, String data,
			Header[] headers) {
		try {
			if (rurl != null && rurl.startsWith("http://")) {
				HttpURLConnection httpConnection = (HttpURLConnection) new URL(
						rurl).openConnection();
				httpConnection.setConnectTimeout(10000);
				httpConnection.setReadTimeout(10000);
				httpConnection.setUseCaches(false);
				httpConnection.setRequestMethod("GET");

				httpConnection
						.setRequestProperty(
								"Accept",
								"image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
				httpConnection.setRequestProperty("Accept-Language", "zh-CN");
				httpConnection.setRequestProperty("Accept-Encoding","identity");
				httpConnection.setRequestProperty("Referer", rurl);
				httpConnection.setRequestProperty("Charset","UTF-8");

				if (NetworkManager.getInstance().isWapNetwork()) {
					Logger.logD(TAG,"initMessenger","net work is wap,need use X-Online-Host");
					httpConnection.setRequestProperty("X-Online-Host",RequestHelper.DIFI_RES_HOST);
				}

				httpConnection
						.setRequestProperty("User-Agent",
								"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
				httpConnection.setRequestProperty("Connection", "Keep-Alive");
				// Asks for the whole file from byte 0, so a server may answer 206 rather than 200;
				// both pass run's 2xx check.
				httpConnection.setRequestProperty("Range", "bytes=0-");
				
				// Replaces the Keep-Alive set above with close on API levels above HONEYCOMB_MR2.
				// Older levels instead get an http.keepAlive request header.
				if (Build.VERSION.SDK != null&& Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
					httpConnection.setRequestProperty("Connection","close");
				} else {
					httpConnection.setRequestProperty("http.keepAlive", "false");
				}
				
				// Caller headers are applied last, so they replace any same-named header set
				// above. A null array throws here and messenger is not assigned.
				for (int i=0;i<headers.length;i++) {
					Header header=headers[i];
					String key = header.getName();
					String value = header.getValue();
					httpConnection.setRequestProperty(key, value);
				}
				
				
				messenger = httpConnection;
			} else {
				messenger = null;
				Logger.logD(TAG,"initMessenger","initMessenger url is invalid");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		Logger.logD(TAG,"run","enter run");
		try {
			// isStopped is checked between stages; a stop ends the run with no listener callback.
			if (isStopped)
				return;

			if (!prepare())
				return;
			if (isStopped)
				return;

			if (messenger == null) {
				if (executerListener != null)
					executerListener
							.onExecuterFail(3);
				return;
			}

			statusCode = startConnect();
			// This is -1 when the header is missing, which later fails the size check in
			// startDownloadFile.
			length = getContentLength();

			int code = messenger.getResponseCode();

			Logger.logD(TAG,
					"run",
					"服务器返回的 response code:" + code + "  lastModified:"
							+ messenger.getHeaderField("last-modified")
							+ mStrStoreUrl);
			if (code == 304) {//表示文件在请求时间后没有改变  304 Not Modified
				// 查看当前的Last-Modified时间和传进来的LastModified时间一致，即文件没有改变

				Message msg = new Message();
				msg.arg1 = 0;
				msg.obj = messenger.getHeaderField("last-modified");

				if (executerListener != null)
					executerListener.onExecuterFinish(msg);
				
				close();
				Logger.logD(TAG,
						"run",
						"文件和服务器上的版本一致，是最新的"
								+ mStrStoreUrl);
				return;
			}
			if (isStopped) {
				close();
				return;
			}

			// Codes sent to the listener are 9 for 401, 3 for status 3 or any non-2xx, and 5 for
			// an exception or OutOfMemoryError.
			if (statusCode == 401) {// 401 Unauthorized
				if (executerListener != null)
					executerListener
							.onExecuterFail(9);
				close();

				return;
			} else if (statusCode == 3) {
				if (executerListener != null)
					executerListener
							.onExecuterFail(3);
				close();

				return;
			} else if (statusCode/100 != 2) {
				if (executerListener != null)
					executerListener
							.onExecuterFail(3);
				close();

				return;
			}

			InputStream in = messenger.getInputStream();
			// A failed write still returns a Message, with arg1 1, so the listener gets
			// onExecuterFinish and must check arg1.
			result = analyseData(in);
			if (isStopped) {
				close();

				return;
			}

			if (executerListener != null)
				executerListener.onExecuterFinish(result);
		} catch (Exception e) {
			e.printStackTrace();
			
			if (executerListener != null)
				executerListener.onExecuterFail(5);
		} catch (OutOfMemoryError e) {
			
			if (executerListener != null)
				executerListener.onExecuterFail(5);
		} finally {
			// Repeats close after the early returns. It does nothing more, since messenger is
			// already null.
			close();

		}
	}

	@Override
	public Object analyseData(InputStream inputStream) {
		if (inputStream == null) {
			Logger.logD(TAG,"analyseData","inputStream is null");
			return null;
		}
		Message msg;
		boolean isDownload = startDownloadFile(inputStream);

		msg = new Message();
		if (isDownload) {
			msg.arg1 = 0;
			msg.obj = messenger.getHeaderField("last-modified");
		} else {
			msg.arg1 = 1;
		}
		return msg;
	}

	// Downloads into a ".tmp" file first and renames it only when the full length arrived
	private boolean startDownloadFile(InputStream inputStream) {
		boolean result = false;
		OutputStream outputStream = null;

		String downloadFile = mStrStoreUrl;
		Logger.logD(TAG,"startDownloadFile","DownloadFileTask file:" + downloadFile + ".tmp");

		try {
			byte[] buffer = new byte[2048];

			FileHelper.deleteFile(downloadFile + ".tmp");

			outputStream = new FileOutputStream(new File(downloadFile
					+ ".tmp"));

			long sizeDownloaded = 0;

			while (true) {
				int numRead = inputStream.read(buffer, 0, buffer.length);
				if (numRead == -1) {
					break;
				}

				outputStream.write(buffer, 0, numRead);
				sizeDownloaded += numRead;
			}

			outputStream.flush();
			// Bytes read must equal Content-Length. For example, 5000 read against 5000 passes,
			// but 4096 against 5000, or any count against -1, deletes the .tmp file and returns
			// false.
			if (sizeDownloaded == 0 || sizeDownloaded != length) {
				FileHelper.deleteFile(mStrStoreUrl + ".tmp");

				return false;
			}

			if (FileHelper.isExists(downloadFile))
				FileHelper.deleteFile(downloadFile);

			outputStream.close();

			FileHelper.renameFile(mStrStoreUrl + ".tmp", downloadFile);

			Logger.logD(TAG,"startDownloadFile", "sizeDownloaded:{} length:{}",
					sizeDownloaded, length);
			result = true;
		} catch (MalformedURLException e) {
			e.printStackTrace();

			FileHelper.deleteFile(mStrStoreUrl + ".tmp");
		} catch (IOException e) {
			e.printStackTrace();

			FileHelper.deleteFile(mStrStoreUrl + ".tmp");
		} finally {
			try {
				if (outputStream != null)
					outputStream.close();

				Logger.logD(TAG,"startDownloadFile", "success");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	protected void close() {
		try {
			if (messenger != null)
				messenger.disconnect();

			messenger = null;
		} catch (Exception e) {
		}
	}

	public boolean avaiableMedia() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	long getContentLength() {
		return messenger.getContentLength();
	}

	@Override
	protected boolean prepare() {
		Logger.logD(TAG,"prepare","enter prepare");
		if (!super.prepare())
			return false;

		return true;
	}

	/**
	 * getResponseCode blocks until the headers arrive or the 10-second read timeout set in
	 * initMessenger passes.
	 */
	int startConnect() throws Exception {
		messenger.connect();
		return messenger.getResponseCode();
	}
}
