/*
 * Lists the bus lines that serve a stop, both handed over in the launching Intent, and opens
 * BusLineMapActivity for a tapped line. MyAdapter feeds mListResultLines into recycled BusLineCell
 * rows, each sizing the line name by its length and UtilHelper.isHaveChina. The click handler
 * copies the chosen ResponseBusLineInfoBean field by field into a BusLine, sends it with the stop
 * title, then finishes this list.
 */
package com.pelneren.happybus.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelneren.base.BaseFragmentActivity;
import com.pelneren.base.BaseView;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.BusLine;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBusLineInfoBean;
import com.pelneren.happybus.util.UtilHelper;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class BusLineListActivity extends BaseFragmentActivity {
	@ViewInject(id = R.id.tv_bus_search_page_stop_search_title)
	TextView mTvTitleStopName;
	@ViewInject(id = R.id.list_bus_search_lines_in_search_stop_result)
	ListView mListViewLinesResult;
	public static final String BUS_RESULT_LINES = "bus_result_lines";
	public static final String BUS_RESULT_STOP_NAME = "bus_result_for_stopname";

	/**
	 * Null when the Intent lacks the extra; getCount then reports zero rows and clicks do nothing.
	 */
	private ArrayList<ResponseBusLineInfoBean> mListResultLines;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_search_page_search_stop_result);
		overridePendingTransition(R.anim.umeng_socialize_slide_in_from_bottom, R.anim.hold);

		final Intent intent = getIntent();
		if (null != intent) {
			mListResultLines = intent.getParcelableArrayListExtra(BUS_RESULT_LINES);
			mTvTitleStopName.setText(intent.getStringExtra(BUS_RESULT_STOP_NAME));
		}
		initView();
	}

	MyAdapter mAdapter;

	private void initView() {
		mAdapter = new MyAdapter(this);
		// setLayerType exists only from API 11, so older releases skip it and keep default
		// rendering.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mListViewLinesResult.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		mListViewLinesResult.setAdapter(mAdapter);
		mListViewLinesResult.setOnItemClickListener(onItemClickListener);
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			if (mListResultLines != null) {
				Intent _intent = new Intent(BusLineListActivity.this, BusLineMapActivity.class);
				ResponseBusLineInfoBean _resbean = mListResultLines.get(i);
				// BusLine is filled by copying each field, not by passing the response bean
				// itself.
				BusLine _line = new BusLine();
				_line.setmIDirection(_resbean.mIDirection);
				_line.setmIStopNum(_resbean.mIStopNum);
				_line.setmStrDepartTime(_resbean.mStrDepartTime);
				_line.setmStrEndStopName(_resbean.mStrEndStopName);
				_line.setmStrFirstTime(_resbean.mStrFirstTime);
				_line.setmStrLastTime(_resbean.mStrLastTime);
				_line.setmStrLineId(_resbean.mStrLineId);
				_line.setmStrLineName(_resbean.mStrLineName);
				_line.setmStrLineNO(_resbean.mStrLineNO);
				_line.setmStrStartStopName(_resbean.mStrStartStopName);
				_intent.putExtra("bus_line_bean", _line);
				// The stop name is taken from the title view, so it is whatever text onCreate put
				// there.
				_intent.putExtra("bus_waitting_stop_name", mTvTitleStopName.getText());
				startActivity(_intent);
				overridePendingTransition(R.anim.hold, R.anim.umeng_socialize_slide_out_from_bottom);
				// This list is finished after starting the map, so leaving the map does not come
				// back here.
				BusLineListActivity.this.finish();
			}
			Log.i("BusNearByLineFragment", "onItemClick position:" + i);
		}
	};

	public class MyAdapter extends BaseAdapter {

		public MyAdapter(Context context) {
		}

		@Override
		public int getCount() {
			// The null guard lets the list render empty when no lines were passed.
			return mListResultLines == null ? 0 : mListResultLines.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mListResultLines.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			BusLineCell cell;
			// Only BusLineCell views are ever created here, so the cast on a recycled view holds.
			if (arg1 == null) {
				cell = new BusLineCell(BusLineListActivity.this);
			} else {
				cell = (BusLineCell) arg1;
			}
			cell.setBusLine(mListResultLines.get(arg0));
			return cell;
		}

	}

	public class BusLineCell extends BaseView {

		@ViewInject(id = R.id.tv_bus_nearby_line_name)
		private TextView busName;
		@ViewInject(id = R.id.iv_search_bar_nearby_line_switch)
		private ImageView ivSwitch;
		@ViewInject(id = R.id.tv_bus_nearby_line_cell_text_two)
		private TextView tvEndStop;
		@ViewInject(id = R.id.tv_bus_nearby_line_cell_text_one)
		private TextView tvStartStop;

		public BusLineCell(Context context) {
			super(context, null, R.layout.bus_search_page_nearby_line_cell);
		}

		public void setBusLine(ResponseBusLineInfoBean _info) {
			if (_info != null) {
				ivSwitch.setVisibility(View.GONE);
				String _lineName = _info.mStrLineName;
				// A trailing 路 is dropped before sizing; for example "25路" becomes "25", length 2,
				// so it gets 32sp.
				if (_lineName != null && _lineName.endsWith("路")) {
					_lineName = _lineName.substring(0, _lineName.length() - 1);
				}
				// A null name becomes empty, which falls to the shortest case: blank text at 32sp.
				if (_lineName == null) {
					_lineName = "";
				}

				// Longer names get smaller text, and names containing what isHaveChina detects get
				// smaller still: over 3 chars 12sp or 20sp, exactly 3 chars 17sp or 26sp, e.g.
				// "B101" without such characters is 4 chars and gets 20sp.
				if (_lineName.length() > 3) {
					boolean bHaveChina = UtilHelper.isHaveChina(_lineName);
					if (bHaveChina)
						busName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
					else
						busName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
				} else if (_lineName.length() == 3) {
					boolean bHaveChina = UtilHelper.isHaveChina(_lineName);
					if (bHaveChina)
						busName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
					else
						busName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26.0f);
				} else {
					busName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32.0f);
				}
				busName.setText(_lineName);

				// Null or empty stop names show a placeholder face instead of a blank field.
				if (_info.mStrStartStopName != null && _info.mStrStartStopName.length() > 0) {
					tvStartStop.setText(_info.mStrStartStopName);
				} else {
					tvStartStop.setText("(●′ω`●)");
				}

				if (_info.mStrEndStopName != null && _info.mStrEndStopName.length() > 0) {
					tvEndStop.setText(_info.mStrEndStopName);
				} else {
					tvEndStop.setText("(●′ω`●)");
				}

			}
		}

	}

	@Override
	public void onBackPressed() {
		// Overrides the default exit animation with the slide-out used elsewhere in this screen.
		super.onBackPressed();
		overridePendingTransition(R.anim.hold, R.anim.umeng_socialize_slide_out_from_bottom);
	}

	@Override
	public void process(Message msg) {

	}
}
