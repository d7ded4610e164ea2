/*
 * Mutable holder that is filled with one card response. Only the first lenOut bytes of dataOut
 * count, and dataOut starts as an empty array, not null.
 */
package com.symevan.emv;

/**
 * IC卡的应答: 数据 (前 lenOut 字节有效) 及状态字 SW1 SW2
 */
public class Apdu_Resp {

	private byte[] dataOut = new byte[0];

	private short lenOut;

	private byte swa;

	private byte swb;

	public byte[] getDataOut() {
		return dataOut;
	}

	public void setDataOut(byte[] dataOut) {
		this.dataOut = dataOut;
	}

	public short getLenOut() {
		return lenOut;
	}

	public void setLenOut(short lenOut) {
		this.lenOut = lenOut;
	}

	public byte getSWA() {
		return swa;
	}

	public void setSWA(byte swa) {
		this.swa = swa;
	}

	public byte getSWB() {
		return swb;
	}

	public void setSWB(byte swb) {
		this.swb = swb;
	}

	/** SW1SW2, 如 0x9000 */
	public int getSW() {
		// Masks each byte so it is not sign-extended. SW1 0x90 with SW2 0x00 gives 0x9000, not a
		// negative number.
		return ((swa & 0xff) << 8) | (swb & 0xff);
	}
}
