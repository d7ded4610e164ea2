/*
 * Sends one command to the POS and returns the reply map. It first checks the link: through
 * BluetoothService when XnSetting.BlueToothCommType is 1, and otherwise through QppActivity's
 * static mConnected flag. If the link is down, it returns a map whose result is 0x87 without
 * talking to the device. Otherwise it creates a new XnSDKManager, applies the shared static
 * timeout, optionally sends RESET, and runs the command. If the reply's result byte is 0xff, it
 * sends RESET afterwards.
 */
package com.renlario.minipos.pub;

import android.content.Context;
import android.util.Log;

import com.renlario.minipos.bluetooth.BluetoothService;
import com.renlario.minipos.manager.XnSDKManager;
import com.renlario.minipos.util.XnSetting;
import com.renlario.minipos.util.XnUtils;

import java.util.HashMap;

public class CommBlue {
    /**
     * Static, so the value is shared by every later call in the process; it starts at 60, in
     * whatever unit XnSDKManager.SetTimeout takes.
     */
    private static int timeout = 60;

    // 设置超时
    public static void SetTimeout(int ntimeout) {
        // The value is stored without any range check and takes effect on the next blue_comm_prc
        // call.
        timeout = ntimeout;
    }

    public static HashMap<String, Object> blue_comm_prc(Context context, int cmd, HashMap<String, Object> item) {
        // Same as the four-argument form with sendReset set to false, so no RESET is sent before
        // the command.
        return blue_comm_prc(context, cmd, false, item);
    }

    /**
     * 通用交易处理
     * 
     * @param cmd
     *            交易数据编号
     * @param sendReset
     *            交易之前是否进行REST操作
     * @param item
     *            发送给终端数据
     * @return 交易结果
     */
    public static HashMap<String, Object> blue_comm_prc(Context context, int cmd, boolean sendReset, HashMap<String, Object> item) {

        Log.v("uninapy", "CommBlue before GetData---------------------------");
        // Only the value 1 selects BluetoothService; any other value falls through to the
        // QppActivity path.
        if (1 == XnSetting.BlueToothCommType) {
            BluetoothService btService = BluetoothService.getInstance(context);
            if (BluetoothService.STATE_CONNECTED != btService.getState()) {
                HashMap<String, Object> ret = new HashMap<String, Object>();
                // The returned map holds only the result key, so callers must check result before
                // reading any other field.
                XnUtils.putByte(ret, "result", (byte) 0x87);
                return ret;
            }
        } else {
            // The return value is discarded, so this call matters only for any side effect it has
            // before the static mConnected is read.
            QppActivity.getInstance(context);
            if (QppActivity.mConnected != true) {
                HashMap<String, Object> ret = new HashMap<String, Object>();
                XnUtils.putByte(ret, "result", (byte) 0x87);
                return ret;
            }
        }
        // A new manager is created on every call, so the only setting carried from call to call is
        // the static timeout applied on the next line.
        XnSDKManager xnsdkmng = new XnSDKManager(context);
        xnsdkmng.SetTimeout(timeout);

        if (sendReset) {
            // The RESET reply is ignored, and the command is sent whatever that reply was.
            xnsdkmng.GetData(XnSDKManager.RESET, new HashMap<String, Object>());
        }

        Log.v("uninapy", "CommBlue before GetData---------------------------");
        HashMap<String, Object> ret = (HashMap<String, Object>) xnsdkmng.GetData(cmd, item);

        // 处理结果为0xff时复位终端
        if (XnUtils.getByte(ret, "result") == (byte) 0xff) {
            // The 0xff reply is still what gets returned; the result of this RESET is discarded.
            xnsdkmng.GetData(XnSDKManager.RESET, new HashMap<String, Object>());
        }

        return ret;
    }

    // 复位
    public static void blue_reset(Context context) {
        // Unlike blue_comm_prc, this does not check the connection and does not apply the shared
        // timeout, so the manager's own default timeout governs the RESET.
        XnSDKManager xnsdkmng = new XnSDKManager(context);
        HashMap<String, Object> item = new HashMap<String, Object>();
        xnsdkmng.GetData(XnSDKManager.RESET, item);
    }
}
