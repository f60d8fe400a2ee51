/*
 * Searches bus lines or stops by keyword and shows the outcome in a list, or opens another screen.
 * onClick, or a tap on a listed stop, records the keyword and search kind, then startSearchRequest
 * queues a TaskGenerator on TaskManager with mHandler. process handles messages sent through
 * mHandler: 222 shows the keyboard, 221 removes the fragment, and any other code is a search
 * reply. Line replies (326) and stop replies (327) fill one of two result lists, and MyAdapter
 * shows the line list when it is non-null, else the stop list. initFragmentView registers the
 * fragment as a back-key listener, and onBackKeyDown unregisters it before the handler removes it.
 */
package com.pelneren.happybus.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelneren.base.BaseFragment;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.activity.BackKeyDownDelegate;
import com.pelneren.happybus.activity.BusLineListActivity;
import com.pelneren.happybus.activity.BusLineMapActivity;
import com.pelneren.happybus.activity.OnBackKeyDownListener;
import com.pelneren.happybus.data.BusLine;
import com.pelneren.happybus.data.RequestBean.RequestBean;
import com.pelneren.happybus.data.RequestBean.bus.RequestBusSearchBean;
import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBuStopInfoBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBusLineInfoBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBusResultLinesBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBusResultStopsBean;
import com.pelneren.happybus.task.TaskGenerator;
import com.pelneren.happybus.umeng.UmengLog;
import com.pelneren.happybus.view.MyToast;
import com.pelneren.happybus.view.SearchItem;
import com.pelneren.task.TaskManager;
import com.pelneren.trace.Logger;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class BusSearchFunctionFragment extends BaseFragment implements
		View.OnClickListener, OnBackKeyDownListener {

	@ViewInject(id = R.id.list_bus_search_page_result_function)
	ListView mListViewSearchResult;
	@ViewInject(id = R.id.ll_bus_search_page_waiting_view)
	View mWaitingView;
	@ViewInject(click = "onClick", id = R.id.et_bus_search_page_search_keyword_function)
	AutoCompleteTextView mEtKeyWord;
	@ViewInject(click = "onClick", id = R.id.btn_search_line)
	TextView mTvSearchLineBtn;
	@ViewInject(click = "onClick", id = R.id.btn_search_stop)
	TextView mTvSearchStopBtn;
	@ViewInject(click = "onClick", id = R.id.tv_search_page_function_fail_retry)
	TextView mTvRetry;

	/**
	 * Keyword of the latest search; set by onClick and by tapping a stop, reused by retry, and
	 * passed to BusLineListActivity as the stop name.
	 */
	String mStrKeyword = "";
	/**
	 * Sent with every request; only the line and stop buttons change it, so a retry or a stop tap
	 * reuses the last kind chosen.
	 */
	int mISearchKind = RequestBusSearchBean.SEARCH_KIND_LINE;
	MyAdapter mAdapter;

	/**
	 * At most one of these lists is expected to be non-null; that one decides what the adapter and
	 * item clicks work on.
	 */
	List<ResponseBusLineInfoBean> mListSearchLineResult;
	List<ResponseBuStopInfoBean> mListSearchStopsResult;

	@Override
	public void initFragmentView(View rootview) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mListViewSearchResult.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mAdapter = new MyAdapter(getActivity());
		mListViewSearchResult.setAdapter(mAdapter);
		mListViewSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				// A null line list means the rows are stops, so the tap starts a new search on
				// that stop's name with the current search kind.
				if (mListSearchLineResult != null
						&& position < mListSearchLineResult.size()) {
					Intent intent = new Intent(getActivity(),
							BusLineMapActivity.class);
					ResponseBusLineInfoBean bean = mListSearchLineResult
							.get(position);
					// Copies the result bean's fields into a BusLine, which BusLineMapActivity
					// receives under "bus_line_bean".
					BusLine mBusLine = new BusLine();
					mBusLine.setmIDirection(bean.mIDirection);
					mBusLine.setmIStopNum(bean.mIStopNum);
					mBusLine.setmStrDepartTime(bean.mStrDepartTime);
					mBusLine.setmStrEndStopName(bean.mStrEndStopName);
					mBusLine.setmStrFirstTime(bean.mStrFirstTime);
					mBusLine.setmStrLastTime(bean.mStrLastTime);
					mBusLine.setmStrLineId(bean.mStrLineId);
					mBusLine.setmStrLineName(bean.mStrLineName);
					mBusLine.setmStrLineNO(bean.mStrLineNO);
					mBusLine.setmStrStartStopName(bean.mStrStartStopName);
					intent.putExtra("bus_line_bean", mBusLine);
					getActivity().startActivity(intent);
				} else {
					//点击了某个站牌，再次进行搜索
					String mStopName = mListSearchStopsResult.get(position).mStrStopName;
					mStrKeyword = mStopName;
					startSearchRequest(mStopName);
				}
			}
		});

		// 软键盘搜索后隐藏软键盘
		mEtKeyWord.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// 66 is KeyEvent.KEYCODE_ENTER; returning false still lets the text box handle the
				// key itself.
				if (keyCode == 66 && event.getAction() == KeyEvent.ACTION_UP) {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);

					imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});
		// Puts the last keyword back when the view is rebuilt.
		mEtKeyWord.setText(mStrKeyword);
		// After 500 ms, message 222 toggles the soft keyboard and focuses the keyword box.
		mHandler.sendEmptyMessageDelayed(222, 500);
		
		((TextView)mWaitingView.findViewById(R.id.resource_watting_text)).setText("正在拼命搜索，请稍候...");
		((BackKeyDownDelegate) getActivity()).addBackKeyDownListener(this);
	}

	/**
	 * Message code posted by onBackKeyDown.
	 */
	private static int MESSAGE_REMOVE_SELF = 221;
	@Override
	public void process(Message msg) {
		Logger.logI(getTag(),"","enter BusSearchFunctionFragment progress:"+msg.what);
		if (msg.what == 222) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			if (mEtKeyWord != null) {
				mEtKeyWord.requestFocus();
			}
		}else if(msg.what == MESSAGE_REMOVE_SELF){
			// Removal goes through the handler rather than happening inside onBackKeyDown, on the
			// manager that added this fragment.
			getFragmentManager().beginTransaction().remove(this).commit();
		}else {
			// Every other code is a search reply, so the waiting view is hidden before the outcome
			// is checked.
			mWaitingView.setVisibility(View.GONE);
			Bundle bundle = msg.getData();
			int status = bundle.getInt("status");
			Logger.logI(getTag(),"","BusSearchFunctionFragment response message :"+status);
			// Status 2 reads as "not found", any other non-zero status as a network error, and
			// only 0 carries a "data" parcelable.
			if (status == 2) {
				mTvRetry.setText("您搜索的线路不存在");
				mTvRetry.setVisibility(View.VISIBLE);
				mListViewSearchResult.setVisibility(View.GONE);
			} else if (status != 0) {
				mTvRetry.setText(getString(R.string.bus_network_error));
				mTvRetry.setVisibility(View.VISIBLE);
				mListViewSearchResult.setVisibility(View.GONE);
			} else {
				ResponseBaseBean bean = bundle
						.getParcelable("data");
				if (bean != null && bean.mListData != null) {
					if (bean.mListData.isEmpty()) {
						mTvRetry.setText("您搜索的线路不存在");
						mTvRetry.setVisibility(View.VISIBLE);
						mListViewSearchResult.setVisibility(View.GONE);
					} else {
						// Only 326 and 327 update the list; a non-empty reply with any other code
						// stops after hiding the waiting view.
						if (msg.what == 326
								|| msg.what == 327) {
							Logger.logI(getTag(),"","enter BusSearchFunctionFragment progress 2");

							if (msg.what == 326) {
								// The first data element holds the whole line result; e.g. three
								// matching lines give a list of size 3 and three rows.
								ResponseBusResultLinesBean resultBean = (ResponseBusResultLinesBean) bean.mListData
										.get(0);
								mListSearchLineResult = resultBean.mListNearByLineBean;
								Logger.logI(getTag(),"","enter BusSearchFunctionFragment progress linelist:{}",mListSearchLineResult==null?0:mListSearchLineResult.size());
								// An empty branch on purpose: a non-empty list falls through to
								// the refresh below.
								if(mListSearchLineResult!=null && mListSearchLineResult.size()>0){
									//正常显示
								}else{
									mTvRetry.setText("您搜索的线路不存在");
									mTvRetry.setVisibility(View.VISIBLE);
									mListViewSearchResult.setVisibility(View.GONE);
									return;
								}
							} else {
								ResponseBusResultStopsBean stopsResultBean = (ResponseBusResultStopsBean) bean.mListData
										.get(0);
								
								// Several matching stops are listed for the user to choose from;
								// no stops but some lines means the keyword was an exact stop
								// name, so its lines open in BusLineListActivity; neither means
								// the stop was not found.
								if((stopsResultBean.mListResultStopsBean!=null && stopsResultBean.mListResultStopsBean.size()>0)||(stopsResultBean.mListResultLineBean!=null && stopsResultBean.mListResultLineBean.size()>0)){
									if(stopsResultBean.mListResultStopsBean!=null && stopsResultBean.mListResultStopsBean.size()>0){
										Logger.logI(getTag(),"","搜索站牌出现好几条记录");
										mListSearchStopsResult = stopsResultBean.mListResultStopsBean;
									}else{
										// The stop list is left unset here, so after onClick
										// cleared both lists the list refreshes empty.
										Logger.logI(getTag(),"","直接输入的是正确地站牌名字");
										//进入结果展示页面
										
										Intent intent = new Intent(getActivity(),BusLineListActivity.class);
										intent.putParcelableArrayListExtra("bus_result_lines",stopsResultBean.mListResultLineBean);
										intent.putExtra("bus_result_for_stopname", mStrKeyword);
										getActivity().startActivity(intent);
									}
								}else{
									mTvRetry.setText("您搜索的站点不存在");
									mTvRetry.setVisibility(View.VISIBLE);
									mListViewSearchResult.setVisibility(View.GONE);
									return;
								}
							}

							mAdapter.notifyDataSetChanged();
							mListViewSearchResult.setVisibility(View.VISIBLE);
						}
					}
				} else {
					// 进行错误提示
					mTvRetry.setText(getString(R.string.bus_network_error));
					mTvRetry.setVisibility(View.VISIBLE);
					mListViewSearchResult.setVisibility(View.GONE);
				}
			}

		}
	}

	@Override
	public void onClick(View v) {
		// Read before any branch, so a retry searches whatever the box holds now.
		mStrKeyword = mEtKeyWord.getText().toString();
		if (v == mTvSearchLineBtn) {
			mISearchKind = RequestBusSearchBean.SEARCH_KIND_LINE;
			startSearchRequest(mStrKeyword);
		}if (v == mTvSearchStopBtn) {
			mISearchKind = RequestBusSearchBean.SEARCH_KIND_STOP;
			startSearchRequest(mStrKeyword);
		}else if(v == mTvRetry){
			startSearchRequest(mStrKeyword);
		}
		
		// Runs after the request is queued and empties the old results so stale rows disappear
		// while waiting; a click on the keyword box itself reaches only this clearing, without a
		// search.
		if (mListSearchLineResult != null) {
			mListSearchLineResult.clear();
			mListSearchLineResult = null;
		}
		if (mListSearchStopsResult != null) {
			mListSearchStopsResult.clear();
			mListSearchStopsResult = null;
		}
		mAdapter.notifyDataSetChanged();
	}

	private void startSearchRequest(String mStrKey) {
		// A null or empty keyword only shows a toast; no request is sent and the waiting view
		// stays as it was.
		if (mStrKey != null && mStrKey.length() > 0) {
			// 隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			// getCurrentFocus() must be non-null here, since its window token is read directly.
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			mWaitingView.setVisibility(View.VISIBLE);
			mTvRetry.setVisibility(View.GONE);

			RequestBusSearchBean request = new RequestBusSearchBean(mStrKey,
					mISearchKind);

			List<RequestBean> listRequest = new ArrayList<RequestBean>();
			listRequest.add(request);
			TaskGenerator task = new TaskGenerator(mHandler, listRequest);
			// The reply comes back through mHandler to process.
			TaskManager.getInstance().addTask(task);
			
			UmengLog.searchBus(mStrKey,"search");
		} else {
			MyToast.getToast(getActivity(), "关键字不能为空");
		}
	}

	public class MyAdapter extends BaseAdapter {

		Context mContext;

		@Override
		public int getCount() {
			// Line results win over stop results; e.g. no line list and four stops gives 4 rows,
			// and no lists gives 0.
			return mListSearchLineResult != null ? mListSearchLineResult.size()
					: mListSearchStopsResult != null ? mListSearchStopsResult
							.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Called only for positions below getCount, so the list read here is non-null.
			return mListSearchLineResult != null ? mListSearchLineResult
					.get(position) : mListSearchStopsResult.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public MyAdapter(Context context) {
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SearchItem itemBar;
			// Recycled rows are reused as SearchItem, the only row type getView creates.
			if (convertView == null) {
				itemBar = new SearchItem(mContext);
			} else {
				itemBar = (SearchItem) convertView;
			}

			if (mListSearchLineResult != null) {
				itemBar.setItemData(mListSearchLineResult.get(position));
			} else {
				itemBar.setItemData(mListSearchStopsResult.get(position));
			}
			return itemBar;
		}

	}

	@Override
	public void onBackKeyDown() {
		((BackKeyDownDelegate) getActivity())
				.removeBackKeyDownListener(this);
		// Unregisters first, then defers removal to the handler as message 221.
		mHandler.sendEmptyMessage(MESSAGE_REMOVE_SELF);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout for the search page, which the injected view fields are looked up in.
		setContentView(R.layout.bus_search_page_function);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
