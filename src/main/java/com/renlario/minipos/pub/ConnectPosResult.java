/*
 * Holds only the outcome of a connect attempt, in bConnected, with no commResult status.
 */
package com.renlario.minipos.pub;

/**
 * 连接设备结果
 */
public class ConnectPosResult {

	public boolean bConnected;
	
}
