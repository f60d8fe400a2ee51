/*
 * Callback with no arguments, called when the back key is pressed.
 */
package com.pelneren.happybus.activity;

public interface OnBackKeyDownListener {
	public void onBackKeyDown();
}
