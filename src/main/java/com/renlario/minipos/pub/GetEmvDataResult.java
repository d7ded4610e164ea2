/*
 * Result holding a TLV tag package, kept both as raw bytes and as parsed entries.
 */
package com.renlario.minipos.pub;

import java.util.Vector;

/**
 * @返回 压缩tag 包
 */
public class GetEmvDataResult extends BluetoothCommResult {
	public int tlvLen;
	public byte[] tlvData;
	/**
	 * Starts empty rather than null.
	 */
	public Vector<EmvTlvData> tlvVector = new Vector<EmvTlvData>();
}
