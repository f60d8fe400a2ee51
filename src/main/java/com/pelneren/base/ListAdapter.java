package com.pelneren.base;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A BaseAdapter over a list; the subclass builds the rows.
 */
public abstract class ListAdapter<T> extends BaseAdapter {
	protected Context mCtx;
	private List<T> mDataList;

	public ListAdapter(List<T> list, Context context) {
		// Assigned directly: a subclass's setDataList override must not run before its own fields exist.
		mDataList = list;
		mCtx = context;
	}

	public List<T> getDataList() {
		return mDataList;
	}

	public void setDataList(List<T> list) {
		mDataList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDataList == null ? 0 : mDataList.size();
	}

	@Override
	public T getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
