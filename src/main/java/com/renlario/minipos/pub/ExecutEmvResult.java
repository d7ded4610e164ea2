package com.renlario.minipos.pub;

/**
 * @返回data 内容
 */
public class ExecutEmvResult extends BluetoothCommResult {
	/**
	 * Sub-results start null and emvResult starts false until assigned.
	 */
	public boolean emvResult;	//emv 结果
	public StartEmvResult startResult;	//startemv 结果
	public InputPinResult pinResult;	//pin 结果
	public EmvTracksResult tracksResult;	//两磁结果
	public GetEmvDataResult dataResult;	//emv data  结果
};
