/*
 * Holds the same tuning values as fskPara's static fields, plus boxing, as plain per-object
 * fields.
 */
package com.syberex.sdk;

public class fskPara2 {

	public int PhoneSendBit0Cnt;
	public int DevSendBit0Cnt;
	public int QdmLen;
	public int wmLen;
	public int posQDMLen;
	public int posWMLen;
	public int LBCnt;
	public int MaxMinCnt;
	public int boxing;
	public float volumn;
}
