/*
 * Shows an arrival notice for the bus clocks kept by BusManager, with a vibration and the default
 * notification sound. A single clock gets a detail panel built from the intent's NOTICE_EXTRA
 * value. Any other count, including zero, gets a list with one row per clock. Choosing OK, a row
 * or a row's button opens BusLineMapActivity for that clock's line and waiting stop. A background
 * thread starts the sound and vibration, and onDestroy stops them together with the title
 * animation started 800 ms after creation.
 */
package com.pelneren.happybus.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelneren.base.BaseActivity;
import com.pelneren.base.BaseView;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.BusLine;
import com.pelneren.happybus.data.ClockInfo;
import com.pelneren.happybus.system.BusManager;
import com.pelneren.happybus.util.UtilHelper;
import com.pelneren.trace.Logger;

import java.util.ArrayList;

public class BusNoticeActivity extends BaseActivity {
	public final static String NOTICE_EXTRA = "notice_extra";
	@ViewInject(id = R.id.bus_noctice_bus_content)
	TextView busContent;
	@ViewInject(id = R.id.bus_noctice_running_content)
	TextView busRunningBus;
	@ViewInject(id = R.id.bus_noctice_ani_image)
	private ImageView ivAniImage;
	
	@ViewInject(id = R.id.ll_single_notifu_bus)
	private View viewSingleNotifyBus;
	@ViewInject(id = R.id.listview_notification_bus_list)
	private ListView lvMutableNotifyBus;
	@ViewInject(click = "onClick", id = R.id.tv_bus_notice_ok)
	private TextView tvOk;
	@ViewInject(click = "onClick", id = R.id.tv_bus_notice_cancel)
	private TextView tvCancel;
	@ViewInject(click = "onClick", id = R.id.tv_bus_notice_cancel_2)
	private TextView tvCancel_2;
	
	private ArrayList<ClockInfo> mListClockInfo;
	//震动和铃声类
	volatile Vibrator vibrator;
	/**
	 * Written by NotificationThread and read on the UI thread in onDestroy, which is why both
	 * fields are volatile.
	 */
	volatile Ringtone m_ringtone;
	
	/**
	 * Values 0, 1000, -3 and -4 select fixed messages; any other value is shown as a count of
	 * stops.
	 */
	int nearStation;
	private AnimationDrawable animationDrawable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_notice);
		Intent intent = getIntent();
		mListClockInfo = BusManager.getInstance().getClockInfoList();
		if(intent != null){
			nearStation = intent.getIntExtra(NOTICE_EXTRA, 0);
		}
		// Exactly one clock uses the single panel; every other size uses the list.
		if(mListClockInfo.size() == 1){
			dealSingleBusNotifi(mListClockInfo.get(0));
		}else{
			dealMutableBusNotifi();
		}
		// Message 10010 reaches process after 800 ms and starts the title animation.
		mHandler.sendEmptyMessageDelayed(10010, 800);
		Thread mthread = new NotificationThread();
		mthread.start();
	}
	private void dealSingleBusNotifi(ClockInfo busInfo){
		viewSingleNotifyBus.setVisibility(View.VISIBLE);
		lvMutableNotifyBus.setVisibility(View.GONE);
		tvOk.setVisibility(View.VISIBLE);
		tvCancel_2.setVisibility(View.GONE);
		
		if(busInfo != null)
		{
			String strLineName = busInfo.getBusLine();
			String strStartStation = busInfo.getBusStation();
			busContent.setText("距"+strStartStation+"最近的"+strLineName+"公交车");
			// The line and station sentence is hidden for -3 and -4, because those messages report
			// a data failure rather than a bus.
			if (nearStation == 0) {
				busContent.setVisibility(View.VISIBLE);
				busRunningBus.setText("已到站");
			} else if (nearStation == 1000) {
				busContent.setVisibility(View.VISIBLE);
				busRunningBus.setText("暂未发车！");
			} else if(nearStation == -3) {
				busContent.setVisibility(View.GONE);
				busRunningBus.setText("抱歉,公交车数据获取失败！");
			} else if(nearStation == -4) {
				busContent.setVisibility(View.GONE);
				busRunningBus.setText("抱歉,无运行公交数据！");
			} else {
				busContent.setVisibility(View.VISIBLE);
				String strNearStation = nearStation+"";
				Logger.logI("BusNoticeActivity", "", "strNearStation length :" + strNearStation.length());
				// Example: nearStation 12 gives "还有12站", and the span from index 2 to 4 shows "12"
				// at 30 dip. The span end comes from the digit count, so a negative number also
				// covers its minus sign.
				SpannableString msp = new SpannableString( "还有"+ nearStation + "站" );
				msp.setSpan( new AbsoluteSizeSpan( 30,true ),  2,  strNearStation.length()+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );	
				busRunningBus.setText(msp);
			}
		}
	}
	/**
	 * The list layout swaps the OK button for the second cancel button.
	 */
	private void dealMutableBusNotifi(){
		lvMutableNotifyBus.setVisibility(View.VISIBLE);
		viewSingleNotifyBus.setVisibility(View.GONE);
		tvOk.setVisibility(View.GONE);
		tvCancel_2.setVisibility(View.VISIBLE);
		
		ArrayList<String> listNotifyListItem = new ArrayList<String>();
		for(ClockInfo clockInfo : mListClockInfo){
			listNotifyListItem.add("开往"+clockInfo.getBusStation());
		}
		listNotifyListItem.add("忽略");
		lvMutableNotifyBus.setAdapter(new NotifyAdapter());
		// Row positions match mListClockInfo because NotifyAdapter's count and rows come from that
		// list.
		lvMutableNotifyBus.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				setTitle("你点击了第" + position + "行");
				startBusMapRunningActivity(mListClockInfo.get(position));
			}
		});
	}
	
	
	/**
	 * The animation is started from the handler rather than in onCreate; animationDrawable is kept
	 * so onDestroy can stop it.
	 */
	@Override
	public void process(Message msg) {
		if(msg.what == 10010){
			ivAniImage.setImageResource(R.drawable.bus_notice_title_image_animation); 
		    animationDrawable = (AnimationDrawable) ivAniImage.getDrawable();
		    animationDrawable.start();
		}
	}
	/**
	 * Handler named in the ViewInject click attributes. OK opens the map for the first clock and
	 * closes the notice; either cancel button only closes it.
	 */
	public void onClick(View v){
		if(v == tvOk){
			startBusMapRunningActivity(mListClockInfo.get(0));
			finish();
		}else if(v == tvCancel || v == tvCancel_2){
			finish();
		}
	}
	/**
	 * Copies the clock's line number, direction, name and end stops into a BusLine. That BusLine
	 * and the clock's order are sent as "bus_line_bean" and "bus_waitting_stop_order". A null
	 * clock opens nothing.
	 */
	private void startBusMapRunningActivity(ClockInfo info){
		if(info != null){
			//搜索该线路行驶的公交信息
			BusLine busLine=new BusLine();
			busLine.setmStrLineNO(info.getBusLineNO());
			busLine.setmIDirection(info.getmDirection());
			busLine.setmStrLineName(info.getBusLine());
			busLine.setmStrStartStopName(info.getStartingStation());
			busLine.setmStrEndStopName(info.getTerminalStation());
			
			Intent intent = new Intent(BusNoticeActivity.this,BusLineMapActivity.class);
			intent.putExtra("bus_line_bean", busLine);
			intent.putExtra("bus_waitting_stop_order", info.getmOrder());
			Logger.logI("notify", "", "clock waitting stop in notify order :" + info.getmOrder());
			startActivity(intent);
		}
	}
	@Override
	protected void onDestroy() {
		// m_ringtone is read once into a local, so the null check and the stop call use the same
		// reference even if the thread writes the field meanwhile.
		Ringtone ringtone = m_ringtone;
		if(vibrator != null){ //cancel震动和铃声
		    vibrator.cancel();
		}	
		if(ringtone != null){
		    ringtone.stop();
		}
		if(animationDrawable != null){
			animationDrawable.stop();
		}
		super.onDestroy();
	}
	//线程类，用于播放铃声和震动
	public class NotificationThread extends Thread{
		/**
		 * Vibrates for 1000 ms and plays the default notification sound once. Both objects are
		 * stored in the fields so onDestroy can cancel them.
		 */
		@Override
		public void run() {
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		    vibrator.vibrate(1000);
		    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		    Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
		    m_ringtone = ringtone;
		    if(ringtone != null){
		        ringtone.play();
		    }
		}
		
	}
	
	/**
	 * Every row is a NotifyItem, so a recycled convertView can be cast back and refilled.
	 */
	class NotifyAdapter extends BaseAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NotifyItem proctor;
			if (convertView == null) {
				proctor = new NotifyItem(BusNoticeActivity.this);
			} else {
				proctor = (NotifyItem) convertView;
			}
			proctor.setContent(mListClockInfo.get(position));
			return proctor;
		}

		@Override
		public int getCount() {
			return mListClockInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return mListClockInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * One list row: the line name, its start and end stations, and a button that opens the map
		 * for this row's clock.
		 */
		public class NotifyItem extends BaseView {
			@ViewInject(id = R.id.notify_item_line_name)
			private TextView itemName;
			@ViewInject(id = R.id.notify_item_station)
			private TextView itemStation;
			@ViewInject(click = "onClick", id = R.id.notify_item_ok)
			private TextView itemOk;
			ClockInfo mClockInfo;
			
			public NotifyItem(Context con) {
				super(con, null, R.layout.notify_item);
			}
			public void onClick(View v){
				if(v == itemOk){
					BusNoticeActivity.this.startBusMapRunningActivity(mClockInfo);
				}
			}
			/**
			 * Strips a trailing "路", then sizes the name by its length and by
			 * UtilHelper.isHaveChina. For example, "15路" becomes "15" at 32 sp, while "K101" has
			 * length 4 and no match, so it gets 20 sp.
			 */
			public void setContent(ClockInfo clockInfo) {
				mClockInfo = clockInfo;
				if(mClockInfo != null){
					String lineName = mClockInfo.getBusLine();
					if(lineName == null){
						lineName = "";
					}
					if(lineName != null && lineName.endsWith("路")){
						lineName = lineName.substring(0, lineName.length()-1);
					}
					Logger.logI("BusItem", "", "line name :" + lineName);
					if(lineName.length() > 3){
						if(UtilHelper.isHaveChina(lineName)){
							itemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
						}else{
							itemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
						}
					}else if(lineName.length() == 3){
						if(UtilHelper.isHaveChina(lineName)){
							itemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
						}else{
							itemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
						}
					}else{
						itemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
					}
					setTextViewText(itemName, lineName);
					setTextViewText(itemStation, mClockInfo.getStartingStation()+" >> "+ mClockInfo.getTerminalStation());
				}
			}
			/**
			 * A null value hides the view with INVISIBLE, so the row keeps its layout space.
			 */
			private void setTextViewText(TextView tv, String value) {
				if(tv != null && value != null){
					tv.setVisibility(View.VISIBLE);
					tv.setText(value);
				}else if(tv != null){
					tv.setVisibility(View.INVISIBLE);
				}
			}
		}

	}
}
