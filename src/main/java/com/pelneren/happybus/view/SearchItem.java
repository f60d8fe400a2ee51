/*
 * Shows one search result row, either a bus line with its end stop or a bus stop on its own.
 */
package com.pelneren.happybus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelneren.base.BaseView;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBuStopInfoBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBusLineInfoBean;

public class SearchItem extends BaseView {
	@ViewInject(id =R.id.search_item_text)
	TextView itemName;
	@ViewInject(id =R.id.search_item_text_endStop)
	TextView itemEndStop;
	/**
	 * A line bean shows its name plus the end-stop row with its prefix. Any other object, null
	 * included, takes the stop branch, where it is cast to a stop bean and the end-stop row is
	 * hidden.
	 */
	public void setItemData(Object object) {
		if (object instanceof ResponseBusLineInfoBean) {
			ResponseBusLineInfoBean responseBusLineInfoBean = (ResponseBusLineInfoBean) object;
			itemEndStop.setVisibility(View.VISIBLE);
			itemName.setText(responseBusLineInfoBean.mStrLineName);
			String busStopName = responseBusLineInfoBean.mStrEndStopName;
			// A missing end stop leaves only the prefix, so the row never shows the text "null".
			if (busStopName == null) {
				busStopName = "";
			}
			itemEndStop.setText("开往" + busStopName);
		} else {
			ResponseBuStopInfoBean busBuStopInfoBean = (ResponseBuStopInfoBean) object;
			itemEndStop.setVisibility(View.GONE);
			itemName.setText(busBuStopInfoBean.mStrStopName);
		}
	}
	public SearchItem(Context context) {
		this(context, null);
	}

	public SearchItem(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.search_item);
	}
}
