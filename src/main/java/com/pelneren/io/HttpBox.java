package com.pelneren.io;

import com.pelneren.task.executer.NetExecuter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;

/**
 * One HTTP exchange for NetExecuter: action NetExecuter.ACTION_POST sends the body as a POST, any
 * other action is a GET; the given headers are set as request properties.
 */
public class HttpBox {
	static final int TIMEOUT = 20000;

	private HttpURLConnection conn;
	private byte[] body;

	public HttpBox(String url, int action, String body, Header[] headers) throws IOException {
		this(url, action, body == null ? null : body.getBytes("UTF-8"), headers);
	}

	public HttpBox(String url, int action, byte[] body, Header[] headers) throws IOException {
		conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setUseCaches(false);
		if (action == NetExecuter.ACTION_POST) {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			this.body = body;
		} else {
			conn.setRequestMethod("GET");
		}
		if (headers != null) {
			for (Header h : headers) {
				conn.setRequestProperty(h.getName(), h.getValue());
			}
		}
	}

	/**
	 * Sends the request (with its body, for a POST) and returns the HTTP status, or -1 when the
	 * server cannot be reached.
	 */
	public int connect() {
		try {
			if (body != null) {
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			return conn.getResponseCode();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/** The response's Content-Length, -1 when unknown. */
	public long getContentLength() {
		return conn.getContentLength();
	}

	public InputStream getInputstream() throws IOException {
		return conn.getInputStream();
	}

	public void close() {
		conn.disconnect();
	}
}
