package com.renlario.minipos.pub;

/**
 * 蓝牙断开无回应,此类无意义
 */
public class DisConnectPosResult {
}
