/*
 * Runs one HTTP request on the executer's thread: a constructor builds the HttpBox, and run()
 * connects, records status and content length, passes a 2xx body to the subclass's analyseData and
 * tells the listener. Failures send code 9 for a 401, 3 for other statuses or a missing messenger,
 * and 5 for exceptions or OutOfMemoryError. isStopped is checked between steps, and the connection
 * is closed on every exit.
 */
package com.pelneren.task.executer;

import com.pelneren.io.HttpBox;
import com.pelneren.util.MyLogger;

import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

public abstract class NetExecuter extends Executer {
	public static final int ACTION_GET=0;
	public static final int ACTION_POST=1;
	
	protected long length;
	protected int statusCode;
	
	HttpBox messenger;
	
	static String TAG = "NetExecuter";
	
	protected void initMessenger(String url, int action, String body, Header[] headers){
		try {
			if(url!=null && url.startsWith("http://")){
				messenger= new HttpBox(url, action, body, headers);
			}else{
				messenger=null;
				MyLogger.logV("initMessenger", "url is invalid");
			}
			MyLogger.logV("initMessenger", url + " XML = " + body);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Hook called before connecting; returning false ends run() with no listener callback.
	 */
	protected boolean prepare(){
		return true;
	}
	
	
	@Override
	public void run() {
		
		try {
			if (isStopped) {
				return;
			}
			if(!prepare() || isStopped){
				return;
			}
			if (messenger != null) {
						
				statusCode = connect();
				MyLogger.logD(TAG,"statusCode = " + statusCode);
				length = getContentLength();
				if(isStopped){
					close();
					return;
				}
				if(statusCode == HttpStatus.SC_UNAUTHORIZED ){
					if(executerListener!=null){
						executerListener.onExecuterFail(9);
					}
					close();
					return;
				}
				// Integer division groups statuses: 204 / 100 = 2, so any status from 200 to 299
				// counts as success.
				if (statusCode / 100 == 2) {

					result = analyseData(messenger.getInputstream());	
				
					// If stopped during parsing, the result stays in the field but the listener
					// isn't told.
					if(isStopped){
						close();
						return;
					}
					if(executerListener!=null){
						executerListener.onExecuterFinish(result);
					}
				} else {
					if (executerListener != null) {
						executerListener.onExecuterFail(3);
					}
					close();
					return;
				}
			} else {
				if(executerListener!=null){
					executerListener.onExecuterFail(3);
				}
			
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (executerListener != null) {
				executerListener.onExecuterFail(5);
			}
			close();
			return;
		}catch (OutOfMemoryError e) {
			if (executerListener != null) {
				executerListener.onExecuterFail(5);
			}
			close();
			return;
		}finally{
			// This runs on success too, so analyseData must finish with the stream before
			// returning.
			close();
		}
		
		
	}
	private void close(){
		try{
			if(messenger!=null){
				messenger.close();
			}
		}catch(Exception e){}
	}
	
	int connect() {
			return messenger.connect();
	}
	long getContentLength(){
		return messenger.getContentLength();
	}

	public abstract Object analyseData(InputStream in);
	
	public NetExecuter(String url, int action, String body,Header[] headers,ExecuterListener executerListener) {
		initMessenger(url, action, body, headers);
		setExecuterListener(executerListener);
	}
	
	/**
	 * Leaves messenger null unless a subclass calls initMessenger; otherwise run() reports code 3.
	 */
	public NetExecuter(ExecuterListener executerListener) {
		setExecuterListener(executerListener);
	}

	public NetExecuter(String url, int action, String body,ExecuterListener executerListener) {
		this(url, action, body, null, executerListener);
	}
	
	
	public NetExecuter(String url, int action,byte[] datas, Header[] headers, ExecuterListener executerListener) {
		try {
			if(url!=null && url.startsWith("http://")){
				messenger= new HttpBox(url, action, datas, headers);
			}else{
				messenger=null;
				MyLogger.logV("initMessenger", "url is invalid");
			}
			MyLogger.logV("initMessenger", url + " XML = " + datas);

		} catch (Exception e) {
			e.printStackTrace();
		}
		setExecuterListener(executerListener);
	}

	

}
