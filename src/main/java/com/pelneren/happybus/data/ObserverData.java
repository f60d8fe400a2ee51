/*
 * A plain message holder: a what code, two int arguments and an untyped payload.
 */
package com.pelneren.happybus.data;

public class ObserverData {
	public Object data;
	public int what;
	public int arg1;
	public int arg2;
}
