/*
 * Draws one bus line on a Baidu map: its stops, the buses now running on it and the user's
 * position, all taken from intent extras and the shared location in ClientManager. onCreate reads
 * the extras, and initView sets up the map controller and schedules initOverlay one second later,
 * which adds the stop, bus and user overlays in that order. When no location is known yet, a
 * location request is started and the result comes back through update, which forwards codes 303
 * and 304 to mHandler for process to handle. A 30-second MESSAGE_LOCATION_CHECK reports failure if
 * no location has appeared by then. Tapping a stop shows its name in a popup built from an
 * inflated layout rendered to a bitmap.
 */
package com.pelneren.happybus.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Ground;
import com.baidu.mapapi.map.GroundOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.mapapi.utils.CoordinateConvert;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.pelneren.base.BaseFragmentActivity;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.MyApplication;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.BusLine;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBuStopInfoBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseRunningBusInfoBean;
import com.pelneren.happybus.message.MessageProcessor;
import com.pelneren.happybus.message.TaskHandler;
import com.pelneren.happybus.system.ClientManager;
import com.pelneren.happybus.view.MyToast;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * BusMapActivity 公交地图显示
 *
 */
@SuppressLint("NewApi") 
public class BusMapActivity extends BaseFragmentActivity implements Observer,MessageProcessor{

	//Bundle String
	public static final String BUS_MAP_RUNNING_BUS = "bus_map_running_bus";
	/**
	 * Keys under which the caller puts the running-bus list, the stop list and the BusLine;
	 * onCreate reads the first three.
	 */
	public static final String BUS_MAP_STOP = "bus_map_stop";
	public static final String BUS_MAP_BUSLINE = "bus_map_busline";
	public final static String BUS_MAP_STOP_USER_POSITION = "bus_map_stop_user_position";
	
	//消息Code
	private static final int MESSAGE_LOCATION_CHECK = 1004;

	@ViewInject(id = R.id.iv_bus_map_back)
	ImageView mIvBack;
	@ViewInject(id = R.id.tv_bus_map_title)
	TextView mTvTitle;

	@ViewInject(id = R.id.bus_map_view)
	MapView mMapView;
	MyApplication app;

	private ArrayList<ResponseRunningBusInfoBean> mListResultRunningBus; // running bus info
	/**
	 * Stop items are added to StopOverlay in this list's order, so an item index from a tap is
	 * also an index into this list.
	 */
	private ArrayList<ResponseBuStopInfoBean> mListResultStops; // select line all stops
	BusLine mBeanBusLine;
	
	MKRoute route = null;
	private PopupOverlay popStop = null;
	
	MKMapViewListener mMapListener = null;
	private MapController mMapController = null;
	private MyOverlay mOverlay  = null;
	private ArrayList<OverlayItem> mItems = null;
	private Ground mGround;
	private GroundOverlay mGroundOverlay;

	/**
	 * Carries the delayed initOverlay runnable and the location messages; onDestroy clears it
	 * before the map view is destroyed.
	 */
	protected TaskHandler mHandler = new TaskHandler(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_map_activity);
		overridePendingTransition(R.anim.umeng_socialize_slide_in_from_bottom,R.anim.hold);
		app = (MyApplication)this.getApplication();
		// The BMapManager is kept on MyApplication, so it is created and initialised only on the
		// first map screen and reused after that.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(getApplicationContext());
			app.mBMapManager.init(new MyApplication.MyGeneralListener());
		}
		Intent intent = getIntent();
		if(intent != null){
			mListResultRunningBus = intent.getParcelableArrayListExtra(BUS_MAP_RUNNING_BUS);
			mListResultStops = intent.getParcelableArrayListExtra(BUS_MAP_STOP);
			mBeanBusLine    = intent.getParcelableExtra(BUS_MAP_BUSLINE);
		}
		// Extras are read before initView, because the overlays it schedules depend on both lists.
		initView();
	}
	// 加载站点、车辆和用户位置图层
	public void initOverlay() {
		//显示站点
		StopOverlay stopOverlay = new StopOverlay(
				getResources().getDrawable(R.drawable.icon_gcoding),
				mMapView);
		// Each stop is converted to a map point and added with the stop name as its title.
		for (ResponseBuStopInfoBean bean : mListResultStops) {
			GeoPoint pt = transformToGeoP(bean.mDWeidu, bean.mDJindu);
			OverlayItem item1 = new OverlayItem(pt, bean.mStrStopName, "");
			item1.setMarker(getResources().getDrawable(R.drawable.icon_gcoding));
			stopOverlay.addItem(item1);
		}
		mMapView.getOverlays().add(stopOverlay);
		mMapView.refresh();
		
		//显示行驶公交车辆
		BusOverlay busOverlay = new BusOverlay(getResources().getDrawable(R.drawable.bus_map), mMapView);
		// Each running bus is placed either at a stop or halfway between two stops, depending on
		// mIArrived and mIOrder.
		for (ResponseRunningBusInfoBean busInfo : mListResultRunningBus) {
			int order = busInfo.mIOrder; //当前公交车停靠第几站就表示第N边公交车就在第n-1站和第N站中间

			GeoPoint pt = null;
			int arrived = busInfo.mIArrived;
			// An arrived bus sits exactly on stop mIOrder, used as a zero-based index into
			// mListResultStops.
			if (arrived == 1) { //已到站
				pt = transformToGeoP(mListResultStops.get(order).mDWeidu,mListResultStops.get(order).mDJindu);
			} else {
				// Orders at either end have no pair of stops to average, so each falls back to
				// the stop at its own end of the line.
				if(order <= 0){
					pt = transformToGeoP(mListResultStops.get(0).mDWeidu,mListResultStops.get(0).mDJindu);
				}else if(order >= mListResultStops.size()-1){
					pt = transformToGeoP(mListResultStops.get(mListResultStops.size() - 1).mDWeidu,mListResultStops.get(mListResultStops.size() - 1).mDJindu);
				}else{
					ResponseBuStopInfoBean preBean = mListResultStops.get(order - 1);
					ResponseBuStopInfoBean nextBean = mListResultStops.get(order);
					// Example with 10 stops and order 3: the bus is drawn at the average of stop 2
					// and stop 3. Order 0 uses stop 0, and order 9 or more uses stop 9.
					pt = transformToGeoP((preBean.mDWeidu + nextBean.mDWeidu) / 2,(preBean.mDJindu + nextBean.mDJindu) / 2);
				}
			}
			//地图遮盖物
			OverlayItem item1 = new OverlayItem(pt, "", "");
			item1.setMarker(getResources().getDrawable(R.drawable.bus_map));
			
			busOverlay.addItem(item1);
		}
		mMapView.getOverlays().add(busOverlay);
		mMapView.refresh();
		
		//显示用户位置
		mOverlay = new MyOverlay(getResources().getDrawable(R.drawable.bus_user),mMapView);
		mItems = new ArrayList<OverlayItem>();
		// mItems is filled from the user overlay while that overlay is still empty, because the
		// user's item is added later in animateToUserLocation.
		mItems.addAll(mOverlay.getAllItem());
		mGroundOverlay = new GroundOverlay(mMapView);
		mMapView.getOverlays().add(mOverlay);
		mMapView.refresh();
		
		// This must run after mOverlay exists, because the user's marker is added to that overlay.
		animateToUserLocation();
	}
	
	/**
	 * With a known location, the user marker is added and the map is centred on it. Without one, a
	 * location request starts, the title shows the locating text and a check is queued for 30
	 * seconds later.
	 */
	private void animateToUserLocation() {
		if(ClientManager.getInstance().mLocation != null){
			final double latitude = ClientManager.getInstance().mLocation.getLatitude();
			final double longitude = ClientManager.getInstance().mLocation.getLongitude();
			// GeoPoint takes integer microdegrees; 31.2345678 becomes 31234567, with the rest
			// truncated by the cast. No WGS84 conversion is applied here, unlike transformToGeoP.
			final GeoPoint Mylocation = new GeoPoint(
					(int) (latitude * 1000000),
					(int) (longitude * 1000000));
			OverlayItem mMyLocationItem = new OverlayItem(Mylocation, "我的位置", "");
			mOverlay.addItem(mMyLocationItem);
			mMapController.setCenter(Mylocation);
			mMapController.animateTo(Mylocation);
		}else{
			mTvTitle.setText(getString(R.string.bus_map_title_in_location));
			//开始定位
			ClientManager.getInstance().startLocation(false);
			mHandler.sendEmptyMessageDelayed(MESSAGE_LOCATION_CHECK, 30000);
		}
	
	}
	
	/**
	 * Removes the user overlay's items, the ground overlay and any open stop popup, then redraws
	 * the map.
	 */
	public void clearOverlay(View view) {
		mOverlay.removeAll();
		mGroundOverlay.removeGround(mGround);
		if (popStop != null) {
			popStop.hidePop();
		}
		mMapView.refresh();
	}

	/**
	 * Code 303 cancels the pending timeout, restores the map title and retries
	 * animateToUserLocation. Code 304 cancels the timeout and shows the failure text and a toast.
	 * When the timeout fires, failure is reported only if ClientManager still has no location.
	 */
	@Override
	public void process(Message msg){
		if(msg.what == 303){
			mHandler.removeMessages(MESSAGE_LOCATION_CHECK);
			if(mTvTitle != null){
				 mTvTitle.setText(getString(R.string.bus_map_title_map));
			}
			animateToUserLocation();
		}else if(msg.what == 304){
			mHandler.removeMessages(MESSAGE_LOCATION_CHECK);
			if(mTvTitle != null){
				mTvTitle.setText(getString(R.string.bus_map_location_fail));
			}
			MyToast.getToast(BusMapActivity.this, getString(R.string.bus_map_location_fail)).show();
		}else if(msg.what == MESSAGE_LOCATION_CHECK){
			if(ClientManager.getInstance().mLocation == null){
				if(mTvTitle != null){
					mTvTitle.setText(getString(R.string.bus_map_location_fail));
				}
				MyToast.getToast(BusMapActivity.this, getString(R.string.bus_map_location_fail)).show();
			}
		}
	}
	/**
	 * Observer callback: only ObserverData codes 303 and 304 are passed on, as empty messages to
	 * mHandler, which hands them to process.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if(data != null && data instanceof ObserverData){
			if(mHandler != null){
				ObserverData observerData = (ObserverData)data;
				int what = observerData.what;
				if(what == 303 ){
					mHandler.sendEmptyMessage(303);
				}else if(what == 304){
					mHandler.sendEmptyMessage(304);
				}
			}
		}
	}

	/**
	 * Measures the view with UNSPECIFIED specs so it takes its natural size, lays it out at the
	 * origin and returns its drawing cache. The old cache is destroyed first so a stale bitmap is
	 * not returned.
	 */
	public static Bitmap getBitmapFromView(View view) {
		view.destroyDrawingCache();
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.setDrawingCacheEnabled(true);
		Bitmap bitmap = view.getDrawingCache(true);
		return bitmap;
	}

	/**
	 * The back arrow finishes the screen with the slide-out animation. The map controller is
	 * stored here before initOverlay runs one second later, because animateToUserLocation centres
	 * the map through it.
	 */
	private void initView() {
		mIvBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.hold,R.anim.umeng_socialize_slide_out_from_bottom);
			}
		});
		mMapController = mMapView.getController();
		mMapController.enableClick(true);
		mMapController.setZoom(12);
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				initOverlay();
			}
		}, 1000);
	}
	/**
	 * Holds only the user's marker; tapping it shows a toast, and taps elsewhere on the map return
	 * false.
	 */
	public class MyOverlay extends ItemizedOverlay<OverlayItem> {

		public MyOverlay(Drawable mark, MapView mapview) {
			super(mark, mapview);
		}

		@Override
		public boolean onTap(int index) {
			MyToast.getToast(BusMapActivity.this, "我的位置").show();
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView) {
			return false;
		}
	}
	public class StopOverlay extends ItemizedOverlay{
		/**
		 * A tap on empty map closes any open stop popup and returns false.
		 */
		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView) {
			if (popStop != null) {
				popStop.hidePop();
				popStop = null;
			}
			return false;
		}
		public StopOverlay(Drawable mark, MapView mapview) {
			super(mark, mapview);
		}
		/**
		 * Item indices match mListResultStops because the items were added in that list's order.
		 * The popup is placed at the stop's converted point.
		 */
		@Override
		protected boolean onTap(int index) {
			GeoPoint pt = transformToGeoP(
					mListResultStops.get(index).mDWeidu,
					mListResultStops.get(index).mDJindu);
			showPopupOverlay(pt, mListResultStops.get(index).mStrStopName);
			return true;
		}
	}
	/**
	 * Bus markers take item taps by returning true but do nothing with them.
	 */
	public class BusOverlay extends ItemizedOverlay<OverlayItem>{
		public BusOverlay(Drawable mark, MapView mapview) {
			super(mark, mapview);
		}

		@Override
		public boolean onTap(int index) {
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView) {
			return false;
		}
		
	}

	/**
	 * Scales degrees to microdegrees, then converts the point from WGS84 to Baidu map coordinates
	 * with CoordinateConvert.
	 */
	private GeoPoint transformToGeoP(double latitude, double longtitude){
		GeoPoint pt = new GeoPoint((int) (latitude * 1e6), (int) (longtitude * 1e6));
		pt = CoordinateConvert.fromWgs84ToBaidu(pt);
		return pt;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.hold,R.anim.umeng_socialize_slide_out_from_bottom);
	}
	@Override
	protected void onDestroy() {
		// Dropping all callbacks and messages first means a pending initOverlay or location check
		// cannot run against the destroyed map view.
		mHandler.removeCallbacksAndMessages(null);
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}
	/**
	 * Each call makes a new PopupOverlay and replaces popStop, so the tap handler that hides
	 * popStop acts on the latest popup.
	 */
	public void showPopupOverlay(GeoPoint pt,String name) {
		popStop = new PopupOverlay(mMapView,null);
		View popView = getLayoutInflater().inflate(R.layout.map_stop_pop_layout, null);
		View layout = popView.findViewById(R.id.pop_layout);
		TextView tv = (TextView)popView.findViewById(R.id.tv_map_pop_stop_name);
		tv.setText(name);
		Bitmap[] bitmaps = {getBitmapFromView( layout )};
		// The rendered layout is shown at the stop's point, with 32 passed as the offset argument.
		popStop.showPopup( bitmaps, pt, 32);
	}

}
