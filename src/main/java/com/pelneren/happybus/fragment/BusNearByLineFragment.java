/*
 * Shows the bus lines near the device's current location and lets the user flip a line to its
 * opposite direction, remembering that choice. initFragmentView registers with ClientManager as an
 * observer and calls startLocationAndRequestData, which either waits for a location fix or posts
 * MESSAGE_LOCATION_FINISH. process() then calls startRequest, which queues a TaskGenerator holding
 * mHandler, and the reply is handled in process() as message 324. mListBusLineInfoAll keeps every
 * returned line in both directions, while mListBusLineInfo, which the adapter reads, keeps one
 * direction per line number, chosen through SharedPreferences.
 */
package com.pelneren.happybus.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.pelneren.base.BaseFragment;
import com.pelneren.base.BaseView;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.activity.BusLineMapActivity;
import com.pelneren.happybus.data.BusLine;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.happybus.data.RequestBean.RequestBean;
import com.pelneren.happybus.data.RequestBean.bus.RequestBusGetNearByLinesBean;
import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBusLineInfoBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBusResultLinesBean;
import com.pelneren.happybus.system.ClientManager;
import com.pelneren.happybus.task.TaskGenerator;
import com.pelneren.happybus.umeng.UmengLog;
import com.pelneren.happybus.util.UtilHelper;
import com.pelneren.happybus.view.PullToRefreshView;
import com.pelneren.task.TaskManager;
import com.pelneren.trace.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The lint suppression covers setLayerType, which initFragmentView guards with a runtime SDK
 * version check.
 */
@SuppressLint("NewApi")
public class BusNearByLineFragment extends BaseFragment implements Observer,View.OnClickListener,PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener{
	
	@ViewInject(id = R.id.list_bus_search_nearby_line)
	ListView mListViewNearByLine;
	@ViewInject(id= R.id.bus_nearby_line_fragment_waiting)
	View mViewWaitting;
	/**
	 * The click attribute routes taps on the failure text to onClick, which reloads from scratch.
	 */
	@ViewInject(click="onClick",id= R.id.tv_bus_search_page_nearby_line_fail_info)
	TextView mTvFailInfo;
	@ViewInject(id= R.id.bus_nearby_line_fragment_pullToRefreshView)
	PullToRefreshView mPullRefreshView;
	
	
	MyAdapter mAdapter;
	/**
	 * Names the preferences file whose keys are line numbers; a stored "1" marks a line shown in
	 * direction 1. Also reused as a log tag.
	 */
	private static String  SHARE_PREFERENCES_SWITCH_LINE="share_preferences_switch_line";
	private  static final int MESSAGE_LOCATION_FINISH =0x03eb;
	private  static final int MESSAGE_LOCATION_CHECK =0x03ec;
	/**
	 * Replaced, not mutated, when a reply arrives, so the adapter and item listener must read it
	 * through this field each time.
	 */
	private List<ResponseBusLineInfoBean> mListBusLineInfo=new ArrayList<ResponseBusLineInfoBean>();
	//存下所有的，包括调过的
	private List<ResponseBusLineInfoBean> mListBusLineInfoAll=new ArrayList<ResponseBusLineInfoBean>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.bus_search_page_nearby_line);
		
	}
	@Override
	public void initFragmentView(View view) {
		
		ClientManager.getInstance().addObserver(this);
		mAdapter=new MyAdapter(getActivity());
		mListViewNearByLine.setAdapter(mAdapter);
		mListViewNearByLine.setOnItemClickListener(onItemClickListener);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mListViewNearByLine.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
		
		//下拉刷新
		mPullRefreshView.setOnHeaderRefreshListener(this);
		mPullRefreshView.setOnFooterRefreshListener(this);
		
		
		// First load passes true so the waiting view shows and any old rows are cleared.
		startLocationAndRequestData(true);
	}
	@Override
	public void process(Message msg) {
		
		if(msg.what==MESSAGE_LOCATION_FINISH){
			((TextView)mViewWaitting.findViewById(R.id.resource_watting_text)).setText(getString(R.string.bus_waitting_nearby_data));
			startRequest(ClientManager.getInstance().mLocation);
		}else if(msg.what==303){
			((TextView)mViewWaitting.findViewById(R.id.resource_watting_text)).setText(getString(R.string.bus_waitting_nearby_data));
			// Event 303 arrives from update(); a request is only sent while the waiting view is
			// up, so later location events do not re-query once a list or failure is shown.
			if(mViewWaitting.getVisibility()==View.VISIBLE){
				//如果没有收到网络返回，则继续使用上次定位
				startRequest(ClientManager.getInstance().mLocation);
			}
		}else if(msg.what==MESSAGE_LOCATION_CHECK){
			Logger.logI("location check", "", "location check message received");
			// Runs 20 seconds after a location start, or at once for event 304; if there is still
			// no fix, the failure text is shown and tapping it retries.
			if(ClientManager.getInstance().mLocation==null){
				Logger.logI("location check", "", "location check message received location 为空");
				mTvFailInfo.setVisibility(View.VISIBLE);
				mTvFailInfo.setText(getString(R.string.bus_location_fail));
				mViewWaitting.setVisibility(View.GONE);
				
			}
		}else if(msg.what==324){
			//得到数据
			Logger.logI("nearby line request start", "", "nearby line request data is returned");
			mViewWaitting.setVisibility(View.GONE);
			if(mPullRefreshView!=null)
				mPullRefreshView.onHeaderRefreshComplete();
			// The bundle carries an int "status", where 0 means success, and a parcelable "data".
			Bundle b=msg.getData();
			// cleanListView empties only the displayed list; mListBusLineInfoAll keeps its old
			// contents until the next successful reply.
			if(b.getInt("status")!=0)
			{
				//失败
				cleanListView();
				mTvFailInfo.setText(getString(R.string.bus_network_error));
				mTvFailInfo.setVisibility(View.VISIBLE);
				Logger.logI("nearby line request start", "", "bus_network_error");
			}else{
				ResponseBaseBean data=b.getParcelable("data");
				if(data==null||data.mListData==null||data.mListData.isEmpty()){
					//data挂了
					mTvFailInfo.setText(getString(R.string.bus_get_data_fail));
		            mTvFailInfo.setVisibility(View.VISIBLE);
		            Logger.logI("nearby line request start", "", "bus_get_data_fail");
				}else{
					// Only the first element of mListData is read, cast to the lines result type.
					ResponseBusResultLinesBean lines=(ResponseBusResultLinesBean)data.mListData.get(0);
					if(lines.mListNearByLineBean==null||lines.mListNearByLineBean.isEmpty()){
						//数据没有
						mTvFailInfo.setText(getString(R.string.bus_have_no_line_data));
			            mTvFailInfo.setVisibility(View.VISIBLE);
			            Logger.logI("nearby line request start", "", "bus_have_no_line_data");
					}else{
						if(!mListBusLineInfo.isEmpty()||!mListBusLineInfoAll.isEmpty()){
							mListBusLineInfoAll.clear();
							mListBusLineInfo.clear();
						}
						mListBusLineInfoAll.addAll(lines.mListNearByLineBean);
						mListBusLineInfo=	dealBusResultLinesBean(lines);
						mAdapter.notifyDataSetChanged();
						mListViewNearByLine.setVisibility(View.VISIBLE);
					}
				}
				
			}
		}
	}
	
	@Override
	public void update(Observable arg0, Object arg1) {
		// Observer events are not handled here but re-sent to mHandler, where process() does the
		// view work; 304 is mapped to an immediate location check.
		if(arg1!=null&&arg1 instanceof ObserverData&&mHandler!=null){
			ObserverData od=(ObserverData) arg1;
			if(od.what==303)
				mHandler.sendEmptyMessage(303);
			else if(od.what==304){
				mHandler.sendEmptyMessage(MESSAGE_LOCATION_CHECK);
			}
		}
	}
	
	
	/**
	 * With clear false, as from pull-to-refresh, the current rows stay on screen until the new
	 * reply replaces them.
	 */
	private void startLocationAndRequestData(boolean clear){
		Logger.logI(getTag(), "", "enter startLocationAndRequestData");
		if(clear){
			mTvFailInfo.setVisibility(View.GONE);
			mViewWaitting.setVisibility(View.VISIBLE);
			mListViewNearByLine.setVisibility(View.GONE);
			mListBusLineInfo.clear();
			mListBusLineInfoAll.clear();
			mAdapter.notifyDataSetChanged();
		}
		
		// No fix yet: a location start is requested and MESSAGE_LOCATION_CHECK is scheduled; a fix
		// reported meanwhile reaches process() as event 303.
		if(ClientManager.getInstance().mLocation==null)
		{
			ClientManager.getInstance().startLocation(false);
			((TextView)mViewWaitting.findViewById(R.id.resource_watting_text)).setText(getString(R.string.bus_waitting_nearby_location));
			// 20 秒后检查是否定位成功
			mHandler.sendEmptyMessageDelayed(MESSAGE_LOCATION_CHECK, 20000L);
		}else{
			mHandler.sendEmptyMessage(MESSAGE_LOCATION_FINISH);
		}
	}
	
    /**
     * location must be non-null, since its coordinates are read directly. Longitude is passed
     * before latitude, each turned into a decimal string by concatenation.
     */
    private void startRequest(BDLocation location){
    	
    		Logger.logI("nearby line request start", "", "nearby line request start with location:"+location.getLatitude()+"  ;  "+location.getLongitude());
    		RequestBean mRequestBean=new RequestBusGetNearByLinesBean(""+location.getLongitude(),""+location.getLatitude());
    		List<RequestBean> mListRequesBean=new ArrayList<RequestBean>();
    		mListRequesBean.add(mRequestBean);
    		TaskGenerator tg=new TaskGenerator(mHandler, mListRequesBean);
    		TaskManager.getInstance().addTask(tg);
    
    	
    }
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		
		super.setUserVisibleHint(isVisibleToUser);
		// mTvFailInfo is checked for null because the hint can change before views are injected;
		// becoming visible retries only when a failure is showing.
		if (isVisibleToUser) {
			Logger.logI(getTag(), "BusNearByLineFragment", "enter setUserVisibleHint isVisible");
			if(mTvFailInfo!=null&&mTvFailInfo.getVisibility()==View.VISIBLE)
				startLocationAndRequestData(true);
		}
	}
	
	
	/**
	 * position indexes the displayed list, so the opened line is whichever direction is currently
	 * shown; its fields are copied into a BusLine and passed as the "bus_line_bean" extra.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(mListBusLineInfo!=null){
				Intent intent=new Intent(getActivity(),BusLineMapActivity.class);
				ResponseBusLineInfoBean linfo= mListBusLineInfo.get(position);
				BusLine bus=new BusLine();
				bus.setmIDirection(linfo.mIDirection);
				bus.setmIStopNum(linfo.mIStopNum);
				bus.setmStrDepartTime(linfo.mStrDepartTime);
				bus.setmStrEndStopName(linfo.mStrEndStopName);
				bus.setmStrFirstTime(linfo.mStrFirstTime);
				bus.setmStrLastTime(linfo.mStrLastTime);
				bus.setmStrLineId(linfo.mStrLineId);
				bus.setmStrLineName(linfo.mStrLineName);
				bus.setmStrLineNO(linfo.mStrLineNO);
				bus.setmStrStartStopName(linfo.mStrStartStopName);
				intent.putExtra("bus_line_bean", bus);
			    getActivity().startActivity(intent);
			    UmengLog.searchBus(bus.getmStrLineName(), "line_click");
			}
		}
	};
	
	/**
	 * The constructor ignores its context; count and items come straight from the fragment's
	 * mListBusLineInfo field.
	 */
	public class MyAdapter extends BaseAdapter{

		
		public MyAdapter(Context context) {
			
		}

		@Override
		public int getCount() {
			return mListBusLineInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return mListBusLineInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Logger.logD("xxxx", "getView", "pos"+position);
			// Rows are recycled: a new cell is built only when no convertView is offered, and
			// setBusLine then overwrites every field it shows.
			if(convertView==null){
				convertView=new BusLineCell(getActivity());
			}
			((BusLineCell)convertView).setBusLine(position);
			return convertView;
		}
	}
	@Override
	public void onClick(View v) {
		if(v==mTvFailInfo)
		{
		   //失败重新加载
		   startLocationAndRequestData(true);
		}
	}
	
	public class BusLineCell extends BaseView{

		public BusLineCell(Context context) {
			super(context, null,R.layout.bus_search_page_nearby_line_cell);
		}

		@ViewInject(id=R.id.tv_bus_nearby_line_name )
		private TextView busName;
		
		@ViewInject(id=R.id.tv_bus_nearby_line_cell_text_one)
		private TextView tvStartAndEndStop;
		
		@ViewInject(id=R.id.tv_bus_nearby_line_cell_text_two)
		private TextView tvPromote;
		
		@ViewInject(id=R.id.tv_bus_nearby_line_cell_text_three)
		private TextView tvCarlist;
		
		@ViewInject(id=R.id.iv_search_bar_nearby_line_switch)
		private ImageView ivSwitch;
		
		
		
		/**
		 * Font size depends on the name length after a trailing "路" is stripped. For example,
		 * "K101" has four characters and no Chinese, so it gets 20sp, while "1" gets 32sp.
		 */
		public void setBusLine(int pos)
		{
			ResponseBusLineInfoBean lineInfo=	mListBusLineInfo.get(pos);
			if(lineInfo!=null)
			{
				String lName=lineInfo.mStrLineName==null?"":lineInfo.mStrLineName;
				if(lName!=null){
					if(lName.endsWith("路"))
					lName=lName.substring(0,lName.length()-1);
				}
				if(lName.length()>3){
					if(UtilHelper.isHaveChina(lName))
						busName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
					else
					    busName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
				}else if(lName.length()==3){
					if(UtilHelper.isHaveChina(lName))
						busName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
					else
						busName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26.0f);
				}else
					busName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32.0f);
				Logger.logI("View", "", "line name :"+lName+" and size:"+lName.length());
				busName.setText(lName);
				tvStartAndEndStop.setText(lineInfo.mStrStartStopName+" >> "+lineInfo.mStrEndStopName);
				
				String carlist="";
				List<String> listCar=lineInfo.mListNearCarlist;
				// A first entry of "-2" or "-1" is a status marker. Otherwise, at most four
				// entries are shown, i from 0 to 3, each as stops away, with "0" shown as arrived.
				// For example, ["0","3","5","7","9"] gives "已到站 3站 5站 7站 ". listCar must not be
				// null.
				if(listCar.size()>0){
					if("-2".equals(listCar.get(0))) {
						carlist="暂无到站数据";
						tvPromote.setVisibility(View.GONE);
					}
					
					else if("-1".equals(listCar.get(0))){
						carlist="尚未发车";
						tvPromote.setVisibility(View.GONE);
					}
					else{
						tvPromote.setVisibility(View.VISIBLE);
						for(int i =0;i<listCar.size();i++)
						{
							if(i>3)
								break;
							if("0".equals(listCar.get(i)))
								carlist+=("已到站"+" ");
							else
							    carlist+=(listCar.get(i)+"站"+" ");
						}
					}
				}else{
					tvPromote.setVisibility(View.GONE);
					carlist="暂无数据";
				}
				tvCarlist.setText(carlist);
			
				
				// The switch icon appears only when mListBusLineInfoAll has the same line number
				// with a different direction.
				if(isHaveOpsiteDirectionLine(lineInfo))
					ivSwitch.setVisibility(View.VISIBLE);
				else
					ivSwitch.setVisibility(View.GONE);
				
				// The row position is kept in the tag because recycled cells get a new listener,
				// and the click reads the position at click time.
				ivSwitch.setTag(Integer.valueOf(pos));
				ivSwitch.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Integer tag=(Integer) v.getTag();
						int _pos=tag.intValue();
						ResponseBusLineInfoBean lineInfo=	mListBusLineInfo.get(_pos);
						ResponseBusLineInfoBean opposite=findOpsiteDirectionLine(lineInfo);
						if(opposite!=null)
						{
							// The opposite entry replaces the current one in place, so row order
							// is unchanged; the stored preference makes the next reply pick the
							// same direction.
							mListBusLineInfo.remove(_pos);
							mListBusLineInfo.add(_pos, opposite);
							storeOrDeleteSwitchLineInPreference(opposite);
							mAdapter.notifyDataSetChanged();
						}
						
					}
				});
			}
		}

		
		
	}
	
	
	/**
	 * Line numbers that occur two or more times keep only the entry whose direction is 1 when a
	 * preference exists, or 0 otherwise; single entries are kept whatever their direction. The
	 * local list shadows the field of the same name.
	 */
	private List<ResponseBusLineInfoBean> dealBusResultLinesBean(ResponseBusResultLinesBean curLinesaop)
	{
		List<ResponseBusLineInfoBean> mListBusLineInfo=new ArrayList<ResponseBusLineInfoBean>();
		if(curLinesaop!=null&&curLinesaop.mListNearByLineBean.size()>0){
			
			Logger.logI(SHARE_PREFERENCES_SWITCH_LINE, "", "nearby return list size :"+curLinesaop.mListNearByLineBean.size());
			
			for(ResponseBusLineInfoBean line:curLinesaop.mListNearByLineBean){
				
				boolean needSwith=isInPreference(line);
				int direction=needSwith?1:0;
				
				if(hasDouble(curLinesaop.mListNearByLineBean,line)){
					if(line.mIDirection==direction){
						Logger.logI(SHARE_PREFERENCES_SWITCH_LINE, "", "nearby return list add in:"+line.mStrLineName);
						mListBusLineInfo.add(line);
					}
				}else{
					mListBusLineInfo.add(line);
					Logger.logI(SHARE_PREFERENCES_SWITCH_LINE, "", "nearby return list add in:"+line.mStrLineName);
				}
			}
			
		}
			
		return mListBusLineInfo;
		
		
	}
	
	/**
	 * The count includes linfo itself when it is in the list, so true means at least one other
	 * entry shares its line number.
	 */
	private boolean hasDouble(List<ResponseBusLineInfoBean> list,ResponseBusLineInfoBean linfo)
	{
		boolean hasDouble=false;
        int i=0;
		for(ResponseBusLineInfoBean line:list){
			if(linfo.mStrLineNO.equals(line.mStrLineNO)){
				i++;
			}
		}
		
		if(i>=2)
			hasDouble=true;
		
		 return hasDouble;
	}
	
	/**
	 * 锁定调换方向的线路,如果调换，保存在perferences中
	 */
	private void storeOrDeleteSwitchLineInPreference(final ResponseBusLineInfoBean linfo){
		
		
		// Direction 1 is stored as "1", and switching back to 0 removes the key, so the file only
		// lists lines shown in direction 1. commit writes synchronously.
		SharedPreferences mSharedPreferences = getActivity().getSharedPreferences(SHARE_PREFERENCES_SWITCH_LINE, 0);
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        
        if(linfo.mIDirection==1)//switched
            mEditor.putString(linfo.mStrLineNO, "1");
        else
             mEditor.remove(linfo.mStrLineNO);
        
        
        mEditor.commit(); 
	}
	
	private boolean isInPreference(final ResponseBusLineInfoBean linfo){
		
		SharedPreferences mSharedPreferences = getActivity().getSharedPreferences(SHARE_PREFERENCES_SWITCH_LINE, 0);
		
		// Any stored value other than the literal "null" counts as switched.
		if(mSharedPreferences.getString(linfo.mStrLineNO, "null").equals("null"))
			return false;
		else 
			return true;
	}
	
	private void cleanListView(){
		if(mListBusLineInfo==null||mListBusLineInfo.isEmpty())
			return;
		
		mListBusLineInfo.clear();
		// notifyDataSetInvalidated is used rather than notifyDataSetChanged after emptying the
		// rows.
		mAdapter.notifyDataSetInvalidated();
	}
	
	/*
	 * 查到对方方向的
	 */
	private ResponseBusLineInfoBean findOpsiteDirectionLine(final ResponseBusLineInfoBean curLines){
		// Returns the first entry in the full list with the same line number and a different
		// direction, or null if there is none.
		ResponseBusLineInfoBean oldLines=null;
			for(ResponseBusLineInfoBean m:mListBusLineInfoAll){
				if(curLines.mStrLineNO.equals(m.mStrLineNO)){
					if(curLines.mIDirection!=m.mIDirection){
						oldLines=m;
						break;
					}
				}
			}
		return oldLines;
	}
	
	/*
	 * 是否有对方方向的
	 */
	private boolean isHaveOpsiteDirectionLine(final ResponseBusLineInfoBean curLines){
		// Uses the same test as findOpsiteDirectionLine, but only reports whether a match exists.
		boolean isHave=false;
			for(ResponseBusLineInfoBean m:mListBusLineInfoAll){
				if(curLines.mStrLineNO.equals(m.mStrLineNO)){
					if(curLines.mIDirection!=m.mIDirection){
						isHave=true;
						break;
					}
				}
			}
		return isHave;
	}
	@Override
	public void onDestroy() {
		// Removes this fragment from the ClientManager singleton's observers so no further events
		// are sent to it.
		ClientManager.getInstance().deleteObserver(this);
		super.onDestroy();
	}
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// There is no paging, so a footer pull is closed at once.
		mPullRefreshView.onFooterRefreshComplete();
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Refreshes without clearing, keeping the rows visible; the header is closed when the
		// reply arrives in process().
		startLocationAndRequestData(false);
	}
	
	
	
}
