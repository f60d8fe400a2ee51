/*
 * Lists previously searched bus lines in reverse of their stored order. It reloads them from
 * BusManager on a worker thread each time the page is shown, and opens a line's map when it is
 * tapped. The observer is registered in onCreate. update forwards signal 3 to mHandler, and
 * process copies BusManager's history cache into historyList and refreshes the adapter and the
 * empty label. A long press puts a BusItem into delete mode. Each new BusItem gets this fragment
 * in hisFragment, and the public deleteBusLine removes a line.
 */
package com.pelneren.happybus.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelneren.base.BaseFragment;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.activity.BackKeyDownDelegate;
import com.pelneren.happybus.activity.BusLineMapActivity;
import com.pelneren.happybus.activity.OnBackKeyDownListener;
import com.pelneren.happybus.data.BusLine;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.happybus.system.BusManager;
import com.pelneren.happybus.util.ThreadPool;
import com.pelneren.happybus.view.BusItem;
import com.pelneren.trace.Logger;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * <pre>
 * 功能说明：查询历史发送路线
 * </pre>
 */
public class BusHistoryFragment extends BaseFragment implements Observer, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OnBackKeyDownListener {

    @ViewInject(id = R.id.bus_history_fragment_list, itemClick = "onItemClick", itemLongClick = "onItemLongClick")
    ListView mListView;

    @ViewInject(id = R.id.bus_history_fragment_empty)
    TextView historyEmpty;

    HistoryAdapter historyAdapter;

    ArrayList<BusLine> historyList = new ArrayList<BusLine>();

    @ViewInject(id = R.id.bus_history_fragment_waiting)
    View histroyWaitting;
    
    boolean deleteEnable;
    
    /**
     * Row currently in delete mode, or null. While it is set, cancleDelete has something to undo.
     */
    BusItem cancelItem;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusManager.getInstance().addObserver(this);
        setContentView(R.layout.bus_history_fragment);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusManager.getInstance().deleteObserver(this);
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        if (arg1 != null && arg1 instanceof ObserverData) {
            ObserverData data = (ObserverData) arg1;
            Logger.logI(getTag(), "enter receive history data", "", "receive history");
            int signal = data.what;
            // Only signal 3 carries history. Clock signals 0 to 2 are ignored here.
            if (signal == 3) {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(signal);
                }
            }
        }
    }

    @Override
    public void process(Message msg) {
        if (msg != null) {
            switch (msg.what) {
                case 3:
                    if (histroyWaitting != null) {
                        histroyWaitting.setVisibility(View.GONE);
                    }
                    
                    // An empty or null cache leaves the previous rows in place rather than
                    // clearing them.
                    ArrayList<BusLine> historyMap = BusManager.getInstance().getHistroyBusLineCache();
                    if (historyMap != null && !historyMap.isEmpty()) {
                        historyList.clear();
                        historyList.addAll(historyMap);
                    }

                    if (historyAdapter != null) {
                        historyAdapter.notifyDataSetChanged();
                    }
                    break;
            }
            // Runs for any non-null message, so the empty label follows historyList after every
            // refresh.
            showEmpty(historyList.isEmpty());
        }
    }

    private void showEmpty(boolean show) {
        if (historyEmpty != null) {
            historyEmpty.setVisibility(show ? View.VISIBLE : View.GONE);
        }

    }

    private void initHistoryView() {
        historyAdapter = new HistoryAdapter();
        mListView.setAdapter(historyAdapter);

        ((TextView) histroyWaitting.findViewById(R.id.resource_watting_text))
                .setText(getString(R.string.bus_history_waitting));
        // setUserVisibleHint skips loading while mListView is still null. The page therefore loads
        // here if it was already visible when its view was built.
        if (getUserVisibleHint()) {
            getData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Unlike the clock page, this reloads every time the page is shown, even if rows are
        // already present.
        if (isVisibleToUser && mListView != null) {
            Logger.logI(getTag(), "", "enter isVisibleTouser:" + isVisibleToUser);
            getData();
        }
    }

    @Override
    public void initFragmentView(View rootView) {
        initHistoryView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //进入详情
        Intent intent = new Intent(getActivity(), BusLineMapActivity.class);
        // Positions are reversed onto list indices. For example, with 5 lines, position 0 opens
        // index 4, the last element. There is no header view here, so no further offset is needed.
        intent.putExtra("bus_line_bean",
                historyList.get(historyList.size() - 1 - position));
        startActivity(intent);

    }

    class HistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return historyList.size();
        }

        @Override
        public Object getItem(int position) {
            return historyList.get(historyList.size() - 1 - position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // hisFragment is set only on new views, because recycled views already carry it.
            BusItem item = convertView == null ? new BusItem(getActivity()) : (BusItem) convertView;
            if (convertView == null) {
                item.hisFragment = BusHistoryFragment.this; 
            }
            item.setBusLine(historyList.get(historyList.size() - 1 - position));
            return item;
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press while a row is in delete mode only cancels that mode. Returning true stops
        // an item click from following.
        if (!cancleDelete()) {
            if (view instanceof BusItem) {
                BusItem busItem = (BusItem) view;
                cancelItem = busItem;
                cancelItem.setDeleting(true);
                deleteEnable = false;
                historyAdapter.notifyDataSetChanged();
            }

            ((BackKeyDownDelegate)getActivity()).addBackKeyDownListener(this);
        }
        return true;
    }
    
    /**
     * <pre>
     * 功能说明：取消删除状态
     * </pre>
     */
    private boolean cancleDelete() {
        boolean cancled = false;
        if (cancelItem != null) {
            deleteEnable = false;
            cancelItem.setDeleting(false);
            historyAdapter.notifyDataSetChanged();
            cancelItem = null;
            cancled = true;
            ((BackKeyDownDelegate)getActivity()).removeBackKeyDownListener(this);
        }
        return cancled;
    }
    
    /**
     * <pre>
     * 功能说明：删除历史记录
     * </pre>
     */
    public void deleteBusLine(BusLine line) {
        cancleDelete();
        if (line != null) {
            historyList.remove(line);
            if (historyAdapter != null) {
                historyAdapter.notifyDataSetChanged();
            }
            showEmpty(historyList.isEmpty());
            
            BusManager.getInstance().removeHistoryBusLine(line);
        }
    }

    @Override
    public void onBackKeyDown() {
        cancleDelete();
    }
    
    /**
     * Hides the empty label while loading. The result comes back as signal 3 through update.
     */
    void getData() {
        showEmpty(false);
        ThreadPool.getInstance().submitTask(new Runnable() {

            @Override
            public void run() {
                BusManager.getInstance().getHistroyBusLineTask();
            }

        });
    }

}
