/*
 * Plain holder for a card terminal's batch number, device number and current voucher cursor, set
 * and read through getters and setters with no checks or defaults.
 */
package com.velletix.com.model;

/**
 * 刷卡机设备的信息
 * 
 * */
public class TerminalInfo {
	String batchNo; // 商户批次号
	String termianlNo;//终端设备号
	String voucherNo;//当前游标值
	
	
	public String getBatchNo() {
		return batchNo;
	}
	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}
	public String getTermianlNo() {
		return termianlNo;
	}
	public void setTermianlNo(String termianlNo) {
		this.termianlNo = termianlNo;
	}
	public String getVoucherNo() {
		return voucherNo;
	}
	public void setVoucherNo(String voucherNo) {
		this.voucherNo = voucherNo;
	}

}
