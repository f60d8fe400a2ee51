/*
 * Callbacks that set the selected series by int and read the current one.
 */
package com.pelneren.happybus.activity;

public interface OnSelectSeriesListener {
	public void onSelectSeries(int series);
	public int getCurSeries();
}
