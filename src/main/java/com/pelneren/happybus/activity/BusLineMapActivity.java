/*
 * Shows one bus line's stops as a list, marks the user's stop and the stops where running buses
 * are, and lets the user switch direction, refresh or open a map view. onCreate reads the line and
 * an optional waiting stop from the intent, then initView fakes a click on the current direction
 * tab, and that click starts the first request. startRequest queues a task built with mHandler,
 * and process handles each reply message. process stores the response and picks or refreshes the
 * selected stop (mBeanDisMin), both of which MyAdapter reads when drawing rows. mBusLine is shared
 * state: tab clicks change its direction, each successful reply overwrites it with server values,
 * and every request is built from it.
 */
package com.pelneren.happybus.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.pelneren.base.BaseFragmentActivity;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.BusLine;
import com.pelneren.happybus.data.RequestBean.RequestBean;
import com.pelneren.happybus.data.RequestBean.bus.RequestBusLineMapAndBusBean;
import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBuStopInfoBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBusLineMapAndBusBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseRunningBusInfoBean;
import com.pelneren.happybus.system.BusManager;
import com.pelneren.happybus.system.ClientManager;
import com.pelneren.happybus.task.TaskGenerator;
import com.pelneren.happybus.view.MyToast;
import com.pelneren.task.TaskManager;
import com.pelneren.trace.Logger;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class BusLineMapActivity extends BaseFragmentActivity implements View.OnClickListener{
	private static final String TAG = BusLineMapActivity.class.getSimpleName();
	public static final String BUS_LINE_BEAN = "bus_line_bean";
	/**
	 * Stop order passed in by a push; when absent it stays -1, and -1 is also what lets
	 * startRequest and process add this line to the history.
	 */
	public static final String BUS_WAITTING_STOP_ORDER = "bus_waitting_stop_order";
	public static final String BUS_WAITTING_STOP_NAME = "bus_waitting_stop_name";
	
	public static int MESSAGE_BUS_LINE_WHAT = 0x75;
	public static int MESSAGE_BUS_LINE_DATA_NULL_WHAT = 0x74;
	@ViewInject(id=R.id.list_bus_line_map)
	ListView mListViewLineMap;
	@ViewInject(id=R.id.ll_bus_line_map_waiting_view)
	View mWaitingView;
	@ViewInject(id=R.id.tv_bus_line_map_fail_info)
	TextView mTvFailInfo;
	@ViewInject(id=R.id.bus_nearby_tab_bar_tag_one)
	View mViewTargetStopBgOne;
	@ViewInject(id=R.id.bus_nearby_tab_bar_tag_two)
	View mViewTargetStopBgTwo;
	@ViewInject(id=R.id.tv_bus_linemap_start_and_end_time)
	TextView mTvLineStartAndEndTime;
	@ViewInject(id=R.id.tv_bus_linemap_targert_stop_one,click="onClick")
	TextView mTvTargetStopOne;
	@ViewInject(id=R.id.tv_bus_linemap_targert_stop_two,click="onClick")
	TextView mTvTargetStopTwo;
	@ViewInject(id=R.id.ll_bus_line_map_reflash,click="onClick")
	View mViewReflash;
	@ViewInject(id=R.id.iv_bus_line_map_page_back,click="onClick")
	ImageView mImageViewBack;
	@ViewInject(id=R.id.iv_bus_line_map_page_enter_map,click="onClick")
	ImageView mImageViewEnterMap;
	
	//底部提示控件，显示最近的公交距离
	@ViewInject(id=R.id.tv_bus_line_map_nearlest_bus_dis)
	TextView tvNearLestBusDis;//距离用户的距离
	@ViewInject(id=R.id.tv_bus_line_map_nearlest_bus_dis_text1)
	TextView tvNearLestBusDisText1;
	@ViewInject(id=R.id.tv_bus_line_map_nearlest_bus_dis_text2)
	TextView tvNearLestBusDisText2;
	
	/**
	 * Line from the intent; its line number and direction build every request, and process
	 * replaces its times, direction and end stop names with server values.
	 */
	BusLine mBusLine;
	MyAdapter mAdapter;
	/**
	 * Latest successful response; null until the first one arrives, and while null the adapter
	 * reports zero rows.
	 */
	ResponseBusLineMapAndBusBean mResponseBusLineMapAndBus;
	/**
	 * Selected stop; null until the first response picks one, after which each new response
	 * replaces it with the entry that has the same stop id.
	 */
	ResponseBuStopInfoBean mBeanDisMin = null;//用户最近的车站的位置
	/**
	 * Used as an index into the stop list, and only when it is greater than 0 and smaller than the
	 * list size.
	 */
	int m_iWaittingStopOrderFromClock=-1;//推送进来，定义等待的车的站序号
	String m_iWaittingStopName="";//推送进来，定义等待的车站名
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_line_map_page);
		overridePendingTransition(R.anim.umeng_socialize_slide_in_from_bottom, R.anim.hold);
		Intent intent = getIntent();
		if (intent != null) {
			mBusLine = (BusLine) intent.getParcelableExtra(BUS_LINE_BEAN);
			Logger.logI(TAG, "getIntent  ", "mStrBusLineNO:"+mBusLine.mStrLineNO
					+"  ** direction:"+mBusLine.mIDirection+"  ** busName:"+mBusLine.mStrLineName+"  ** busStartStopName:"
					+mBusLine.mStrStartStopName+"  ** busEndStopName:"+mBusLine.mStrEndStopName);
			//推送进来的站序号和站名
			m_iWaittingStopOrderFromClock=intent.getIntExtra(BUS_WAITTING_STOP_ORDER, -1);
			m_iWaittingStopName=intent.getStringExtra(BUS_WAITTING_STOP_NAME);
		}
		
		initView();
		
	}
	
	@SuppressLint("NewApi")
	private void initView() {
		mAdapter = new MyAdapter(this);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			// Draws the list in software instead of with hardware acceleration on API 11 and
			// above.
			mListViewLineMap.setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
		}
		mListViewLineMap.setAdapter(mAdapter);
		mListViewLineMap.setOnItemClickListener(onItemClickListener);
		
		TextView textView = (TextView) mWaitingView.findViewById(R.id.resource_watting_text);
		textView.setText("");
		TextView tvBusLineName = (TextView) findViewById(R.id.tv_bus_line_map_bus_name);
		tvBusLineName.setText(mBusLine.mStrLineName);
		
		// The literal text "null" counts as missing; both end names then become "..." even if only
		// the start name was absent.
		if (mBusLine.mStrStartStopName == null 
				|| mBusLine.mStrStartStopName.equals("null") 
				|| mBusLine.mStrStartStopName.length() <= 0) {
			mBusLine.mStrStartStopName = "...";
			mBusLine.mStrEndStopName = "...";
		}
		// Tab one heads to the end stop and matches direction 0; tab two heads to the start stop
		// and matches direction 1.
		mTvTargetStopOne.setText("开往"+mBusLine.mStrEndStopName);
		mTvTargetStopTwo.setText("开往"+mBusLine.mStrStartStopName);
		
		// Going through onClick highlights the matching tab and also sends the first request, so
		// no separate initial load exists.
		if (mBusLine.mIDirection == 0) {
			onClick(mTvTargetStopOne);
		} else {
			onClick(mTvTargetStopTwo);
		}
		
		
		// Missing times show as "0 ~ 0" until a reply supplies real ones.
		if (mBusLine.mStrFirstTime == null || mBusLine.mStrFirstTime.length() <= 0) {
			mBusLine.mStrFirstTime = "0";
			mBusLine.mStrLastTime = "0";
		}
		mTvLineStartAndEndTime.setText("首末班 "+mBusLine.mStrFirstTime +" ~ "+mBusLine.mStrLastTime);
	}
	
	@Override
	public void onClick(View v) {
		// A direction change keeps mBeanDisMin, so process will look for the same stop id in the
		// new direction and will not auto-select or scroll.
		if(v==mTvTargetStopOne){
			mBusLine.mIDirection=0;
			mViewTargetStopBgOne.setVisibility(View.VISIBLE);
			mViewTargetStopBgTwo.setVisibility(View.GONE);
			startRequest();
		}else if(v==mTvTargetStopTwo){
			mBusLine.mIDirection=1;
			mViewTargetStopBgOne.setVisibility(View.GONE);
			mViewTargetStopBgTwo.setVisibility(View.VISIBLE);
			startRequest();
		}else if(v==mViewReflash){
			startRequest();
		}else if(v==mImageViewBack){
			this.finish();
			this.overridePendingTransition(R.anim.hold, R.anim.umeng_socialize_slide_out_from_bottom);
		}else if(v==mImageViewEnterMap){
			// The map opens only after a reply has filled both lists; the casts to ArrayList are
			// needed because putParcelableArrayListExtra takes an ArrayList.
			if (mBusLine != null 
					&& mResponseBusLineMapAndBus != null
					&& mResponseBusLineMapAndBus.mListRunningBusInfo != null
					&& mResponseBusLineMapAndBus.mListStopInBusLine != null) {
				Intent intent = new Intent(this, BusMapActivity.class);
				intent.putParcelableArrayListExtra("bus_map_running_bus", (ArrayList<? extends Parcelable>) mResponseBusLineMapAndBus.mListRunningBusInfo);
				intent.putParcelableArrayListExtra("bus_map_stop", (ArrayList<? extends Parcelable>) mResponseBusLineMapAndBus.mListStopInBusLine);
				intent.putExtra("bus_map_busline", mBusLine);
				startActivity(intent);
			} else {
				MyToast.getToast(this, "请等待数据加载完毕").show();
			}
		}
	}
	
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The check skips the extra filler row at index size, which has no stop behind it.
			if (position < mResponseBusLineMapAndBus.mListStopInBusLine.size()) {
				mBeanDisMin = mResponseBusLineMapAndBus.mListStopInBusLine.get(position);
				startRequest();
			}
		}
	};
	public class MyAdapter extends BaseAdapter{
		private LayoutInflater mInflater;

		public MyAdapter(Context context){
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// One row more than the stop count for the trailing filler cell; with 20 stops there
			// are 21 rows and row 20 is the filler.
			return mResponseBusLineMapAndBus == null 
					? 0 : mResponseBusLineMapAndBus.mListStopInBusLine.size()+1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh view is inflated on every call and convertView is not reused.
			View view;
			if (position == mResponseBusLineMapAndBus.mListStopInBusLine.size()) {
				view = mInflater.inflate(R.layout.bus_line_map_null_cell, null);
			} else {
				view = mInflater.inflate(R.layout.bus_line_map_cell, null);
				
				ResponseBuStopInfoBean bean = mResponseBusLineMapAndBus.mListStopInBusLine.get(position);
				View blurLine = view.findViewById(R.id.view_bus_line_map_cell_blurline);
				TextView tvName = (TextView) view.findViewById(R.id.tv_bus_line_map_cell_stop_name);
				TextView tvOrder = (TextView) view.findViewById(R.id.tv_bus_map_stop_order);
				// Numbers are 1-based: position 0 shows "1".
				tvOrder.setText(position+1+"");//序号
				if (mBeanDisMin != null) {
					// Stops are matched by id, not by object, because mBeanDisMin can come from an
					// earlier response.
					if (bean.mStrStopId.equals(mBeanDisMin.mStrStopId)) {
						view.findViewById(R.id.ll_bus_line_map_user_stop).setVisibility(View.VISIBLE);
						tvName.setTextColor(Color.rgb(200, 30, 30));
						tvName.setText(bean.mStrStopName);
						blurLine.setVisibility(View.GONE);//线
					} else {
						tvName.setText(bean.mStrStopName);
						blurLine.setVisibility(View.VISIBLE);//线
					}
				} else {
					tvName.setText(bean.mStrStopName);
					blurLine.setVisibility(View.VISIBLE);//线
				}
				
				
				ImageView imageView1 = (ImageView) view.findViewById(R.id.iv_bus_line_map_cell_running_bus);
				ImageView imageView2 = (ImageView) view.findViewById(R.id.iv_bus_line_map_cell_running_bus_stop);
				
				// Only the first bus reported at this stop is drawn.
				ResponseRunningBusInfoBean busInfo=hasBusToStop(bean);
				if(busInfo==null){//该车站无公交车
					imageView1.setVisibility(View.GONE);
					imageView2.setVisibility(View.GONE);
				}else{
					//向上 向下 指示
					if(busInfo.mIOrder<=mBeanDisMin.mIStopOrder){//用户或者用户之上
						imageView1.setImageResource(R.drawable.ico_busline_list_bus);
						imageView2.setImageResource(R.drawable.ico_busline_list_bus);
					}else{
						imageView1.setImageResource(R.drawable.ico_busline_list_bus02);
						imageView2.setImageResource(R.drawable.ico_busline_list_bus02);
					}
					
					// Both icons are hidden first and then exactly one is shown: mIArrived == 1
					// uses the at-stop image, any other value uses the between-stops image.
					imageView1.setVisibility(View.GONE);
					imageView2.setVisibility(View.GONE);
					if (busInfo.mIArrived == 1) {//已经到站
						imageView2.setVisibility(View.VISIBLE);
					} else {//没有到站
						imageView1.setVisibility(View.VISIBLE);
					}
				}
				// The first row hides its bottom spacer and the last row hides its top spacer;
				// with a single stop only the first branch runs.
				if(position==0){//第一个
					ImageView iv=(ImageView)view.findViewById(R.id.iv_bus_line_map_cell_bottom_stopspace);
					iv.setVisibility(View.INVISIBLE);
				}else if(position==mResponseBusLineMapAndBus.mListStopInBusLine.size()-1){//最后一个
					ImageView iv=(ImageView)view.findViewById(R.id.iv_bus_line_map_cell_top_stopspace);
					iv.setVisibility(View.INVISIBLE);
				}
			}
			return view;
		}
		
		/**
		 * Linear scan that matches stop ids and returns the first matching bus or null.
		 */
		private ResponseRunningBusInfoBean hasBusToStop(ResponseBuStopInfoBean stopBean){//判断站下是否有bus，若有则返回这辆车
			for(int i=0;i<mResponseBusLineMapAndBus.mListRunningBusInfo.size();i++){
				ResponseRunningBusInfoBean busBean=mResponseBusLineMapAndBus.mListRunningBusInfo.get(i);
				if(stopBean.mStrStopId.equals(busBean.mStrStopId)){
					return busBean;
				}
			}
			return null;
		}
	}

	@Override
	public void process(Message msg) {
		// The spinner is hidden on every reply, whether it succeeded or failed.
		mWaitingView.setVisibility(View.GONE);
		// On a nonzero status, a list that is already on screen stays and only a toast appears;
		// with no earlier data the failure text replaces the list.
		if (msg.getData().getInt("status") != 0) {
			Logger.logI(TAG, "", "bus map 请求失败 not successful");
			if(mResponseBusLineMapAndBus!=null&&mResponseBusLineMapAndBus.mListStopInBusLine!=null
					&&!mResponseBusLineMapAndBus.mListStopInBusLine.isEmpty()){
				MyToast.getToast(this, "请求失败").show();
			}else{
				mTvFailInfo.setVisibility(View.VISIBLE);
				mTvFailInfo.setText("请求失败");
				mListViewLineMap.setVisibility(View.GONE);
			}
			return;
		}
		// Only the first element of mListData is used as the line response.
		ResponseBaseBean bean = msg.getData().getParcelable("data");

		if(bean!=null&&bean.mListData!=null&&bean.mListData.size()>0){
			mResponseBusLineMapAndBus = 
					(ResponseBusLineMapAndBusBean) bean.mListData.get(0);
			// Scrolling happens only when the selected stop is picked fresh, so refreshes and tab
			// taps keep the current scroll position.
			boolean scrollListView=true;
			if(mBeanDisMin==null){//默认选中车站序号！并滑动到正中间！
				// The pushed order indexes the list directly; with 10 stops, order 3 selects index
				// 3, while 0 or -1 falls through to matching by name.
				if(m_iWaittingStopOrderFromClock>0&&m_iWaittingStopOrderFromClock<mResponseBusLineMapAndBus.mListStopInBusLine.size()){
					mBeanDisMin=mResponseBusLineMapAndBus.mListStopInBusLine.get(m_iWaittingStopOrderFromClock);
				}else{
					// The first stop whose name matches exactly is selected; if none matches, the
					// first stop of the line is used.
					if(m_iWaittingStopName!=null&&m_iWaittingStopName.length()>0){//若有推送的车站名字
						for(ResponseBuStopInfoBean iBean:mResponseBusLineMapAndBus.mListStopInBusLine){
							if(m_iWaittingStopName.equals(iBean.mStrStopName)){
								mBeanDisMin=iBean;
								break;//若找到这个车站
							}
						}
						
						if(mBeanDisMin==null){//若没有找到车站，默认起点
							mBeanDisMin=mResponseBusLineMapAndBus.mListStopInBusLine.get(0);
						}
					}else{
						// With no pushed stop at all, the stop nearest the device location is
						// picked.
						calculateIndex();
					}
				}
			}else{//重新定位用户所在车站
				scrollListView=false;
				// Swaps in the bean from the new list so its order and data are current; if no
				// stop id matches, the old bean stays.
				reFindUserStopPosition();
			}
			
			//刷新列表
			mAdapter.notifyDataSetChanged();
			
			mListViewLineMap.setVisibility(View.VISIBLE);//刷新list可见
			//以用户当前位置或指定站序号在Listview正中间
			if(scrollListView&&mBeanDisMin!=null){
				// Keeps the selected stop about five rows below the top: order 12 selects row 7,
				// while any order below 6 shows the list from the top.
				if(mBeanDisMin.mIStopOrder<6){
					mListViewLineMap.setSelection(0);
				}else{
					mListViewLineMap.setSelection(mBeanDisMin.mIStopOrder-5);
				}
			}
			//更新文字
			TextView tvBusLineName = (TextView) findViewById(R.id.tv_bus_line_map_bus_name);
			tvBusLineName.setText(mResponseBusLineMapAndBus.mBeanBusLineInfo.mStrLineName);//线路名称
			
			// The tab labels follow the direction the server reports, which can swap them relative
			// to initView.
			if (mResponseBusLineMapAndBus.mBeanBusLineInfo.mIDirection == 0) {
				mTvTargetStopOne.setText("开往"+mResponseBusLineMapAndBus.mBeanBusLineInfo.mStrEndStopName);
				mTvTargetStopTwo.setText("开往"+mResponseBusLineMapAndBus.mBeanBusLineInfo.mStrStartStopName);
			} else {
				mTvTargetStopOne.setText("开往"+mResponseBusLineMapAndBus.mBeanBusLineInfo.mStrStartStopName);
				mTvTargetStopTwo.setText("开往"+mResponseBusLineMapAndBus.mBeanBusLineInfo.mStrEndStopName);
			}
			
			mTvLineStartAndEndTime.setText("首末班 "+mResponseBusLineMapAndBus.mBeanBusLineInfo.mStrFirstTime 
					+" ~ "+mResponseBusLineMapAndBus.mBeanBusLineInfo.mStrLastTime);
			
			// These values are copied back so the next request and the history entry use the
			// server's direction and names.
			mBusLine.mStrFirstTime = mResponseBusLineMapAndBus.mBeanBusLineInfo.mStrFirstTime;
			mBusLine.mStrLastTime = mResponseBusLineMapAndBus.mBeanBusLineInfo.mStrLastTime;
			mBusLine.mIDirection = mResponseBusLineMapAndBus.mBeanBusLineInfo.mIDirection;
			mBusLine.mStrStartStopName = mResponseBusLineMapAndBus.mBeanBusLineInfo.mStrStartStopName;
			mBusLine.mStrEndStopName = mResponseBusLineMapAndBus.mBeanBusLineInfo.mStrEndStopName;
			//缓存
			if(m_iWaittingStopOrderFromClock==-1){
				BusManager.getInstance().addHistoryBusLine(mBusLine);
			}
			
			//最近公交距您的站数
			int iNearLestBus=getNearlestBusDist();
			Logger.logI(TAG, "process", "iNearLestBus :"+iNearLestBus);
			if(1000==iNearLestBus){//暂未发车
				tvNearLestBusDisText1.setText("开往公交暂未发车");
				tvNearLestBusDisText2.setVisibility(View.GONE);
				tvNearLestBusDis.setVisibility(View.GONE);
			}else if(iNearLestBus==0){//最近公交已经到站
				tvNearLestBusDisText1.setText("公交车已经到站");
				tvNearLestBusDisText2.setVisibility(View.GONE);
				tvNearLestBusDis.setVisibility(View.GONE);
			}else{//显示最近公交的站数
				tvNearLestBusDisText1.setText("最近的公交距离您");
				tvNearLestBusDisText2.setVisibility(View.VISIBLE);
				tvNearLestBusDis.setVisibility(View.VISIBLE);
				tvNearLestBusDis.setText(""+iNearLestBus);
			}
		}else{
			if(mResponseBusLineMapAndBus!=null&&mResponseBusLineMapAndBus.mListStopInBusLine!=null
					&&!mResponseBusLineMapAndBus.mListStopInBusLine.isEmpty()){
				MyToast.getToast(this, "请求失败").show();
			}else{
				Logger.logI(TAG, "", "bus map 请求失败 data null");
				mTvFailInfo.setVisibility(View.VISIBLE);
				mTvFailInfo.setText("请求失败");
				mListViewLineMap.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Shows the spinner, hides old failure text, records history for lines not opened from a push,
	 * and queues one request for the current line number and direction.
	 */
	public void startRequest() {
		Logger.logI(TAG, "", "start Request");
		if (mWaitingView != null) {
			mWaitingView.setVisibility(View.VISIBLE);//正等待动画
		}
		if (mTvFailInfo != null) {
			mTvFailInfo.setVisibility(View.GONE);//失败文字 不可见
		}
		
		//缓存
		if(m_iWaittingStopOrderFromClock==-1){
			BusManager.getInstance().addHistoryBusLine(mBusLine);
		}
		
		RequestBusLineMapAndBusBean bean = new 
				RequestBusLineMapAndBusBean(mBusLine.mStrLineNO, mBusLine.mIDirection);
		List<RequestBean> list = new ArrayList<RequestBean>();
		list.add(bean);
		TaskGenerator generator = new TaskGenerator(mHandler, list);
		TaskManager.getInstance().addTask(generator);
	}
	
	/**
	 * Sets mBeanDisMin to the stop nearest the location held by ClientManager, or to the first
	 * stop when there is no location.
	 */
	public void calculateIndex() {
		if(ClientManager.getInstance().mLocation!=null){
			double dis,disMin = Double.MAX_VALUE;//距离
			for (ResponseBuStopInfoBean bean : mResponseBusLineMapAndBus.mListStopInBusLine) {
				if (bean != null) {
					// Stop coordinates are scaled by 1E6 into the integer microdegree form that
					// GeoPoint takes, then converted from WGS84 to Baidu coordinates before the
					// distance is measured.
					GeoPoint point = new GeoPoint((int)(bean.mDWeidu*1E6), (int)(bean.mDJindu*1E6));
					
					GeoPoint ngeoPoint=CoordinateConvert.fromWgs84ToBaidu(point);
					Logger.logI(TAG, "", "point new is :"+ngeoPoint.getLatitudeE6()+","+ngeoPoint.getLongitudeE6());
					
					
					dis = Math.abs(DistanceUtil.getDistance(
							ngeoPoint, 
							new GeoPoint((int)(ClientManager.getInstance().mLocation.getLatitude()*1E6), 
									(int)(ClientManager.getInstance().mLocation.getLongitude()*1E6))));
					Logger.logI("BusLineMapActivity", "calculateIndex", "dis:"+dis);
					// A strict less-than keeps the earlier stop when two distances are equal.
					if (dis < disMin) {
						mBeanDisMin = bean;
						disMin = dis;
					}
				} else {
					// The scan stops at the first null entry, so stops after it are never
					// considered.
					break;
				}
			}
		}else{//无当前位置，默认起点
			mBeanDisMin=mResponseBusLineMapAndBus.mListStopInBusLine.get(0);
		}
	}
	
	/**
	 * Matches by stop id because each reply brings new bean objects.
	 */
	private void reFindUserStopPosition(){//重新定位用户在哪个站
		for (ResponseBuStopInfoBean  destination : mResponseBusLineMapAndBus.mListStopInBusLine) {
			if(destination.mStrStopId.equals(mBeanDisMin.mStrStopId)){
				mBeanDisMin=destination;
				break;
			}
		}
	}
	
	/**
	 * Counts stops from each running bus to the selected stop and keeps the smallest count that is
	 * zero or more; with a selected order of 8 and buses at orders 3, 6 and 10 the counts are 5, 2
	 * and -2, so it returns 2.
	 */
	private int getNearlestBusDist(){//最近公交距离 
		int iRet=1000;
		if(mBeanDisMin!=null){
			for (ResponseRunningBusInfoBean busInfo : mResponseBusLineMapAndBus.mListRunningBusInfo) {
				int station=mBeanDisMin.mIStopOrder-busInfo.mIOrder;
				// A negative count means the bus is already past the selected stop, so it is
				// skipped.
				if(station>=0){//往前滚，若是正值 符合条件
					if(station < iRet){
						iRet=station;
					}
				}
			}
		}
		// Stays 1000 when no stop is selected or no bus is at or before the selected stop.
		return iRet;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the same slide-out animation as the back button in onClick.
		this.overridePendingTransition(R.anim.hold, R.anim.umeng_socialize_slide_out_from_bottom);
	}
}
