package com.symevan;

/**
 * BLE 连接的事件监听
 */
public interface BleListener extends ReaderListener {
}
