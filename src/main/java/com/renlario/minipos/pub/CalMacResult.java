package com.renlario.minipos.pub;

/**
 * The result of calculating mac.
 */
public class CalMacResult extends BluetoothCommResult {

	/**
	 * Starts as 8 zero bytes, so it is non-null before any MAC is stored.
	 */
	public byte[] macvalue=new byte[8];
	
}
