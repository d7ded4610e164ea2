package com.renlario.minipos.pub;

/**
 * EMV联机返回响应结果
 */
public class EmvDealOnlineRspResult extends BluetoothCommResult {
    
    /** EMV联机后台响应结果 */
    public BluetoothCommEnum.EMVDEALONLINERSP authResult;
}
