/*
 * A notice banner that downloads notice.db, reads the first Notice row and shows its text with an
 * animated icon; a tap routes to a page, an activity or a web address, depending on the notice's
 * action. The constructor registers a PhoneDataReceiver, so a network reconnect calls getNotice,
 * which queues a DownloadFileTask. The task's result arrives in handleMessage, which reads the
 * database and posts showNotice to the view's handler. gettingNoticeEnable blocks new downloads
 * until handleMessage runs, and the stored last-modify value is updated only once the notice is
 * marked shown for a logged-in user. closeRegister releases the receiver and any pending login
 * observer.
 */
package com.pelneren.happybus.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelneren.base.BaseView;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.activity.MainActivity;
import com.pelneren.happybus.activity.TaskActivity;
import com.pelneren.happybus.data.Notice;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.happybus.system.AcountManager;
import com.pelneren.happybus.system.ClientManager;
import com.pelneren.happybus.system.DataManager;
import com.pelneren.happybus.task.DownloadFileTask;
import com.pelneren.happybus.umeng.UmengLog;
import com.pelneren.happybus.util.MyPreference;
import com.pelneren.happybus.util.RequestHelper;
import com.pelneren.happybus.util.ThreadHandler;
import com.pelneren.message.PhoneDataFilter;
import com.pelneren.message.PhoneDataProcessor;
import com.pelneren.message.PhoneDataReceiver;
import com.pelneren.ormdb.DBManager;
import com.pelneren.ormdb.Dao;
import com.pelneren.task.TaskManager;
import com.pelneren.trace.Logger;
import com.pelneren.util.PhoneHelper;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class NoticeView extends BaseView implements Handler.Callback, View.OnClickListener, PhoneDataProcessor{
	
	@ViewInject(id=R.id.notic_text)
	TextView mNoticeContent;
	@ViewInject(id=R.id.notice_icon)
	ImageView mNoticeIcon;
	Handler mHandler = new Handler();
	Notice mNotice = null;
	/**
	 * Cleared when a download is queued and set again in handleMessage whatever the result.
	 */
	boolean gettingNoticeEnable = true;
	MainActivity mMainActivity;
	PhoneDataReceiver phoneDataReceiver;
	/**
	 * Last-modify value reported by the latest download; saved to preferences only once the notice
	 * has been marked shown.
	 */
	String mLastModify = null;
	TaskBubbleView mParent;
	Observer mLoginObserver = null;
	
	
	public NoticeView( Context context,AttributeSet attrs) {
		super(context, attrs,R.layout.notice_layout);
		// Stays hidden until showNotice has a notice to display.
		setVisibility(GONE);
		mNoticeContent.setClickable(false);
		mNoticeContent.setOnClickListener(this);
		mNoticeContent.setSelected(false);
		phoneDataReceiver = new PhoneDataReceiver(this);
		// Unregistered either by closeRegister or after the first successful download; the null
		// checks in both places keep it from being unregistered twice.
		context.registerReceiver(phoneDataReceiver, new PhoneDataFilter());
	}
	
	public void getNotice(){
		if(PhoneHelper.networkIsAvailable(getContext())){
			if(gettingNoticeEnable){
				gettingNoticeEnable = false;	
				String filePath = ClientManager.getInstance().getDataBasePath("notice.db");
				// The stored last-modify value is passed to the task together with the target
				// database path.
				String lastModify = MyPreference.getNoticeSqlLastModify(getContext()); 
				Logger.logD("NoticeView", "getNotice", "stask sql update  last modify: " + lastModify);
				DownloadFileTask task = new DownloadFileTask(
						ThreadHandler.getInstans().getThreadHandler(this),
						RequestHelper.DIFI_RES_NOTICE, 
						filePath, lastModify,
						323);
				TaskManager.getInstance().addTask(task);
			}
		}
	}
	
	public void setFocus(){
		if(mNoticeContent != null){
			mNoticeContent.setSelected(true);        //设置选中状态
			mNoticeContent.setFocusable(true);       //可以获取到焦点
			mNoticeContent.setFocusableInTouchMode(true);
			mNoticeContent.requestFocus();          //请求焦点
			mNoticeContent.requestFocusFromTouch();
			mNoticeContent.onWindowFocusChanged(true);//屏幕的焦点有变化处理装饰框操作 
		}
	}
	@Override
	public boolean handleMessage(Message msg) {
		// The task reports its error code in arg1, where 0 means success here, and the server's
		// last-modify string in obj.
		int error = msg.arg1;
		mLastModify = (String) msg.obj;
		String local = MyPreference.getNoticeSqlLastModify(getContext());
		gettingNoticeEnable = true;
		if(error == 0){
			// After one successful download the receiver is dropped, so later network changes no
			// longer trigger downloads.
			if(phoneDataReceiver != null){
				getContext().unregisterReceiver(phoneDataReceiver);
				phoneDataReceiver = null;
			}
			Logger.logD("NoticeView", "", "notice sql update success! last modify: "+mLastModify);
			// The notice is reread and shown only when the server value differs from the stored
			// one; when they are equal, nothing changes on screen.
			if(mLastModify!=null && !local.equals(mLastModify)){
				
				readNoticeData();
				
				// readNoticeData runs on whichever thread delivers this message, while showNotice
				// is posted to mHandler, which is bound to the thread that built the view.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showNotice();
					}
				});
			}
		}else{
			Logger.logD("NoticeView", "", "notice sql update fail! error= "+error);
		}
		
		return true;
	}
	
	public void setHide(){
		AnimationDrawable animationDrawable = (AnimationDrawable)mNoticeIcon.getDrawable();
		if(animationDrawable!=null){
			animationDrawable.stop();
		}
		
		setVisibility(GONE);
	}
	
	void showNotice(){
		if(mNotice != null){
			setVisibility(VISIBLE);
			mNoticeContent.setText(mNotice.text);
			mNoticeContent.setTextColor(0xFF009DEF);
			AnimationDrawable animationDrawable = (AnimationDrawable)mNoticeIcon.getDrawable();
			if(animationDrawable!=null){
				animationDrawable.start();
			}
			Logger.logD("NoticeView","showNotice","=======");
			if(mParent != null){
				// When logged in, the notice is recorded at once; otherwise an observer waits for
				// a notification whose what is 2. Until then the stored value is not updated, so a
				// later download returning the same value shows the notice again.
				if(AcountManager.getInstance().getLoginState() != AcountManager.Login_State.LOGIN_NONE){
					mParent.setShwoNotice(true);
					MyPreference.setNoticeSqlLastModify(getContext(), mLastModify);
				}else{
					// wait for login before marking the notice as shown
					mLoginObserver = new Observer() {
						
						@Override
						public void update(Observable observable, Object data) {
							if(((ObserverData)data).what == 2){
								// The observer removes itself, so it acts on only one matching
								// notification.
								AcountManager.getInstance().deleteObserver(this);
								mLoginObserver = null;
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										mParent.setShwoNotice(true);
										MyPreference.setNoticeSqlLastModify(getContext(), mLastModify);
									}
								});
							}
						}
					};
					AcountManager.getInstance().addObserver(mLoginObserver);
				}
			}
			
			// Focus is requested 500 ms later on the view's handler.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setFocus();
				}
			}, 500l);
		}
	}
	
	void readNoticeData(){
		// The database is closed in finally on every path; exceptions are swallowed, and when no
		// rows are found mNotice keeps its previous value.
		DBManager db = DataManager.getInstance().openDB("notice.db",1);
		try{
			if(db!=null){
				Dao dao = db.createDao(Notice.class);
				if(dao != null){
					db.open();
					List list = dao.queryAll();
					if(list != null && list.size() > 0){
						// Only the first row is used.
						mNotice = (Notice) list.get(0);
					}else{
						Logger.logD("NoticeView", "readNoticeData", "list is empty");
					}
				}else{
					Logger.logD("NoticeView", "readNoticeData", "get dao fail");
				}
			}else{
				Logger.logD("NoticeView", "readNoticeData", "open notice db fail");
			}
		}catch(Exception e){
			
		}finally{
			if(db != null){
				db.close();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(mMainActivity != null && mNotice != null){
			// Actions are matched by substring in this order, so an action containing both "app"
			// and "game" takes the first branch.
			if(mNotice.action.contains("app")){
				mMainActivity.setCurrentPage(2, 1);
			}else if(mNotice.action.contains("game")){
				mMainActivity.setCurrentPage(2, 0);
			}else if(mNotice.action.contains("task")){
				mMainActivity.startActivity(new Intent(mMainActivity, TaskActivity.class));
			}else if(mNotice.action.contains("video")){
				mMainActivity.setCurrentPage(1);
			}else if(mNotice.action.contains("www")){
				if(!mNotice.param.startsWith("http://") && !mNotice.param.startsWith("https://"))
					mNotice.param = "http://"+ mNotice.param;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mNotice.param));
				mMainActivity.startActivity(intent);
			}
			
			UmengLog.clickHomeNotice(mNotice.action);
			
			// After a tap the parent's shown flag is cleared and both the parent and this banner
			// are hidden.
			if(mParent != null){
				mParent.setShwoNotice(false);
				mParent.setVisibility(View.GONE);
				setVisibility(View.GONE);
			}
			AnimationDrawable animationDrawable = (AnimationDrawable)mNoticeIcon.getDrawable();
			if(animationDrawable!=null){
				animationDrawable.stop();
			}
			
		}
	}
	
	
	@Override
	public void receiveSMS(SmsMessage sms) {
		
	}

	@Override
	public void networkStateChanged(boolean connected) {
		if(connected){
			getNotice();
		}
	}

	@Override
	public void networkChanged(int netWorkType) {
		
	}
	
	/**
	 * Releases the receiver registered in the constructor and any login observer still waiting.
	 */
	public void closeRegister(){
		if(phoneDataReceiver != null){
			getContext().unregisterReceiver(phoneDataReceiver);
			phoneDataReceiver = null;
		}
		
		if(mLoginObserver != null){
			AcountManager.getInstance().deleteObserver(mLoginObserver);
		}
	}
	
	public void setClickListener(MainActivity listener){
		mMainActivity = listener;
	}
	
	public void setParent(TaskBubbleView parent){
		mParent = parent;
	}

}
