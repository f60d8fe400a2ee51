/*
 * Finds bus stops near the device's current location and lists them; tapping a stop asks the
 * server for the lines that serve it and opens them in a list screen. Location comes from the
 * shared ClientManager, which this fragment observes. The location codes, the map search callbacks
 * and the server task all report back as message codes that process() turns into view changes.
 * process() switches among the waiting view, the failure text and the list, and mArrayPointInfo
 * backs the adapter. Delayed messages bound each wait: 15 seconds for a location and 20 seconds
 * for the nearby search.
 */
package com.pelneren.happybus.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.pelneren.base.BaseFragment;
import com.pelneren.base.BaseView;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.MyApplication;
import com.pelneren.happybus.R;
import com.pelneren.happybus.activity.BusLineListActivity;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.happybus.data.RequestBean.RequestBean;
import com.pelneren.happybus.data.RequestBean.bus.RequestBusSearchBean;
import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBusResultStopsBean;
import com.pelneren.happybus.system.ClientManager;
import com.pelneren.happybus.system.NetworkManager;
import com.pelneren.happybus.task.TaskGenerator;
import com.pelneren.happybus.umeng.UmengLog;
import com.pelneren.happybus.view.MyToast;
import com.pelneren.happybus.view.PullToRefreshView;
import com.pelneren.task.TaskManager;
import com.pelneren.trace.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

@SuppressLint("NewApi")
public class BusNearByStopFragment extends BaseFragment implements Observer,
		View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

	/**
	 * Private message codes for the handler. They share one what space with SEARCH_FINISHED,
	 * SEARCH_FAIL and the task result 327, so every code must stay distinct.
	 */
	private static final int MESSAGE_LOCATION_FINISH = 1003;
	private static final int MESSAGE_LOCATION_CHECK = 1004;
	private static final int MESSAGE_IS_SEARCH_TIMEOUT = 1005;
	/**
	 * Posted by MySearchListener and startSearch(): a finished message carries the filtered stop
	 * list in obj, and a failure carries a string resource id in arg1.
	 */
	public static int SEARCH_FINISHED = 801;
	public static int SEARCH_FAIL = 802;

	@ViewInject(id = R.id.bus_nearby_stop_waiting_view)
	View mViewWaiting;

	@ViewInject(id = R.id.bus_nearby_stop_fragment_pullToRefreshView)
	PullToRefreshView mPullRefreshView;

	@ViewInject(id = R.id.list_bus_nearby_stop)
	ListView mListViewNearByStop;

	@ViewInject(click = "onClick", id = R.id.tv_bus_nearby_stop_fail_retry)
	TextView mTvFailInfo;

	/**
	 * Stops from the last successful nearby search. It is null until the first search, replaced on
	 * success, and cleared on failure, on timeout or when a new visible wait starts. Both the
	 * adapter and the item click listener index into it.
	 */
	ArrayList<MKPoiInfo> mArrayPointInfo;

	MKMapViewListener mMapListener = null;
	MKSearch mSearch = null;
	MyAdapter mAdapter;
	MyApplication app;
	/**
	 * Name of the stop last tapped, kept so the line-search result can pass it on as the stop name
	 * extra.
	 */
	String mStrKeyword = "";

	@Override
	public void initFragmentView(View view) {
		// Registered first so location codes reach update(); onDestroy() removes it again.
		ClientManager.getInstance().addObserver(this);
		app = (MyApplication) this.getActivity().getApplication();
		// The map manager lives on the application and is created only once. initSearch() below
		// needs it, so this block must run before that call.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(getActivity()
					.getApplicationContext());
			app.mBMapManager.init(new MyApplication.MyGeneralListener());
		}
        
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mListViewNearByStop.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mAdapter = new MyAdapter(this.getActivity());
		mListViewNearByStop.setAdapter(mAdapter);

		// 列表点击查询线路
		mListViewNearByStop
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// position indexes mArrayPointInfo directly, which matches the adapter's
						// one row per element.
						mStrKeyword = mArrayPointInfo.get(position).name;
						startSearchLineRequest(mStrKeyword);
					}
				});

		mPullRefreshView.setOnHeaderRefreshListener(this);
		mPullRefreshView.setOnFooterRefreshListener(this);

		// The search object must exist before the location request, because a location that is
		// already known leads straight to startSearch(), which uses mSearch.
		initSearch();

		startLocationAndRequestData(true);
	}

	/**周边站点列表的view可见时的处理*/
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Before the views are injected, mTvFailInfo is null and nothing happens here.
		if (isVisibleToUser) {
			Logger.logI(getTag(), "BusNearByStopFragment", "enter setUserVisibleHint isVisible");
			// 查询失败可见的时候
			if (mTvFailInfo != null && mTvFailInfo.getVisibility() == View.VISIBLE) {
				// 开始定位
				startLocationAndRequestData(true);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters before teardown so ClientManager stops calling update() on this fragment.
		ClientManager.getInstance().deleteObserver(this);
		if (mSearch != null) {
			mSearch.destory();
		}
		super.onDestroy();
	}

	@Override
	public void process(Message msg) {
		// Messages that arrive after the fragment is detached are dropped, since every branch
		// touches views or resources.
		if (!this.isDetached()) {
			if (msg.what == MESSAGE_LOCATION_FINISH) {
				TextView tv = (TextView) mViewWaiting
						.findViewById(R.id.resource_watting_text);
				tv.setText(getString(R.string.bus_waitting_nearby_stop_data));
				// The location is read again here rather than carried in the message; if it is
				// null, startSearch() posts a location failure.
				startSearch(ClientManager.getInstance().mLocation);
			} else if (msg.what == MESSAGE_LOCATION_CHECK) {
				// This check fires 15 seconds after a location request even if a location arrived
				// in the meantime, and a non-null location makes it do nothing.
				if (ClientManager.getInstance().mLocation == null) {
					mTvFailInfo.setText(getString(R.string.bus_location_fail));
					mTvFailInfo.setVisibility(View.VISIBLE);
					mViewWaiting.setVisibility(View.GONE);
				}
			} else if (msg.what == SEARCH_FINISHED) {
				// Cancels the pending 20-second timeout so it cannot override this result.
				mHandler.removeMessages(MESSAGE_IS_SEARCH_TIMEOUT);
				mArrayPointInfo = (ArrayList<MKPoiInfo>) msg.obj;
				mPullRefreshView.onHeaderRefreshComplete();
				mViewWaiting.setVisibility(View.GONE);
				mListViewNearByStop.setVisibility(View.VISIBLE);
				mTvFailInfo.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
			} else if (msg.what == SEARCH_FAIL) {
				mHandler.removeMessages(MESSAGE_IS_SEARCH_TIMEOUT);
				String reason = getString(msg.arg1);
				mPullRefreshView.onHeaderRefreshComplete();
				// Earlier stops are cleared so that a later retry starts from an empty list.
				if (mArrayPointInfo != null) {
					mArrayPointInfo.clear();
					mAdapter.notifyDataSetChanged();
				}
				mViewWaiting.setVisibility(View.GONE);
				mTvFailInfo.setText(reason);
				mTvFailInfo.setVisibility(View.VISIBLE);
				mListViewNearByStop.setVisibility(View.GONE);
			} else if (msg.what == MESSAGE_IS_SEARCH_TIMEOUT) {
				// 4: 下拉刷新头部正在刷新
				if (mViewWaiting.getVisibility() == View.VISIBLE
						|| mPullRefreshView.getHeadFreshState() == 4) {
					// The timeout acts only while a wait is still showing, so it cannot hide a
					// list that is already displayed.
					mPullRefreshView.onHeaderRefreshComplete();
					if (mArrayPointInfo != null) {
						mArrayPointInfo.clear();
						mAdapter.notifyDataSetChanged();
					}
					mViewWaiting.setVisibility(View.GONE);
					mTvFailInfo.setText(getString(R.string.bus_nearby_stop_timeout));
					mTvFailInfo.setVisibility(View.VISIBLE);
					mListViewNearByStop.setVisibility(View.GONE);
				}
			} else {
				// 327: 站点线路查询任务的结果
				if (msg.what == 327) {
					if (mViewWaiting != null) {
						mViewWaiting.setVisibility(View.GONE);
					}
					Bundle bundle = msg.getData();
					// Status 0 means the task succeeded; any other value shows a network error
					// toast.
					int status = bundle.getInt("status");
					if (status != 0) {
						MyToast.getToast(getActivity(),
								getString(R.string.bus_network_error)).show();
					} else {
						ResponseBaseBean responseBean = bundle
								.getParcelable("data");
						if (responseBean != null
								&& responseBean.mListData.size() > 0) {
							// Only the first response element is read, and its line list must be
							// non-empty before the line screen opens.
							ResponseBusResultStopsBean resultData = (ResponseBusResultStopsBean) responseBean.mListData
									.get(0);
							if (resultData.mListResultLineBean != null
									&& resultData.mListResultLineBean.size() > 0) {
								// Example: if tapping a stop returns 3 lines, BusLineListActivity
								// opens with those 3 lines and the tapped stop name.
								Intent intent = new Intent(this.getActivity(),
										BusLineListActivity.class);
								intent.putParcelableArrayListExtra(
										"bus_result_lines",
										resultData.mListResultLineBean);
								intent.putExtra(
										"bus_result_for_stopname",
										mStrKeyword);
								this.getActivity().startActivity(intent);
								mViewWaiting.setVisibility(View.GONE);
							} else {
								MyToast.getToast(
										getActivity(),
										getString(R.string.bus_lineInStop_data_not_found)).show();
							}
						} else {
							MyToast.getToast(getActivity(), getString(R.string.bus_get_data_fail)).show();
						}
					}
				}
			}
		}
	}

	@Override
	public void update(Observable observable, Object o) {
		// 定位结果监听
		if (o != null && o instanceof ObserverData && mHandler != null) {
			ObserverData data = (ObserverData) o;
			if (data.what == 303) {
				mHandler.sendEmptyMessage(MESSAGE_LOCATION_FINISH);
			} else if (data.what == 304) {
				mHandler.sendEmptyMessage(MESSAGE_LOCATION_CHECK);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// 重新定位查询
		if (v == mTvFailInfo) {
			startLocationAndRequestData(true);
		}
	}

	/**开始定位和请求数据*/
	private void startLocationAndRequestData(boolean isShowWaiting) {
		// 获取地理经纬度 进行查询
		if (isShowWaiting) {
			// With isShowWaiting true (first load, retry, or becoming visible) the list is emptied
			// and the waiting view is shown. A pull refresh passes false, so the current stops
			// stay on screen.
			mTvFailInfo.setVisibility(View.GONE);
			mViewWaiting.setVisibility(View.VISIBLE);
			mListViewNearByStop.setVisibility(View.GONE);
			if (mArrayPointInfo != null) {
				mArrayPointInfo.clear();
				mAdapter.notifyDataSetChanged();
			}
		}

		if (ClientManager.getInstance().mLocation == null) {
			// 如果location 为null 则重新定位
			ClientManager.getInstance().startLocation(false);
			TextView tv = (TextView) mViewWaiting
					.findViewById(R.id.resource_watting_text);
			tv.setText(getString(R.string.bus_waitting_nearby_location));
			// If no location has arrived after 15 seconds, MESSAGE_LOCATION_CHECK shows the
			// location failure; a location that arrives earlier comes in through update() instead.
			mHandler.sendEmptyMessageDelayed(MESSAGE_LOCATION_CHECK, 15000);
		} else {
			// A cached location skips the request and goes straight to the nearby search.
			mHandler.sendEmptyMessage(MESSAGE_LOCATION_FINISH);
		}
	}

	/**
	 * Asks the server for the lines serving the tapped stop. The task reports back through
	 * mHandler, and process() handles the result as code 327.
	 */
	private void startSearchLineRequest(String keyWord) {
		mTvFailInfo.setVisibility(View.GONE);
		mViewWaiting.setVisibility(View.VISIBLE);
		// An empty name sends no request and only shows a toast.
		if (keyWord.length() > 0) {
			RequestBusSearchBean requestBean = new RequestBusSearchBean(
					keyWord, RequestBusSearchBean.SEARCH_KIND_STOP);
			List<RequestBean> lisRequestBeans = new ArrayList<RequestBean>();
			lisRequestBeans.add(requestBean);
			TaskGenerator task = new TaskGenerator(mHandler, lisRequestBeans);
			TaskManager.getInstance().addTask(task);
			UmengLog.searchBus(keyWord, "line_click");
		} else {
			mViewWaiting.setVisibility(View.GONE);
			MyToast.getToast(getActivity(), "被选择的线路出错啦!").show();
		}
	}

	/**按当前位置搜索附近的公交站点*/
	private void startSearch(BDLocation curLocation) {
		// Without a location, the failure takes the same SEARCH_FAIL path as a search error.
		if (curLocation == null) {
			Message msg = new Message();
			msg.what = SEARCH_FAIL;
			msg.arg1 = R.string.bus_location_fail;
			mHandler.sendMessage(msg);
		} else {
			// 如果网络不通就返回网络错误
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The reachability check runs off the calling thread. It posts SEARCH_FAIL
					// only when the network is unreachable and isConnectedDifi() is also false,
					// and the map search below starts either way.
					if (!NetworkManager.getInstance().isReachable()) {
						if (!NetworkManager.getInstance().isConnectedDifi()) {
							Message msg = new Message();
							msg.what = SEARCH_FAIL;
							msg.arg1 = R.string.bus_network_error;
							mHandler.sendMessage(msg);
						}
					}
				}
			}).start();

			Logger.logI(getTag(), "", "开始获取附近站点信息");
			// Latitude and longitude are scaled by 1E6 and truncated to int for GeoPoint, so 30.5
			// and 120.25 become 30500000 and 120250000; 5000 is the search radius.
			mSearch.poiSearchNearBy("公交站", new GeoPoint(
					(int) (curLocation.getLatitude() * 1E6),
					(int) (curLocation.getLongitude() * 1E6)), 5000);
			// 设置成不论是否网络连接正常都在20秒后提示
			mHandler.sendEmptyMessageDelayed(MESSAGE_IS_SEARCH_TIMEOUT, 20*1000);
		}
	}

	/**
	 * Binds a new MKSearch to the shared map manager, with MySearchListener receiving its results;
	 * app must already be set.
	 */
	public void initSearch() {
		mSearch = new MKSearch();
		MySearchListener listener = new MySearchListener();
		mSearch.init(app.mBMapManager, listener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_nearby_stop_fragment);
	}

	/**
	 * One row of the list, built from the result cell layout, showing a stop's name. A null stop
	 * leaves the text the recycled row already had.
	 */
	public class BusStopCell extends BaseView {
		@ViewInject(id = R.id.tv_bus_nearby_stop_result_cell)
		private TextView stopName;

		public void setBusStop(MKPoiInfo pointInfo) {
			if (pointInfo != null) {
				stopName.setText(pointInfo.name);
			}
		}

		public BusStopCell(Context context) {
			super(context, null, R.layout.bus_nearby_stop_result_cell);
		}
	}

	/**
	 * Reads mArrayPointInfo directly, so every change to that list must be followed by
	 * notifyDataSetChanged(). A null list counts as empty, and the constructor ignores its
	 * context.
	 */
	public class MyAdapter extends BaseAdapter {

		public MyAdapter(Context context) {
		}

		@Override
		public int getCount() {
			return mArrayPointInfo != null ? mArrayPointInfo.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mArrayPointInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BusStopCell cell = null;
			if (convertView == null) {
				cell = new BusStopCell(BusNearByStopFragment.this.getActivity());
			} else {
				// The cast holds because getView never returns anything but a BusStopCell.
				cell = (BusStopCell) convertView;
			}
			cell.setBusStop(mArrayPointInfo.get(position));
			return cell;
		}

	}

	/**
	 * Only the nearby POI result drives the screen; the other callbacks just log their error code.
	 */
	public class MySearchListener implements MKSearchListener {

		@Override
		public void onGetPoiResult(MKPoiResult res, int type, int error) {
			Message msg = new Message();
			Logger.logI(getTag(), "", "stop search listener onGetPoiResult return :" + error);
			// A null result, a null POI list or any non-zero error counts as failure, and every
			// code other than 2 maps to the generic data failure text.
			if (res == null || res.getAllPoi() == null || error != 0) {
				msg.what = SEARCH_FAIL;
				// 2: 网络连接错误
				if (error == 2) {
					msg.arg1 = R.string.bus_network_error;
				} else {
					msg.arg1 = R.string.bus_get_data_fail;
				}
				if (res != null) {
					Logger.logI(getTag(), "", "stop search listener onGetPoiResult size :{}", res.getAllPoi() == null ? 0 : res.getAllPoi().size());
				}
			} else {
				// Example: 6 stops, 2 of them with bicycle names, give a list of 4. If every stop
				// is filtered out, the empty list still counts as success and an empty list is
				// shown.
				ArrayList<MKPoiInfo> newInfo = new ArrayList<MKPoiInfo>();
				for (MKPoiInfo pointInfo : res.getAllPoi()) {
					// 剔除站点名中包含有“自行车”的字眼的站点
					if (!pointInfo.name.contains("自行车")) {
						newInfo.add(pointInfo);
					}
				}
				// The new list travels with the message; process() swaps it in for SEARCH_FINISHED
				// and refreshes the adapter at once, so the list never changes unnotified.
				msg.obj = newInfo;
				msg.what = SEARCH_FINISHED;
			}
			mHandler.sendMessage(msg);
		}

		@Override
		public void onGetAddrResult(MKAddrInfo res, int error) {
			Logger.logI(getTag(), "", "stop search listener onGetAddrResult return :" + error);
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
			Logger.logI(getTag(), "", "stop search listener onGetDrivingRouteResult return :" + error);
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
			Logger.logI(getTag(), "", "stop search listener onGetTransitRouteResult return :" + error);
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
			Logger.logI(getTag(), "", "stop search listener onGetWalkingRouteResult return :" + error);
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult result, int iError) {
			Logger.logI(getTag(), "", "stop search listener onGetBusDetailResult return :" + iError);
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
			Logger.logI(getTag(), "", "stop search listener onGetSuggestionResult return :" + arg1);
		}

		@Override
		public void onGetPoiDetailSearchResult(int type, int iError) {
		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult result, int type,
				int error) {
			Logger.logI(getTag(), "", "stop search listener onGetShareUrlResult return :" + error);
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Footer pulls end at once without loading anything, because the list holds a single
		// nearby search result.
		mPullRefreshView.onFooterRefreshComplete();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A header pull reruns location and search without clearing the list, and a finished,
		// failed or timed-out search ends the header refresh.
		startLocationAndRequestData(false);
	}

}
