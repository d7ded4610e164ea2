/*
 * Link type attached to a found reader; BTReceiver tags its results as SPP.
 */
package com.symevan.enums;

/**
 * 读卡器的蓝牙连接方式: BLE 或经典蓝牙串口 (SPP)
 */
public enum BluetoothType {
	BLE, SPP
}
