/*
 * Immutable APDU holding a four-byte header plus command data. Lc is taken from the data length.
 */
package com.symevan.emv;

/**
 * 发往IC卡的APDU指令: CLA INS P1 P2, Lc 及数据 (Le 由 ApduLoop 追加)
 */
public class Apdu_Send {

	private final byte[] command;

	private final byte[] dataIn;

	public Apdu_Send(int cla, int ins, int p1, int p2, byte[] dataIn) {
		// Each argument is cut to its low byte, so 0x1A4 is sent as 0xA4.
		this.command = new byte[] { (byte) cla, (byte) ins, (byte) p1, (byte) p2 };
		// A null body becomes an empty array, so getLC returns 0 for commands without data, such
		// as READ RECORD.
		this.dataIn = dataIn == null ? new byte[0] : dataIn;
	}

	public byte[] getCommand() {
		return command;
	}

	public short getLC() {
		return (short) dataIn.length;
	}

	public byte[] getDataIn() {
		return dataIn;
	}
}
