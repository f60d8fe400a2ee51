/*
 * Lets listeners register and unregister for back-key presses.
 */
package com.pelneren.happybus.activity;

public interface BackKeyDownDelegate {
	public void addBackKeyDownListener(OnBackKeyDownListener listener);

	public void removeBackKeyDownListener(OnBackKeyDownListener listener);
}
