package com.renlario.minipos.pub;

public class EmvTlvData {
	public int tagLen;					// tag Length
	/**
	 * Fixed 4-byte and 1024-byte buffers; only tagLen and dataLen bytes are meaningful.
	 */
	public byte tag[] = new byte[4];	// tag
	public int dataLen;					// data Length
	public byte data[] = new byte[1024];// data
}
