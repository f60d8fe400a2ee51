/*
 * Static logging helper for Android: each level method substitutes SLF4J {} placeholders, prefixes
 * tag, action and thread name, and writes to logcat under CFG_TAG. When CFG_LOG_FILE is set, it
 * also appends a timestamped line with a level letter to that file. CFG_OUT turns all of it off.
 * The level methods lock on Logger.class so file lines from different threads don't interleave.
 * The M variants add a {m} marker to flag a line as important.
 */
package com.pelneren.trace;

import android.annotation.SuppressLint;
import android.util.Log;

import com.pelneren.io.FileHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.helpers.MessageFormatter;

public class Logger {
	

	/**
	 * Every logcat line uses this one tag; the caller's TAG goes into the message text instead.
	 */
	public static String CFG_TAG = "su2Base";
	public static boolean CFG_OUT = true;
	/**
	 * A null value means logcat only.
	 */
	public static String CFG_LOG_FILE = null;

	private static String formatMsg(boolean isImportant, String TAG,
			String action, String msg, Object... vals) {
		String msgStr;
		try {
			// For example, msg "got {} of {}" with 3 and 5 gives "got 3 of 5"; any failure yields
			// an empty message instead of throwing to the caller.
			msgStr = MessageFormatter.arrayFormat(msg, vals).getMessage();
			msgStr = formatMsg(isImportant, TAG, action, msgStr);
		} catch (Throwable t) {
			t.printStackTrace();
			msgStr = "";
		}
		return msgStr;
		
	}

	private static String getCurrentThreadName() {
		String thread_id = Thread.currentThread().getName();
		// Falls back to the numeric thread id when the name is null or empty.
		if(thread_id == null || thread_id.length() == 0)
		{
			thread_id = String.valueOf(Thread.currentThread().getId());
			
		}
		return thread_id;

	}
	
	public static void logIM(String TAG,String action,String msg,Object... vals){
		synchronized (Logger.class) {
			if(CFG_OUT){
				String msgStr = formatMsg(true,TAG, action, msg, vals);
				Log.i(CFG_TAG, msgStr);
				if(CFG_LOG_FILE != null)
				{
					FileHelper.appendText(CFG_LOG_FILE, addLogFileHead(msgStr, "I"));
				}
			}
			
		}
		
	}
	
	public static void logI(String TAG,String action,String msg,Object... vals){
		synchronized (Logger.class) {
			if(CFG_OUT){
				String msgStr = formatMsg(false,TAG, action, msg, vals);
				Log.i(CFG_TAG, msgStr);
				if(CFG_LOG_FILE != null)
				{
					
					FileHelper.appendText(CFG_LOG_FILE, addLogFileHead(msgStr, "I"));
				}
			}
			
		}
		
	}
	
	
	public static void logD(String TAG,String action,String msg,Object... vals){
		synchronized (Logger.class) {
			if(CFG_OUT){
				String msgStr = formatMsg(false,TAG, action, msg, vals);
				Log.d(CFG_TAG, msgStr);
				if(CFG_LOG_FILE != null)
				{
					FileHelper.appendText(CFG_LOG_FILE, addLogFileHead(msgStr, "D"));
				}
			}
			
		}
		
	}
	public static void logE(String TAG,String action,String msg,Object... vals){
		synchronized (Logger.class) {
			if(CFG_OUT){
				String msgStr = formatMsg(false,TAG, action, msg, vals);
				Log.e(CFG_TAG, msgStr);
				if(CFG_LOG_FILE != null)
				{
					FileHelper.appendText(CFG_LOG_FILE, addLogFileHead(msgStr, "E"));
				}
			}
			
		}
		
	}
	
	public static void  logEM(String TAG,String action,String msg,Object... vals){
		synchronized (Logger.class) {
			if(CFG_OUT){
				String msgStr = formatMsg(true,TAG, action, msg, vals);
				Log.e(CFG_TAG, msgStr);
				if(CFG_LOG_FILE != null)
				{
					FileHelper.appendText(CFG_LOG_FILE, addLogFileHead(msgStr, "E"));
				}
			}
			
		}
		
	}
	/**
	 * With a Throwable as the fourth argument, this overload wins over the varargs logE. Its
	 * placeholders are not substituted. Logcat gets the trace through Log.e, and the file gets the
	 * line plus the full stack text.
	 */
	public static void logE(String TAG,String action,String msg,Throwable throwable){
		synchronized (Logger.class) {
			if(CFG_OUT){
				String msgStr = formatMsg(false,TAG, action, msg);
				Log.e(CFG_TAG, msgStr, throwable);
				if(CFG_LOG_FILE != null)
				{
					
					FileHelper.appendText(CFG_LOG_FILE, addLogFileHead(msgStr, "E"));
					String stackString = String.format("stack : %s \n", getStackTrace(throwable));
					FileHelper.appendText(CFG_LOG_FILE, stackString);
				}
			}
			
		}
		
	}

	public static void logVM(String TAG,String action,String msg,Object... vals){
		synchronized (Logger.class) {
			if(CFG_OUT){
				String msgStr = formatMsg(true,TAG, action, msg, vals);
				Log.v(CFG_TAG, msgStr);
				if(CFG_LOG_FILE != null)
				{
					// Verbose lines go to the file marked I, so the file only holds the letters I,
					// D and E.
					FileHelper.appendText(CFG_LOG_FILE, addLogFileHead(msgStr, "I"));
				}
			}
			
		}
		
	}
	
	public static void logV(String TAG,String action,String msg,Object... vals){
		synchronized (Logger.class) {
			if(CFG_OUT){
				String msgStr = formatMsg(false,TAG, action, msg, vals);
				Log.v(CFG_TAG, msgStr);
				if(CFG_LOG_FILE != null)
				{
					
					FileHelper.appendText(CFG_LOG_FILE, addLogFileHead(msgStr, "I"));
				}
			}
			
		}
		
	}
	/**
	 * Takes no lock and prints to standard error, not to logcat or the file.
	 */
	public static void printStackTrace(Throwable e){
		if(CFG_OUT)
			e.printStackTrace();
	}
	
	private static String addLogFileHead(String msg, String type)
	{
		String now = getCurrentTime();
		// Time, level letter and message separated by spaces, ending in a newline.
		String addHeadStr = String.format("%s %s %s\n", now, type, msg);
		return addHeadStr;
	}
	private static String formatMsg(boolean isImportant, String TAG,String action,String msg){
		
		String msgStr = null;
		if(isImportant){
			// For example, TAG Net, action connect and thread main give "[Net](connect)<main>
			// msg".
			msgStr = String.format("{m}[%s](%s)<%s> %s", TAG, action,getCurrentThreadName(),msg);
		}else{
			msgStr = String.format("[%s](%s)<%s> %s", TAG, action,getCurrentThreadName(),msg);
		}
	
		return msgStr;
	}
	
	@SuppressLint("SimpleDateFormat")
	private static String getCurrentTime(){
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String   date=sdf.format(new Date(System.currentTimeMillis()));
        return date;
	}
	
	/**
	 * Captures printStackTrace output in a StringWriter, flushing before toString so nothing is
	 * left in the PrintWriter.
	 */
	private static String getStackTrace(Throwable aThrowable) {  
	    final Writer result = new StringWriter();  
	    final PrintWriter printWriter = new PrintWriter(result);  
	    aThrowable.printStackTrace(printWriter);  
	    printWriter.flush();  
	    final String stacktraceAsString = result.toString();  
	    printWriter.close();  
	    return stacktraceAsString;  
	}  
}
