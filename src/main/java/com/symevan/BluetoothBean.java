/*
 * Pairs a found Bluetooth device with the way it connects. Equality uses the device address plus
 * the type, so the same device found by two connection types gives two distinct beans.
 */
package com.symevan;

import android.bluetooth.BluetoothDevice;

import com.symevan.enums.BluetoothType;

/**
 * 蓝牙设备及其连接方式
 */
public class BluetoothBean {

	private BluetoothDevice device;

	private BluetoothType type;

	public BluetoothBean(BluetoothDevice device, BluetoothType type) {
		this.device = device;
		this.type = type;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public BluetoothType getType() {
		return type;
	}

	public void setType(BluetoothType type) {
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof BluetoothBean)) {
			return false;
		}
		BluetoothBean b = (BluetoothBean) o;
		String a1 = device == null ? null : device.getAddress();
		String a2 = b.device == null ? null : b.device.getAddress();
		// Compares addresses with null handling; two beans without a device are equal when their
		// types match.
		return (a1 == null ? a2 == null : a1.equals(a2)) && type == b.type;
	}

	@Override
	public int hashCode() {
		// Built from the same address and type as equals, so beans that are equal hash alike: 31 ×
		// address hash + type hash.
		return (device == null ? 0 : device.getAddress().hashCode()) * 31
				+ (type == null ? 0 : type.hashCode());
	}
}
