package com.symevan;

/**
 * SPP 连接及经典蓝牙扫描的事件监听
 */
public interface SppListener extends ReaderListener {
}
