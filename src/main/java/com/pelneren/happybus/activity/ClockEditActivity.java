/*
 * Edits an existing bus reminder clock or creates a new one, depending on the "clock_tag" intent
 * extra: 0 loads a ClockInfo from "clock_edit_extra" and fills the line, station and time views,
 * while 1 makes a fresh ClockInfo with the picker set to now. The line is picked through
 * SearchActivity for a result. The station is picked by queuing a stop-list request through
 * TaskManager, whose reply fills a popup list in process(). The tags on the line and station views
 * act as "chosen" flags. OK checks them, writes the time, weekdays, line, station and stop order
 * into the clock, and hands it with clockTag to BusManager.modifyClock.
 */
package com.pelneren.happybus.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelneren.base.BaseActivity;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.adapter.SearchAdapter;
import com.pelneren.happybus.data.ClockInfo;
import com.pelneren.happybus.data.RequestBean.RequestBean;
import com.pelneren.happybus.data.RequestBean.bus.RequestBusLineMapAndBusBean;
import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBuStopInfoBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBusLineInfoBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBusLineMapAndBusBean;
import com.pelneren.happybus.system.BusManager;
import com.pelneren.happybus.task.TaskGenerator;
import com.pelneren.happybus.umeng.UmengLog;
import com.pelneren.happybus.view.CustomProgressDialog;
import com.pelneren.happybus.view.MyTimePicker;
import com.pelneren.happybus.view.MyToast;
import com.pelneren.task.TaskManager;
import com.pelneren.trace.Logger;

import java.util.ArrayList;
import java.util.List;

public class ClockEditActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Request code for SearchActivity; onActivityResult matches it and reads the chosen line from
	 * BUS_LINE_EXTRA.
	 */
	public static final int BUS_LINE_CODE = 0x22;
	public static final String BUS_LINE_EXTRA = "bus_line_extra";

	@ViewInject(id = R.id.clock_edit_bus_line_name)
	TextView clockBusLineName;
	@ViewInject(click = "onClick", id = R.id.clock_edit_bus_line)
	TextView clockBusLine;
	@ViewInject(id = R.id.clock_edit_bus_station)
	TextView clockBusStation;
	@ViewInject(id = R.id.clock_edit_time_picker)
	MyTimePicker timePicker;
	@ViewInject(id = R.id.clock_edit_station_view)
	View clockBusStationFather;

	@ViewInject(click = "onClick", id = R.id.clock_edit_back)
	View editBack;
	@ViewInject(click = "onClick", id = R.id.clock_edit_bus_station_select)
	View clockBusStationSelect;

	@ViewInject(click = "onClick", id = R.id.clock_edit_cancel_btn)
	Button cancelBtn;
	@ViewInject(click = "onClick", id = R.id.clock_edit_ok_btn)
	Button okBtn;

	ClockInfo clock;
	/**
	 * Index 0..6 runs Monday to Sunday and is used both as the view tag and as the ClockInfo
	 * weekday index.
	 */
	final int weekdayIds[] = new int[] { R.id.clock_edit_bus_mon,
			R.id.clock_edit_bus_tue, R.id.clock_edit_bus_wen,
			R.id.clock_edit_bus_thu, R.id.clock_edit_bus_fri,
			R.id.clock_edit_bus_sta, R.id.clock_edit_bus_sun, };
	TextView weekdayViews[] = new TextView[weekdayIds.length];
	int clockTag;
	ResponseBusLineInfoBean lineBean;
	SearchAdapter mStopAdapter;
	List<ResponseBuStopInfoBean> mListStopInBusLine = new ArrayList<ResponseBuStopInfoBean>();
	/**
	 * -1 means no stop chosen; modifyClock copies it into the clock only when it is 0 or more.
	 */
	int mIStopOrder = -1;
	Dialog progressDialog = null;
	ListView mStopListView;
	PopupWindow popupWindow;
	/**
	 * True while a stop request is pending, so repeated taps on station select queue no extra
	 * tasks. process() resets it.
	 */
	boolean requestBusStop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		// When recreated from saved state the activity just closes. super gets null, so the
		// framework restores nothing either way.
		if (savedInstanceState != null) {
			finish();
		} else {
			setContentView(R.layout.clock_edit);
			overridePendingTransition(R.anim.umeng_socialize_slide_in_from_bottom, R.anim.hold);
			// getClockInfo must run before initWeekdayView, which reads the weekday states from
			// clock.
			getClockInfo();
			initWeekdayView();
			initStopListView();

		}
	}

	private void initStopListView() {

		// The popup and list view are built once, but the adapter is recreated on each call over
		// the current list.
		if (popupWindow == null) {
			mStopListView = (ListView) getLayoutInflater().inflate(
					R.layout.clock_edit_list, null);
			mStopListView.setFocusable(true);
			popupWindow = new PopupWindow(mStopListView,
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(true);

			mStopListView.setOnItemClickListener(this);

			mStopListView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Back while the popup shows only dismisses the popup and consumes the key.
					if ((keyCode == KeyEvent.KEYCODE_BACK)
							&& popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
						return true;
					} else {
						return false;
					}
				}
			});

		}
		mStopAdapter = new SearchAdapter(this, mListStopInBusLine, true);
		mStopListView.setAdapter(mStopAdapter);

	}

	private void getClockInfo() {
		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra defaults to 0, edit mode.
			clockTag = intent.getIntExtra("clock_tag", 0);
			switch (clockTag) {
			case 0: // 编辑已有闹钟
				clock = (ClockInfo) intent
						.getSerializableExtra("clock_edit_extra");

				// A line bean is rebuilt from the saved clock so station selection can re-request
				// stops for the same line number and direction without searching again.
				lineBean = new ResponseBusLineInfoBean();
				lineBean.mStrLineNO = clock.getBusLineNO();
				lineBean.mStrLineName = clock.getBusLine();
				lineBean.mStrEndStopName = clock.getTerminalStation();
				lineBean.mIDirection = clock.getmDirection();

				// 记录当前站点
				mIStopOrder = clock.getmOrder();

				String strBusLine = clock.getBusLine();
				if (!TextUtils.isEmpty(strBusLine)) {

					clockBusLineName.setText(lineBean.mStrLineName);
					clockBusLineName.setVisibility(View.VISIBLE);

					// With end stop S the label becomes a space, a newline, then 开往 followed by S;
					// the tag marks the line as chosen.
					strBusLine = " " + '\n' + "开往" + lineBean.mStrEndStopName;
					clockBusLine.setText(strBusLine);
					clockBusLine.setTag(true);
				}
				String strStation = clock.getBusStation();
				if (!TextUtils.isEmpty(strStation)) {
					clockBusStation.setTextColor(getResources().getColor(
							R.color.color_54667f));
					clockBusStation.setText(strStation);
					clockBusStation.setTag(true);
				}
				timePicker.setHourValue(clock.getAlarmHour());
				timePicker.setMinuteValue(clock.getAlarmMinute());
				break;
			case 1: // 新建闹钟
				clock = new ClockInfo();
				timePicker.setTimeToNow();
				break;

			default:
				break;

			}
		}
	}

	private void initWeekdayView() {
		for (int i = 0; i < weekdayIds.length; i++) {
			weekdayViews[i] = (TextView) findViewById(weekdayIds[i]);
			weekdayViews[i].setTag(i);
			weekdayViews[i].setOnClickListener(weekdayClickListener);
			weekdayViews[i].setSelected(clock.getWeekdayState(i));
		}
	}

	View.OnClickListener weekdayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the weekday index set in initWeekdayView; the toggled selected state is
			// what modifyClock stores on OK.
			if (v.getTag() != null) {
				int index = (Integer) v.getTag();
				if (index >= 0 && index < weekdayIds.length) {
					weekdayViews[index]
							.setSelected(!weekdayViews[index].isSelected());
				}
			}
		}
	};

	@Override
	public void process(Message msg) {
		// Any reply, success or failure, closes the progress dialog and clears requestBusStop so a
		// new request can start.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		requestBusStop = false;
		Bundle bundle = msg.getData();
		ResponseBaseBean responseBean = bundle
				.getParcelable("data");
		if (responseBean == null) {
			MyToast.getToast(ClockEditActivity.this, "数据获取失败").show();
		} else {
			// Only the first element of the response list is used, cast to the line-map bean that
			// carries the stops.
			ResponseBusLineMapAndBusBean busLineBean = (ResponseBusLineMapAndBusBean) responseBean.mListData
					.get(0);
			if (busLineBean != null) {
				List<ResponseBuStopInfoBean> busLineInfo = busLineBean.mListStopInBusLine;
				if (busLineInfo != null && !busLineInfo.isEmpty()) {

					mListStopInBusLine.clear();

					// The field now points at the response's list and is pushed to the adapter;
					// onItemClick indexes this same list by position.
					mListStopInBusLine = busLineInfo;

					if (mStopAdapter != null)
						mStopAdapter.setDataList(mListStopInBusLine);

					// The popup drops below the station row only if it is not already showing.
					if (popupWindow != null && !popupWindow.isShowing()) {
						popupWindow.showAsDropDown(clockBusStationFather);
					}

				}
			}
		}

	}

	@Override
	public void onClick(View v) {
		if (v == editBack || v == cancelBtn) {
			finish();
			overridePendingTransition(R.anim.hold, R.anim.umeng_socialize_slide_out_from_bottom);
		} else if (v == okBtn) {
			// The line tag is set when a line is chosen. The station tag is set when a stop is
			// picked and cleared when the line is re-chosen.
			if (clockBusLine.getTag() == null) {
				MyToast.getToast(ClockEditActivity.this, "请先选择候车路线！").show();
			} else if (clockBusStation.getTag() == null) {
				MyToast.getToast(ClockEditActivity.this, "请先选择候车站点！").show();
			} else {

				modifyClock(clockBusLineName.getText().toString(),
						clockBusStation.getText().toString());

				BusManager.getInstance().modifyClock(clockTag, clock);
				finish();
			}
		} else if (v == clockBusLine) {
			// Re-choosing a line resets the station to the hint text and clears its tag, so a stop
			// from the previous line cannot be saved.
			clockBusStation.setText(getString(R.string.bus_clock_edit_bus_station_tip));
			clockBusStation.setTextColor(getResources().getColor(
					R.color.color_99aac1));// 恢复默认色
			clockBusStation.setTag(null);
			startActivityForResult(new Intent(this, SearchActivity.class),
					BUS_LINE_CODE);
		} else if (v == clockBusStationSelect) {

			if (lineBean != null) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = CustomProgressDialog.show(
						ClockEditActivity.this, "正在获取站点···", false);
				// The progress dialog is shown on every tap, but a request starts only when none
				// is pending.
				if (!requestBusStop) {
					startRequest(lineBean.mStrLineNO, lineBean.mIDirection);
					requestBusStop = true;
				}

			} else {
				// lineBean is null until a line has been chosen.
				if (clockBusLine.getTag() == null) {
					MyToast.getToast(ClockEditActivity.this, "请先选择候车路线！")
							.show();
				}
			}

		}
	}

	private void modifyClock(String line, String station) {
		if (clock != null) {
			int hour = timePicker.getHourValue();
			int min = timePicker.getMinuteValue();

			clock.setAlarmHour(hour);
			clock.setAlarmMinute(min);

			// Only the minute is zero-padded: hour 7, minute 5 logs "7:05", and hour 7, minute 30
			// logs "7:30".
			UmengLog.remindBus(line,
					hour + ":" + ((min < 10) ? ("0" + min) : String.valueOf(min)));
			for (int i = 0; i < weekdayIds.length; i++) {
				clock.setWeekdayState(i, weekdayViews[i].isSelected());
			}
			clock.setBusLine(line);
			clock.setBusStation(station);

			// Endpoint names are copied only when non-empty, so the clock keeps its stored values
			// otherwise. For example, the edit-mode bean built in getClockInfo has no start stop
			// name.
			if (lineBean.mStrStartStopName != null
					&& lineBean.mStrStartStopName.length() > 0)
				clock.setStartingStation(lineBean.mStrStartStopName);
			if (lineBean.mStrEndStopName != null
					&& lineBean.mStrEndStopName.length() > 0)
				clock.setTerminalStation(lineBean.mStrEndStopName);
			clock.setmDirection(lineBean.mIDirection);

			// 记录当前站点
			if (mIStopOrder >= 0)
				clock.setmOrder(mIStopOrder);
			Logger.logI("clock", "",
					"clock waitting stop order :" + mIStopOrder);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is ignored unless the code matches, the result is OK and data is present.
		if (requestCode == BUS_LINE_CODE && data != null
				&& resultCode == RESULT_OK) {
			lineBean = (ResponseBusLineInfoBean) data
					.getParcelableExtra(BUS_LINE_EXTRA);
			if (lineBean != null) {
				clockBusLineName.setText(lineBean.mStrLineName);
				clockBusLineName.setVisibility(View.VISIBLE);
				String strBusLine = " " + '\n' + "开往" + lineBean.mStrEndStopName;
				clockBusLine.setText(strBusLine);
				clockBusLine.setTag(true);

				// The line number and endpoints go into the clock right away; the line name is
				// stored only on OK, taken from the clockBusLineName text.
				clock.setBusLineNO(lineBean.mStrLineNO);
				clock.setStartingStation(lineBean.mStrStartStopName);
				clock.setTerminalStation(lineBean.mStrEndStopName);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (clockBusStation != null) {
			clockBusStation.setTextColor(getResources().getColor(
					R.color.color_54667f));

			// The stop order is kept for modifyClock, and the station text comes from the stop
			// bean's toString.
			mIStopOrder = mListStopInBusLine.get(position).mIStopOrder;
			Logger.logI(BUS_LINE_EXTRA, "", "mIStopOrder :" + mIStopOrder);

			clockBusStation.setText(mListStopInBusLine.get(position).toString());
			clockBusStation.setTag(true);
		}

		if (popupWindow != null) {
			popupWindow.dismiss();
		}

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the same slide-out animation as cancel.
		overridePendingTransition(R.anim.hold, R.anim.umeng_socialize_slide_out_from_bottom);
	}
	
	/**
	 * Wraps one line-map request for the given line number and direction in a TaskGenerator bound
	 * to mHandler; process() then reads the reply.
	 */
	public void startRequest(String strLineNO, int direction) {
		RequestBusLineMapAndBusBean bean = new RequestBusLineMapAndBusBean(
				strLineNO, direction);
		List<RequestBean> list = new ArrayList<RequestBean>();
		list.add(bean);

		TaskGenerator task = new TaskGenerator(mHandler, list);
		TaskManager.getInstance().addTask(task);
	}
}
