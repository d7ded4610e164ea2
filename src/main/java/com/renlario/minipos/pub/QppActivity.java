package com.renlario.minipos.pub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.renlario.minipos.util.Logger;

/**
 * The BLE link to the reader (Quintic "QPP" GATT profile): a process-wide singleton, not a screen.
 * mConnected turns true once the reader's notifications are switched on, and false when the link
 * drops or is closed.
 */
public class QppActivity {
	private static final String TAG = "QppActivity";
	private static QppActivity instance = null;

	public static boolean mConnected = false;
	public static BluetoothGatt mBluetoothGatt = null;

	private Context mContext;
	private String address;

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Logger.d(TAG, "onConnectionStateChange " + status + " -> " + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mBluetoothGatt = gatt;
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnected = false;
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS || !QppApi.qppEnable(gatt)) {
				Logger.e(TAG, "QPP service not usable, status " + status);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// 通知已打开, 链路可用
			mConnected = status == BluetoothGatt.GATT_SUCCESS;
			Logger.d(TAG, "notification on: " + mConnected);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			QppApi.onWriteDone(status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			QppApi.updateValueForNotification(characteristic.getValue());
		}
	};

	private QppActivity(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized QppActivity getInstance(Context context) {
		if (instance == null) {
			instance = new QppActivity(context);
		}
		return instance;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/** 发起GATT连接; 结果见 mConnected */
	public synchronized boolean connect() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || address == null) {
			return false;
		}
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		mConnected = false;
		mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(mContext, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	public synchronized void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mConnected = false;
	}
}
