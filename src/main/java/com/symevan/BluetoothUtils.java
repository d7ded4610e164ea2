/*
 * Static helpers over the default BluetoothAdapter, each returning false or doing nothing when the
 * device has no adapter. rememberBluetoothState and restoreBluetoothState share one static flag,
 * so remember must run first for restore to return the radio to its earlier on or off state.
 */
package com.symevan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * 蓝牙工具类
 *
 */
public final class BluetoothUtils {
    /**
     * Defaults to false, so calling restore without remember turns an enabled adapter off.
     */
    private static boolean bluetoothWasEnabled = false;

    /**
     * 记忆蓝牙状态
     */
    public static void rememberBluetoothState() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        if (mBluetoothAdapter != null)
            bluetoothWasEnabled = mBluetoothAdapter.isEnabled();
        else
            bluetoothWasEnabled = false;
    }

    /**
     * 重置原始蓝牙状态
     */
    public static void restoreBluetoothState() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            // Only a mismatch is acted on: the adapter is enabled if it was on before and disabled
            // if it was off before; otherwise it is left alone.
            if (bluetoothWasEnabled && !mBluetoothAdapter.isEnabled())
                mBluetoothAdapter.enable();
            else if (!bluetoothWasEnabled && mBluetoothAdapter.isEnabled())
                mBluetoothAdapter.disable();
        }
    }

    /**
     * 打开蓝牙
     */
    public static boolean enableBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        // Returns false both when there is no adapter and when it is already on, so false does not
        // mean the radio is off.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled())
            return mBluetoothAdapter.enable();
        else
            return false;
    }

    /**
     * 开始搜索设备
     */
    public static boolean startBluetoothDiscovery() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        if (mBluetoothAdapter == null)
            return false;
        else
            return mBluetoothAdapter.startDiscovery();
    }

    /**
     * 停止搜索设备
     */
    public static boolean cancelBluetoothDiscovery() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        if (mBluetoothAdapter == null)
            return false;
        else
            return mBluetoothAdapter.cancelDiscovery();
    }

    /**
     * SetPin
     */
    public static boolean setDevicePin(BluetoothDevice device, String pin) {
        try {
            // setPin is looked up by reflection with a byte[] parameter, and the PIN string is
            // converted with the platform default charset. Any failure, including a missing
            // method, is logged and yields false.
            Method setPin = BluetoothDevice.class.getMethod("setPin",
                    new Class[] { byte[].class });
            Object[] args = new Object[1];
            args[0] = pin.getBytes();
            Boolean accepted = (Boolean) setPin.invoke(device, args);
            return accepted.booleanValue();
        } catch (Exception e) {
            Log.e("BTUtils", "SetPin failed!", e);
        }
        return false;
    }


}
