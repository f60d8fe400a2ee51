/*
 * Downloads a file to a local path with a conditional GET carrying If-Modified-Since, then reports
 * to a Handler under the caller's message code. onExecute hands the URL, path and header to
 * ExecuterFileDownload together with this task. onFinish forwards the Message it receives as the
 * result, and onFail sends a new one with arg1 set to 1.
 */
package com.pelneren.happybus.task;

import android.os.Handler;
import android.os.Message;

import com.pelneren.happybus.excuter.ExecuterFileDownload;
import com.pelneren.task.Task;
import com.pelneren.trace.Logger;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class DownloadFileTask extends Task{
	public static String MESSAGE_DATA_LAST_MODIFIED = "Last-Modified";
	
	public static int DOWNLOAD_FILE_SUCCESS = 301;
	public static int DOWNLOAD_FILE_FAIL = 302;

	@Override
	protected void onFail(int error) {
		Message msg = new Message();
		msg.what = iMessageWhat;
		// arg1 = 1 marks failure; the error code itself is not forwarded.
		msg.arg1 = 1;
		
		if(null != handler) {
			handler.sendMessage(msg);
		}
	}
	
	
	//失败重试次数
	int retryCount;
	//最大重试次数
	final int MAX_RETYR_NUM = 2;
	
	//文件下载地址
	String mStrFileUrl;
	//文件存储地址
	String mStrStoreUrl;
	//文件修改日期
	String mStrLastModifi;
	
	//消息标志
	int iMessageWhat;
	@Override
	protected void onProgress(int percent) {
		Logger.logI(tag, "", "progress :" + percent);
	}

	@Override
	protected Object onExecute() {
		// The stored Last-Modified value is sent so the server can answer that the file is
		// unchanged.
		BasicHeader header = new BasicHeader("If-Modified-Since", mStrLastModifi);
		new ExecuterFileDownload(mStrFileUrl, mStrStoreUrl, new Header[] { header }, this).start();
		return null;
	}
	
	@Override
	protected void onDestroy() {
		
	}
	
	@Override
	protected void onPause(boolean userCancel) {
	}

	@Override
	protected void onFinish(Object ret) {
		// The result must be a Message; its what is overwritten so the caller's handler sees
		// iMessageWhat.
		Message msg = (Message) ret;
		msg.what = iMessageWhat;
		
		if(null != handler) {
			handler.sendMessage(msg);
		}
	}

	/**
	 * handler may be null, in which case both results are dropped silently.
	 */
	public DownloadFileTask(Handler handler, String url, String fileName, String lastModify, int msgWhat) {
		this.handler = handler;	
		mStrFileUrl = url;
		mStrStoreUrl = fileName;
		mStrLastModifi = lastModify;		
		iMessageWhat = msgWhat;
	}
}
