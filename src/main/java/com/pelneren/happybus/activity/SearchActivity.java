/*
 * Lets the user search bus lines by keyword and hand a chosen line back to the calling screen as
 * the activity result. A search starts from the search button, the retry text or the Enter key,
 * and each path goes through startSearchLineRequest, which clears the old results, shows the
 * waiting view and queues one line-search request on the task manager. The result comes back to
 * process through mHandler, which either fills the list through the adapter or shows a not-found
 * or network-error message in the retry text. Tapping a list row returns that line and finishes.
 */
package com.pelneren.happybus.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelneren.base.BaseActivity;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.adapter.SearchAdapter;
import com.pelneren.happybus.data.RequestBean.RequestBean;
import com.pelneren.happybus.data.RequestBean.bus.RequestBusSearchBean;
import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBusLineInfoBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBusResultLinesBean;
import com.pelneren.happybus.task.TaskGenerator;
import com.pelneren.happybus.view.MyToast;
import com.pelneren.task.TaskManager;
import com.pelneren.trace.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 公交线路搜索界面
 * 
 */
public class SearchActivity extends BaseActivity {
    
    @ViewInject(id = R.id.clock_search_btn, click = "onClick")
    ImageView mSearchBtn;
    @ViewInject(id = R.id.tv_search_page_activity_fail_retry, click = "onClick")
    TextView mTvRetry;
    
    @ViewInject(id = R.id.clock_search_auto)
    AutoCompleteTextView autoText;
    @ViewInject(id = R.id.clock_search_list, itemClick = "onItemClick")
    ListView mLineView;
     /**
      * Rows shown by mLineAdapter; process replaces this reference with the returned list, so
      * onItemClick indexes whatever list was last delivered.
      */
     List<ResponseBusLineInfoBean> mLineList = new ArrayList<ResponseBusLineInfoBean>();
    SearchAdapter mLineAdapter;
    @ViewInject(id = R.id.clock_search_waiting)
    View waitting;
    /**
     * Keyword read on each click, so the retry text repeats the search with whatever text is in
     * the box at that moment.
     */
    String mStrKeyword = "";

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance closes itself at once instead of rebuilding, so no search state has
        // to survive a restore.
        if (savedInstanceState != null) {
            finish();
        } else {
            setContentView(R.layout.clock_search);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// On API 11 and above the list view is drawn in a software layer.
				mLineView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
            
            ((TextView)waitting.findViewById(R.id.resource_watting_text)).setText("正在搜索中···");
            mLineAdapter = new SearchAdapter(this, mLineList, false);
            mLineView.setAdapter(mLineAdapter);
            autoText.setOnKeyListener(new View.OnKeyListener() {
                
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key release starts a search, so one press of Enter sends one
                    // request rather than two.
                    if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
                        startSearchLineRequest(autoText.getText().toString());
                    }
                    // Returning false leaves the key event for the text view's own handling.
                    return false;
                }
            });
        }
    }

    /**
     * 任务异步调用完毕处理入口
     * */
    @Override
    public void process(Message msg) {
        //更新视图
        if (waitting != null) {
            // The waiting view is hidden first, whatever the outcome, so no branch below leaves it
            // spinning.
            waitting.setVisibility(View.GONE);
        }
        
        Bundle data = msg.getData();
        int status = data.getInt("status");
        // Status 2 means the line was not found; any other non-zero status is shown as a network
        // error, and only status 0 goes on to read the response.
        if(status==2){
            mTvRetry.setText("您搜索的线路不存在");
            mTvRetry.setVisibility(View.VISIBLE);
            mLineView.setVisibility(View.GONE);
            return ;
        }else if(status!=0){
            mTvRetry.setText(getString(R.string.bus_network_error));
            mTvRetry.setVisibility(View.VISIBLE);
            mLineView.setVisibility(View.GONE);
            return;            
        }
        
        //显示可用结果功能入口
        ResponseBaseBean responseBaseBean = data.getParcelable("data");
        // A missing response or missing list counts as a network error, while a present but empty
        // list counts as not found.
        if (responseBaseBean != null && responseBaseBean.mListData != null) {
            if (responseBaseBean.mListData.isEmpty()) {
                mTvRetry.setText("您搜索的线路不存在");
                mTvRetry.setVisibility(View.VISIBLE);
                mLineView.setVisibility(View.GONE);
            } else {
                // 列表类型填上列表
                if (msg.what == 326) {
                    // The first response item is cast to the line-result bean and its line list is
                    // what gets shown.
                    List<ResponseBusLineInfoBean> lines = ((ResponseBusResultLinesBean) responseBaseBean.mListData
                            .get(0)).mListNearByLineBean;
                    if (lines != null && lines.size() > 0) {
                        Logger.logI("SearchActivity", "", "search result returned :"+lines.size());
                        // The field takes the response list itself, so the next search clears this
                        // same list.
                        mLineList = lines;
                        if (mLineAdapter != null) {
                            Logger.logI("SearchActivity", "", "search result returned enter  mLineAdapter.setDataList :");
                            mLineAdapter.setDataList(mLineList);
                            mLineView.setVisibility(View.VISIBLE);
                            waitting.setVisibility(View.GONE);
                        }
                    } else {
                        mTvRetry.setText("您搜索的线路不存在");
                        mTvRetry.setVisibility(View.VISIBLE);
                        mLineView.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            mTvRetry.setText(getString(R.string.bus_network_error));
            mTvRetry.setVisibility(View.VISIBLE);
            mLineView.setVisibility(View.GONE);
        }
    }

    /**
     * 页面上的控键点击处理入口
     * */
    public void onClick(View view){
        mStrKeyword = autoText.getText().toString();
        if (view == mSearchBtn) {
            startSearchLineRequest(mStrKeyword);
        } else if (view == mTvRetry) { // 重新加载
            startSearchLineRequest(mStrKeyword);
        }
    }
    
    private void startSearchLineRequest(String strKeyword){
        // 没有关键字不搜索
        if (TextUtils.isEmpty(strKeyword)) {
            MyToast.getToast(this, "关键字不能为空");
            return;
        }
        // 清除数据
        if (mLineList != null) {
            // Old rows are cleared and the adapter notified before the request, so stale results
            // never show beside the waiting view.
            mLineList.clear();
            if (mLineAdapter != null) {
                mLineAdapter.notifyDataSetChanged();
            }
        }
        
        //隐藏输入法
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // 显示等待页面
        waitting.setVisibility(View.VISIBLE);
        mTvRetry.setVisibility(View.GONE);
        
        // 搜索线路
        if (strKeyword.length() > 0) {
            // The request asks for the line kind of search; a one-item request list is wrapped in
            // a task that posts its reply to mHandler, which lands in process.
            RequestBusSearchBean bean = new RequestBusSearchBean(strKeyword, RequestBusSearchBean.SEARCH_KIND_LINE);
            List<RequestBean> requestBeanList = new ArrayList<RequestBean>();
            requestBeanList.add(bean);
            TaskGenerator task = new TaskGenerator(mHandler, requestBeanList);
            TaskManager.getInstance().addTask(task);
        }
    }
    public void onItemClick(AdapterView<?> parent, View view, int position, long id ){
        Intent intent = new Intent();
        intent.setClass(this, ClockEditActivity.class);
        // The position indexes mLineList, which matches the adapter's rows after setDataList; the
        // chosen line goes back under the key bus_line_extra with RESULT_OK.
        intent.putExtra("bus_line_extra", mLineList.get(position));
        setResult(RESULT_OK, intent);
        finish();
    }

}
