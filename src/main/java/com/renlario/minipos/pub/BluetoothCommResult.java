package com.renlario.minipos.pub;

/**
 * 蓝牙交互结果
 */
public class BluetoothCommResult {
    
    /** 命令执行结果 , 在执行出错时 , 可以查询本值, 来获取错误信息*/
    public BluetoothCommEnum.BLUETOOTHCOMMRET commResult;
}
