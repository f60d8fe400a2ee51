/*
 * Single hook that BaseResParser.paser calls after reading the header.
 */
package com.pelneren.happybus.Parser;

public interface ResponsePaserResultInterface {
	public void paserResults();
}
