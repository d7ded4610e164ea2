package com.renlario.minipos.pub;

/**
 * @复位
 */
public class ResetPosResult extends BluetoothCommResult {
}
