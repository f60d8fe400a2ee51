/*
 * Shows a list of arbitrary items as SearchItem views, passing each item unchanged to
 * SearchItem.setItemData. getCount treats a null list as empty, and setDataList swaps the list and
 * refreshes the view.
 */
package com.pelneren.happybus.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelneren.happybus.view.SearchItem;
import com.pelneren.trace.Logger;

import java.util.List;

public class SearchAdapter extends BaseAdapter {

	Context mContext;
	boolean mIsCenter;

	public SearchAdapter(Context context, List<?> datalist, boolean isCenter) {
		dataList = datalist;
		mContext = context;
		mIsCenter = isCenter;
	}

	@Override
	public int getCount() {
		if (dataList == null) {
			Logger.logI("SearchAdapter", "",
					"search adapter receive dataList is null");
			return 0;
		} else {
			return dataList.size();
		}
	}

	@Override
	public Object getItem(int position) {
		// An index past the end returns null and is logged instead of throwing.
		if (position >= dataList.size()) {

			Logger.logI("SearchAdapter", "",
					"search adapter receive getItem return null");
			return null;
		}
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	List<?> dataList = null;

	@Override
	public View getView(int pos, View convertview, ViewGroup parent) {
		SearchItem searchItem = null;

		Logger.logI("SearchAdapter", "",
				"SearchAdapter result reload :" + pos);
		// A recycled view is cast to SearchItem because this adapter only creates SearchItem
		// views.
		if (convertview == null) {
			searchItem = new SearchItem(mContext);
		} else {
			searchItem = (SearchItem) convertview;
		}
		searchItem.setItemData(dataList.get(pos));
		return searchItem;

	}

	public void setDataList(List<?> list) {
		// The list must be non-null, since its size is logged before the refresh.
		dataList = list;
		Logger.logI("SearchAdapter", "",
				"search adapter receive dataList size:" + dataList.size());
		notifyDataSetChanged();

	}
}
