/*
 * Runs one HTTP request and turns its response into a parsed bean for an ExecuterListener.
 * initMessenger builds and configures an HttpURLConnection from the URL, method flag, body and
 * headers, and stores the connection and verb in fields. run then sends the request: POST writes
 * mBody through startConnect, while GET only reads the response code. It maps the status to a
 * listener failure code, or parses the stream through analyseData and ParserActor and passes the
 * result to onExecuterFinish. initMessenger must run before run, and close disconnects and clears
 * the shared connection.
 */
package com.pelneren.happybus.excuter;

import android.os.Build;
import android.os.Message;

import com.pelneren.happybus.Parser.ParserActor;
import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;
import com.pelneren.happybus.system.NetworkManager;
import com.pelneren.happybus.util.DataZipAndEncode;
import com.pelneren.happybus.util.RequestHelper;
import com.pelneren.task.executer.ExecuterListener;
import com.pelneren.task.executer.NetExecuter;
import com.pelneren.trace.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;

public class ExecuterGenerator extends NetExecuter {

	/**
	 * Set only at the end of a successful initMessenger. It stays null for a rejected URL, which
	 * run reports as failure 3, and close sets it back to null.
	 */
	HttpURLConnection messenger;
	/**
	 * Holds "POST" or "GET" and is set only after the URL check passes. run compares it to choose
	 * how the request is sent.
	 */
	String mAction;
	String mBody;
	String mUrl;

	@Override
	public Object analyseData(InputStream inputStream) {
		Logger.logI("ExecuterGenerator", "analyseData",
				"enter analyseData");
		// A null stream gives a null result, and run still passes that result to onExecuterFinish.
		if (null == inputStream) {
			Logger.logI("ExecuterGenerator" + mUrl, "analyseData",
					"inputStream is null");
			return null;
		} else {
			Logger.logI("ExecuterGenerator" + mUrl, "analyseData",
					"inputStream is returned");
			ResponseBaseBean base = (new ParserActor(inputStream)).paser();
			return base;
		}
	}

	@Override
	protected void initMessenger(String url, int method, String body,
			Header[] headers) {
		mBody = body;
		mUrl = url;
		try {
			if (url == null || !url.startsWith("http://")) {
				messenger = null;
				Logger.logD("ExecuterGenerator" + mUrl, "initMessenger",
						"initMessenger url is invalid");
				return;
			}
			URL realUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) realUrl
					.openConnection();
			// Waits 20000 ms, that is 20 s, for the connection and again for each read.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setUseCaches(false);
			// method 1 means POST, anything else is sent as GET
			if (method == 1) {
				// Output must be enabled before startConnect can call getOutputStream to write the
				// body.
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				mAction = "POST";
				Logger.logI("ExecuterGenerator", "", "request action is post");
			} else {
				mAction = "GET";
				Logger.logI("ExecuterGenerator", "", "request action is get");
			}
			conn.setRequestProperty("Accept-Language", "zh-CN");
			conn.setRequestProperty("Accept-Encoding", "identity");
			conn.setRequestProperty("Referer", url);
			conn.setRequestProperty("Charset", "UTF-8");
			// On a WAP network, X-Online-Host names the real target: DIFI_BUS_HOST when the URL
			// contains it, otherwise DIFI_HOST.
			if (NetworkManager.getInstance().isWapNetwork()) {
				Logger.logD("ExecuterGenerator" + mUrl, "initMessenger",
						"net work is wap,need use X-Online-Host");
				String host = RequestHelper.DIFI_HOST;
				if (url.contains(RequestHelper.DIFI_BUS_HOST)) {
					host = RequestHelper.DIFI_BUS_HOST;
				}
				conn.setRequestProperty("X-Online-Host", host);
			}
			conn.setRequestProperty(
					"User-Agent",
					"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
			if (Build.VERSION.SDK != null
					&& Build.VERSION.SDK_INT > 13) {
				conn.setRequestProperty("Connection", "close");
			} else {
				conn.setRequestProperty("http.keepAlive", "false");
			}
			// Caller headers are set last, and setRequestProperty replaces an earlier value, so a
			// header here overrides a default of the same name set above.
			for (int i = 0; i < headers.length; i++) {
				Header h = headers[i];
				conn.setRequestProperty(h.getName(), h.getValue());
			}
			// If any step above throws, the catch runs before this assignment, so the new
			// connection is not stored.
			messenger = conn;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		Logger.logD("ExecuterGenerator" + mUrl, "run", "enter run");
		try {
			// isStopped is checked between the blocking steps, so a stop ends the run quietly
			// without calling the listener.
			if (isStopped) {
				return;
			}
			if (!prepare()) {
				return;
			}
			if (isStopped) {
				return;
			}
			if (messenger == null) {
				if (null != executerListener) {
					executerListener.onExecuterFail(3);
				}
				return;
			}
			// For POST the body must be written before the response code is read. For GET,
			// getResponseCode alone sends the request.
			if (mAction.equals("POST")) {
				statusCode = startConnect();
			} else {
				statusCode = messenger.getResponseCode();
			}
			Logger.logI("ExecuterGenerator", "",
					"ExecuterGenerator statusCode is :" + statusCode);
			// 304 is reported as a finish, not a failure: a Message with arg1 0 carries the
			// last-modified header in obj.
			if (statusCode == 304) {
				Message msg = new Message();
				msg.arg1 = 0;
				msg.obj = messenger.getHeaderField("last-modified");
				if (null != executerListener) {
					executerListener.onExecuterFinish(msg);
				}
				close();
				return;
			}
			if (isStopped) {
				close();
				return;
			}
			// Failure codes by status: 401 gives 9 and 404 gives 2, and any other status outside
			// 2xx gives 3. For example, 500 / 100 = 5, so it gives 3, while 204 / 100 = 2 and goes
			// on to parsing.
			if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				if (null != executerListener) {
					executerListener.onExecuterFail(9);
				}
				close();
				return;
			}
			if (statusCode == 3) {
				if (null != executerListener) {
					executerListener.onExecuterFail(3);
				}
				close();
				return;
			}
			if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
				if (null != executerListener) {
					executerListener.onExecuterFail(2);
				}
				close();
				return;
			}
			if (statusCode / 100 != 2) {
				if (null != executerListener) {
					executerListener.onExecuterFail(3);
				}
				close();
				return;
			}
			InputStream inStream = messenger.getInputStream();
			result = analyseData(inStream);
			if (isStopped) {
				close();
				return;
			}
			if (null != executerListener) {
				executerListener.onExecuterFinish(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (null != executerListener) {
				executerListener.onExecuterFail(5);
			}
		} catch (OutOfMemoryError err) {
			if (null != executerListener) {
				executerListener.onExecuterFail(5);
			}
		} finally {
			// Runs after every early return as well. The repeated close is harmless because close
			// sets messenger to null.
			close();
		}
	}

	/**
	 * Connects, writes mBody as getBytes() output in the platform default charset, then reads the
	 * status. Any exception goes up to run, which reports code 5.
	 */
	int startConnect() throws Exception {
		messenger.connect();

		OutputStream os = messenger.getOutputStream();
		if (os != null) {
			os.write(mBody.getBytes());
			os.flush();
			os.close();
		}
		int ret = messenger.getResponseCode();
		Logger.logD("ExecuterGenerator" + mUrl, "startConnect",
				"==========end ,code=" + ret);
		return ret;
	}

	/**
	 * Disconnect errors are ignored and messenger is set to null, so a later call does nothing.
	 */
	protected void close() {
		try {
			if (messenger != null) {
				messenger.disconnect();
			}
			messenger = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Both constructors pass the zip-encoding header set from DataZipAndEncode to NetExecuter
	 * along with the URL, method, body and listener.
	 */
	public ExecuterGenerator(String url, int method, String body, ExecuterListener listener) {
		super(url, method, body, DataZipAndEncode.getZipEncodeHeader(), listener);
		Logger.logI("ExecuterGenerator" + url, "", "url:" + url + "    body length:"
				+ (body == null ? 0 : body.length()));
	}
	
	public ExecuterGenerator(String url, int method, byte[] body, ExecuterListener listener) {
		super(url, method, body, DataZipAndEncode.getZipEncodeHeader(), listener);
		Logger.logI("ExecuterGenerator" + url, "", "url:" + url + "    body:"
				+ body);
	}
	

}
