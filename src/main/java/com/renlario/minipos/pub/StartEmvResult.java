package com.renlario.minipos.pub;

/**
 * @启动EMV返回数据
 */
public class StartEmvResult extends BluetoothCommResult {
	public BluetoothCommEnum.STARTEMVRESULT execResult;	// 流程结果
	public boolean onlinePinInput;						// 是否需要联机PIN
}
