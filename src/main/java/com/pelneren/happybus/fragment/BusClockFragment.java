/*
 * Shows the user's bus reminder clocks in a list, lets the user add, edit, switch or delete one,
 * and loads them on a worker thread the first time the page becomes visible with no clocks shown.
 * BusManager is observed here. update forwards signals 0, 1 and 2 as empty messages to mHandler,
 * and process copies BusManager's clock cache into clockList, refreshes the adapter and sets the
 * empty label. A long press puts one row into delete mode. A second long press, a row tap, an
 * ACTION_UP outside the rows, the back key or confirming the delete dialog leaves that mode.
 * initFragmentView must run first, since it creates clockAdapter and registers the observer.
 */
package com.pelneren.happybus.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelneren.base.BaseFragment;
import com.pelneren.base.BaseView;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.activity.BackKeyDownDelegate;
import com.pelneren.happybus.activity.ClockEditActivity;
import com.pelneren.happybus.activity.OnBackKeyDownListener;
import com.pelneren.happybus.data.ClockInfo;
import com.pelneren.happybus.data.ObserverData;
import com.pelneren.happybus.system.BusManager;
import com.pelneren.happybus.util.ThreadPool;
import com.pelneren.happybus.view.CustomDialog;
import com.pelneren.happybus.view.MySwitch;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * <pre>
 * 功能说明：闹钟设置相关显示
 * </pre>
 */
public class BusClockFragment extends BaseFragment implements View.OnClickListener, Observer,
        AdapterView.OnItemLongClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, OnBackKeyDownListener {

    /**
     * Intent extra key under which editClock hands the clock being edited to ClockEditActivity.
     */
    public static final String CLOCK_EDIT_EXTRA = "clock_edit_extra";
    /**
     * Intent extra giving ClockEditActivity its mode: 1 comes from the new-clock view and 0 from
     * editClock for an existing clock.
     */
    public static final String CLOCK_TAG = "clock_tag";
    
    /**
     * Rows shown by ClockAdapter. process replaces them only when BusManager's cache is non-empty,
     * so an empty cache leaves the previous rows in place. Its emptiness also decides whether
     * setUserVisibleHint starts a load.
     */
    ArrayList<ClockInfo> clockList = new ArrayList<ClockInfo>();
    
    @ViewInject(id = R.id.bus_clock_fragment_list, itemClick = "onItemClick", itemLongClick = "onItemLongClick")
    ListView mListView;
    
    @ViewInject(id = R.id.bus_clock_fragment_empty)
    TextView clockEmpty;

    @ViewInject(click = "onClick", id = R.id.bus_clock_fragment_newclock_view)
    View newClock;

    ClockAdapter clockAdapter;

    /**
     * Waiting view that covers the list until a signal 2 message hides it.
     */
    @ViewInject(id = R.id.bus_clock_fragment_waiting)
    View clockWaitting;

    /**
     * Set to false when a row enters delete mode, so the ACTION_UP that ends the long press arms
     * it in onTouch instead of cancelling. The next ACTION_UP outside the rows then cancels; a tap
     * on a row is left to onItemClick.
     */
    boolean deleteEnable;
    
    /**
     * Row currently in delete mode, or null. While it is non-null this fragment is also registered
     * as the activity's back key listener, and cancleDelete undoes both.
     */
    ClockItem cancelItem;
    
    @Override
    public void onClick(View v) {
        if (v == newClock) {
            //进入添加闹钟界面
            Intent intent = new Intent(getActivity(), ClockEditActivity.class);
            intent.putExtra(CLOCK_TAG, 1);
            startActivity(intent);
        }

    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A load starts only while the list is empty, so returning to a tab that already shows
        // clocks does not reload. The result arrives later through update, and showEmpty(false)
        // keeps the empty label hidden meanwhile.
        if (isVisibleToUser && clockList.isEmpty()) {
            //获取闹钟
            showEmpty(false);
            ThreadPool.getInstance().submitTask(new Runnable() {

                @Override
                public void run() {
                    BusManager.getInstance().getClockListTask();
                }

            });
        }
    }
    

    @Override
    public void update(Observable arg0, Object arg1) {
        if (arg1 != null && arg1 instanceof ObserverData) {
            ObserverData data = (ObserverData) arg1;

            int signal = data.what;
            // Only signals 0, 1 and 2 concern clocks, and any other value is ignored (the history
            // page reacts to 3). If mHandler is null the signal is dropped.
            if (signal == 2 || signal == 1 || signal == 0) {
                if (mHandler != null)
                    mHandler.sendEmptyMessage(signal);
            }

        }
    }

    @Override
    public void process(Message msg) {
        if (msg != null) {
            ArrayList<ClockInfo> clocks =BusManager.getInstance().getClockCache();
            // All three signals copy the cache the same way, and only signal 2 also hides the
            // waiting view. For example, if the cache is empty and clockList was empty too,
            // nothing is copied and the empty label is shown below.
            switch (msg.what) {
                case 0:
                    if (clocks != null && !clocks.isEmpty()) {
                        clockList.clear();
                        clockList.addAll(clocks);
                    }
                    break;
                case 1:
                    if (clocks != null && !clocks.isEmpty()) {
                        clockList.clear();
                        clockList.addAll(clocks);
                    }
                    break;
                case 2:
                    if (clockWaitting != null) {
                        clockWaitting.setVisibility(View.GONE);
                    }
                    if (clocks != null && !clocks.isEmpty()) {
                        clockList.clear();
                        clockList.addAll(clocks);
                    }

                    break;

                default:
                    break;
            }
            if (clockAdapter != null) {
                clockAdapter.notifyDataSetChanged();
            }
            // Runs for every non-null message, including unknown ones, so the label always matches
            // clockList after a refresh.
            showEmpty(clockList.isEmpty());
        }

    }
    
    private void showEmpty(boolean show) {
        if (clockEmpty != null) {
            clockEmpty.setVisibility(show ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Positions map one to one onto clockList indices. The ListView's header row is not counted
     * here.
     */
    class ClockAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return clockList.size();
        }

        @Override
        public Object getItem(int position) {
            return clockList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast relies on every recycled view having been made by this adapter as a
            // ClockItem.
            ClockItem item = convertView == null ? new ClockItem(getActivity()) : (ClockItem) convertView;
            // The delete-mode flag belongs to the view object, and setClcok applies it to
            // whichever clock is bound to that view.
            item.setClcok(clockList.get(position));
            return item;
        }

    }

    /**
     * One list row with a time label, an on/off switch, the line name and a delete button. The
     * switch and the delete button are never visible at the same time.
     */
    private class ClockItem extends BaseView implements MySwitch.OnChangedListener, View.OnClickListener {
        public ClockItem(Context context) {
            super(context, null, R.layout.bus_clock_item);

            clockSwitch.setOnChangedListener(this);
        }

        @ViewInject(id = R.id.bus_clock_item_time_label)
        private TextView clockTimeLabel;

        @ViewInject(id = R.id.bus_clock_item_switch)
        private MySwitch clockSwitch;

        @ViewInject(id = R.id.bus_clock_item_line_name)
        private TextView clockLineName;
        
        @ViewInject(click = "onClick", id = R.id.bus_clock_item_delete_btn)
        private ImageView clockDelete;

        private ClockInfo clockInfo;
        
        private boolean isDeleting;

        /**
         * Shows the clock's time as two-digit hour and minute, for example hour 7 and minute 5
         * become "07:05". A null clock is stored but the row's texts are left unchanged.
         */
        public void setClcok(ClockInfo clock) {
            this.clockInfo = clock;
            if (clock != null) {
                int hour = clock.getAlarmHour();
                int minute = clock.getAlarmMinute();
                String result = formatTwo(hour) + ":" + formatTwo(minute);
                if (!TextUtils.isEmpty(result)) {
                    clockTimeLabel.setText(result);
                }
                clockLineName.setText("\u5019\u8f66\u7ebf\u8def : " + clock.getBusLine());
                clockSwitch.setChecked(clock.isAlarmOn());
                
                // In delete mode the delete button replaces the switch.
                clockSwitch.setVisibility(isDeleting ? View.GONE : View.VISIBLE);
                clockDelete.setVisibility(isDeleting ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Pads single digits with a leading zero, so 5 gives "05" and 12 stays "12".
         */
        private String formatTwo(int source) {
            return source < 10 ? "0" + source : String.valueOf(source);
        }

        @Override
        public void OnChanged(View view, boolean checkState) {
            // The mapping is inverted: checked stores 0 and unchecked stores 1. The clock is then
            // saved through BusManager like an edit, so the switch survives a restart.
            int alarmSwitch = checkState ? 0 : 1;
            clockInfo.setAlarmSwitch(alarmSwitch);
            BusManager.getInstance().modifyClock(BusManager.CLOCK_EDIT, clockInfo);
        }

        @Override
        public void onClick(View v) {
            
            if (clockInfo != null) {
                // The delete button only opens a confirmation dialog, and nothing is removed until
                // the user confirms.
                if (v == clockDelete) {
                    showDeleteTip(clockInfo);
                }
            }
        }
        
        /**
         * Only stores the flag. It takes effect at the next setClcok, which is why callers follow
         * it with notifyDataSetChanged.
         */
        public void setDeleting(boolean isDeleting) {
            this.isDeleting = isDeleting;
        }
        
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // If a row is already in delete mode, this long press only cancels it. Returning true
        // consumes the long press so that no item click follows it.
        if (!cancleDelete()) {
            if (view instanceof ClockItem) {
                ClockItem clockItem = (ClockItem) view;
                cancelItem = clockItem;
                cancelItem.setDeleting(true);
                deleteEnable = false;
                // Redraws the rows so setClcok swaps the switch for the delete button. The
                // fragment then registers for the back key so that back leaves delete mode.
                clockAdapter.notifyDataSetChanged();

                ((BackKeyDownDelegate)getActivity()).addBackKeyDownListener(this);
            }
        }
        return true;
    }

    // 此处解决点击任何地方时清楚删除按钮
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap first leaves delete mode if a row is in it, and only opens the editor when there
        // was nothing to cancel. The clock is read from the tapped row, so the header's offset in
        // position does not matter.
        if (!cancleDelete() && view instanceof ClockItem) {
            //进入详情
            ClockItem item = (ClockItem) view;
            ClockInfo info = item.clockInfo;
            editClock(info);
        }
    }

    /**
     * Returns true only when a row was in delete mode. It clears that state, redraws the list and
     * unregisters the back key listener. The activity must implement BackKeyDownDelegate.
     */
    private boolean cancleDelete() {
        boolean cancled = false;
        if (cancelItem != null) {
            deleteEnable = false;
            cancelItem.setDeleting(false);
            clockAdapter.notifyDataSetChanged();
            cancelItem = null;
            cancled = true;
            ((BackKeyDownDelegate)getActivity()).removeBackKeyDownListener(this);
        }
        return cancled;
    }
    
    /**
     * Removes the clock from the shown list first and then asks BusManager to delete it. Removal
     * uses ClockInfo's equality to find the row.
     */
    private void deleteClock(ClockInfo clock) {
        if (clock != null && !clockList.isEmpty()) {
            clockList.remove(clock);
            if (clockAdapter != null) {
                clockAdapter.notifyDataSetChanged();
            }
            showEmpty(clockList.isEmpty());
            
            BusManager.getInstance().deleteClock(clock);
        }
    }
    
    /**
     * Does nothing for a null clock. Otherwise it opens ClockEditActivity in edit mode (tag 0)
     * with the clock attached.
     */
    private void editClock(ClockInfo oldClock) {
        if (oldClock != null) {
            Intent intent = new Intent(getActivity(), ClockEditActivity.class);
            intent.putExtra(CLOCK_TAG, 0);
            intent.putExtra(CLOCK_EDIT_EXTRA, oldClock);
            startActivity(intent);
        }
    }

    /**
     * Example: a long press sets deleteEnable to false, and the finger lifting takes the else
     * branch and sets it to true. A later ACTION_UP at a point where pointToPosition gives
     * INVALID_POSITION then cancels. Returning false lets the ListView still handle every event.
     */
    @Override
    public boolean onTouch(View arg0, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (deleteEnable && mListView.pointToPosition((int) event.getX(), (int) event.getY())
                        == AdapterView.INVALID_POSITION) {
                    deleteEnable = false;
                    cancleDelete();
                } else {
                    deleteEnable = true;
                }

                break;

            default:
                break;
        }
        return false;
    }
    
    /**
     * Adds a one-pixel header line as a top divider, so ListView positions are one higher than
     * adapter positions. It also attaches the touch listener used to leave delete mode, and sets
     * the waiting text.
     */
    private void initClockView() {
        clockAdapter = new ClockAdapter();
        TextView tv2 = new TextView(getActivity());
        android.widget.AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, 1);
        tv2.setLayoutParams(params);
        tv2.setBackgroundResource(R.drawable.list_line);
        mListView.addHeaderView(tv2);
        mListView.setAdapter(clockAdapter);
        mListView.setOnTouchListener(this);

        ((TextView) clockWaitting.findViewById(R.id.resource_watting_text))
                .setText(R.string.bus_clock_waitting);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bus_clock_fragment);
    }
    
    @Override
    public void initFragmentView(View rootView) {
        initClockView();
        // Registered here and removed in onDestroy, so updates can only arrive after the views
        // exist.
        BusManager.getInstance().addObserver(this);
    }

    @Override
    public void onBackKeyDown() {
        cancleDelete();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusManager.getInstance().deleteObserver(this);
    }
    
    /**
     * Asks the user before deleting. OK leaves delete mode and then deletes the clock, while
     * Cancel only closes the dialog and leaves delete mode on. A touch outside the dialog does not
     * close it.
     */
    private void showDeleteTip(final ClockInfo clock) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle(null)
                .setMessage(getString(R.string.dialog_clock_delete_tip))
                .setNegativeButton(R.string.str_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(R.string.str_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                cancleDelete();
                                deleteClock(clock);
                                dialog.dismiss();
                            }
                        });
        CustomDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

}
