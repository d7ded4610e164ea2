/*
 * Broadcast receiver that runs classic Bluetooth discovery and passes its broadcasts on to
 * registered SppListeners. Started and finished events pass straight through. Found devices are
 * reported only if they have a name and have not been seen this round, wrapped as SPP
 * BluetoothBeans. registerReceiver must be called before start for results to arrive, and the
 * found set is shared between start and onReceive. When needsPin is set, pairing requests are
 * answered with pwd through BluetoothUtils.
 */
package com.symevan.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.symevan.BluetoothBean;
import com.symevan.BluetoothUtils;
import com.symevan.SppListener;
import com.symevan.enums.BluetoothType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 经典蓝牙扫描与配对: 扫描到的有名称的设备 (每轮每个一次) 以 SPP 方式上报;
 * 需要配对码时以 pwd 应答配对请求。
 */
public class BTReceiver extends BroadcastReceiver {

	private final Context context;

	private final String pwd;

	/**
	 * Copy-on-write, so a listener added during a broadcast does not disturb the loops in
	 * onReceive.
	 */
	private final List<SppListener> listeners = new CopyOnWriteArrayList<SppListener>();

	/**
	 * MAC addresses already reported in the current round; start clears it.
	 */
	private final Set<String> found = new HashSet<String>();

	private boolean needsPin = false;

	/**
	 * Guards unregisterReceiver, because Context throws when asked to unregister a receiver that
	 * is not registered.
	 */
	private boolean registered = false;

	public BTReceiver(Context context, String pwd) {
		this.context = context;
		this.pwd = pwd;
	}

	public void addSppListener(SppListener listener) {
		listeners.add(listener);
	}

	public void setNeedsPin(boolean needsPin) {
		this.needsPin = needsPin;
	}

	public void registerReceiver() {
		if (registered) {
			return;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		// API 33 and later require an export flag when a receiver is registered at runtime.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
		} else {
			context.registerReceiver(this, filter);
		}
		registered = true;
	}

	public void unregisterReceiver() {
		if (registered) {
			context.unregisterReceiver(this);
			registered = false;
		}
	}

	/** 开始一轮经典蓝牙扫描 */
	public boolean start() {
		// Cleared first, so devices from an earlier round are reported again.
		found.clear();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			return false;
		}
		// A discovery already running is cancelled, so startDiscovery begins a fresh round.
		if (adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		}
		return adapter.startDiscovery();
	}

	public void stop() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			adapter.cancelDiscovery();
		}
	}

	public boolean isDiscovery() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isDiscovering();
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// add returns false for an address already seen, so each device is reported once per
			// round. Devices without a name are skipped.
			if (device == null || device.getName() == null || !found.add(device.getAddress())) {
				return;
			}
			BluetoothBean bean = new BluetoothBean(device, BluetoothType.SPP);
			for (SppListener l : listeners) {
				l.findReader(bean);
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
			for (SppListener l : listeners) {
				l.startedDiscovery();
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			for (SppListener l : listeners) {
				l.finishedDiscovery();
			}
		} else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (needsPin && device != null) {
				// Answers the request only when needsPin is set; otherwise the request is left
				// untouched.
				BluetoothUtils.setDevicePin(device, pwd);
			}
		}
	}
}
