package com.renlario.minipos.pub;

/**
 * @更新进度条回调接口
 */
public interface IUpdatePosProc {
	
	/**
	 * 更新进度条
	 * @param count	文件总块数
	 * @param index	升级块数
	 */
	void UpdateProcess(int count, int index);
	
	/**
	 * 取消升级
	 * *如果返回true,当前升级程序将停止
	 */
	boolean Cancel();
	
	/**
	 * 错误代码
	 * @param errorCode
	 */
	void SetErrorCode(BluetoothCommEnum.UPDATEERRORCODE errorCode);
}
