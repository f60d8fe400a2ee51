/*
 * Shows one bus line as a list row: its number, its start and end stops, its first and last times,
 * and a delete button that appears only in deleting mode. The displayed name has a trailing "路"
 * removed, and its text size is chosen from the name's length and from whether it contains Chinese
 * characters. A tap on the delete button hands the current line to hisFragment.
 */
package com.pelneren.happybus.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelneren.base.BaseView;
import com.pelneren.base.ViewInject;
import com.pelneren.happybus.R;
import com.pelneren.happybus.data.BusLine;
import com.pelneren.happybus.fragment.BusHistoryFragment;
import com.pelneren.happybus.util.UtilHelper;
import com.pelneren.trace.Logger;

public class BusItem extends BaseView implements OnClickListener {
	@ViewInject(id=R.id.bus_item_line_name)
	private TextView itemName;
	@ViewInject(id=R.id.bus_item_station)
	private TextView itemStation;
	@ViewInject(id=R.id.bus_item_station_peroid)
	private TextView itemStationPeroid;
	@ViewInject(id=R.id.bus_history_item_delete_btn,click="onClick")
	private ImageView lineDelete;
	private boolean isDeleting = false;
	public BusHistoryFragment hisFragment = null;
	
	/**
	 * The deleting flag is read here, so setDeleting must come before this call to change the
	 * button. A null line is stored as null and leaves the views as they were.
	 */
	public void setBusLine(BusLine mBusLine) {
		
		mLine = mBusLine;
		if(null != mBusLine)
		{		
			String strLineName = mBusLine.getmStrLineName();
			
			if(strLineName == null)
			{
				strLineName = "";
			}
			
			// For example, "123路" becomes "123", which is three characters, so it gets 26sp, or
			// 17sp if it contains Chinese.
			if(strLineName != null && strLineName.endsWith("路"))
			{
				strLineName = strLineName.substring(0, strLineName.length()-1);
			}
			Logger.logI("BusItem", "", "line name :" + strLineName);
			// Size table: over three characters gets 12sp with Chinese or 20sp without; exactly
			// three gets 17sp or 26sp; two or fewer always gets 32sp.
			if(strLineName.length() >3)
			{
				if(UtilHelper.isHaveChina(strLineName))
				{
					itemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				}
				else
				{
					itemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				}
			}
			else if(strLineName.length() == 3)
			{
				if(UtilHelper.isHaveChina(strLineName))
				{
					itemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				}
				else
				{
					itemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
				}
				
			}
			else
			{
				itemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
			}
		setTextViewText(itemName, strLineName);
		
		
		
			
			

					setTextViewText(itemStation, mBusLine.getmStrStartStopName() + " -> " + mBusLine.getmStrEndStopName());
					
					// A null first time or "0" is shown as unknown; the last time is not checked.
					if((null != mBusLine.getmStrFirstTime()) && (false == mBusLine.getmStrFirstTime().equals("0")))
					{
						setTextViewText(itemStationPeroid, "首末班 " + mBusLine.getmStrFirstTime() + " ~ " + mBusLine.getmStrLastTime());
					}
					else
					{
						setTextViewText(itemStationPeroid, "首末班 未知");
					}
				

					lineDelete.setVisibility(isDeleting ? View.VISIBLE : View.GONE);
			}
	}

	/**
	 * Null text hides the view with INVISIBLE, so the row keeps its space and its alignment.
	 */
	private void setTextViewText(TextView target, String str)
	{
		if(target != null && str != null)
		{
			target.setVisibility(View.VISIBLE);
			target.setText(str);
		}
		else if(target != null)
		{
			target.setVisibility(View.INVISIBLE);
		}
	}
	
	public BusItem(Context context) {
		super(context, null, R.layout.bus_item);
		
	}
	
	public void setDeleting(boolean delete){
		isDeleting = delete;
	}

	private BusLine mLine = null;
	@Override
	public void onClick(View v) {
		// Acts only on the delete button, and only when both the fragment and a line have been
		// set.
		if (v == lineDelete && null != hisFragment && mLine != null){
			hisFragment.deleteBusLine(mLine);
		}

	}

}
