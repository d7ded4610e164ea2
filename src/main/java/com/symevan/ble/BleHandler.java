/*
 * Bluetooth LE link to the reader. connect opens a GATT client; the callback then discovers the
 * reader service, enables notifications on the notify characteristic, and only then reports
 * connected. Frames from the SwipeHandler base go out through writeBytes as 20-byte writes, each
 * one awaited on a semaphore that onCharacteristicWrite releases. Notifications are fed to
 * onBytes. The connected and closing flags are shared between caller threads and the GATT callback
 * thread. closing keeps a teardown started by onDestroy from being reported as a disconnect.
 */
package com.symevan.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.symevan.BleListener;
import com.symevan.SwipeHandler;

import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * BLE 链路: 读卡器的 GATT 服务 FFF0 中, 指令写入特征 FFF2 (每次至多20字节),
 * 应答与事件由特征 FFF1 通知。
 */
public class BleHandler extends SwipeHandler {

	public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	/**
	 * Client characteristic configuration descriptor. Writing ENABLE_NOTIFICATION_VALUE to it
	 * makes the reader send notifications on FFF1.
	 */
	public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Bytes per write. A 45-byte frame goes out as 20, 20 and 5.
	 */
	private static final int CHUNK = 20;

	private BluetoothAdapter adapter;

	private BluetoothGatt gatt;

	private BluetoothGattCharacteristic writeChar;

	private volatile boolean connected = false;

	private volatile boolean closing = false;

	private boolean autoScan = false;

	/**
	 * Holds one permit per confirmed chunk. It starts at zero, so writeBytes blocks until the
	 * stack reports the write.
	 */
	private final Semaphore writeDone = new Semaphore(0);

	public BleHandler(Context context) {
		super(context);
	}

	/**
	 * 取得本机蓝牙适配器
	 */
	public BleHandler init() {
		// getDefaultAdapter returns null on a device without Bluetooth.
		adapter = BluetoothAdapter.getDefaultAdapter();
		return this;
	}

	/**
	 * 连接后是否自动扫描上报数据 (本链路不做扫描, 仅记录)
	 */
	public void setAutoScan(boolean autoScan) {
		this.autoScan = autoScan;
	}

	public void addBleListener(BleListener listener) {
		addListener(listener);
	}

	/**
	 * 发起 GATT 连接, 结果经 connected / disconnect 回调
	 */
	public synchronized boolean connect(BluetoothDevice device) {
		// Any previous GATT client is closed first, so only one link feeds the callback. State is
		// reset so that isConnected stays false until services and notifications are ready.
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
		connected = false;
		closing = false;
		writeChar = null;
		// autoConnect is false, which asks for a direct connection. A null return means the
		// attempt did not start.
		gatt = device.connectGatt(context, false, callback);
		return gatt != null;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	protected synchronized boolean writeBytes(byte[] data) {
		// Takes local copies so that onDestroy clearing gatt mid-frame does not change the client
		// this loop writes to.
		BluetoothGatt g = gatt;
		BluetoothGattCharacteristic ch = writeChar;
		if (g == null || ch == null) {
			return false;
		}
		// Discards leftover permits, so each tryAcquire waits for the confirmation of its own
		// chunk.
		writeDone.drainPermits();
		for (int i = 0; i < data.length; i += CHUNK) {
			byte[] part = new byte[Math.min(CHUNK, data.length - i)];
			System.arraycopy(data, i, part, 0, part.length);
			ch.setValue(part);
			ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			// The next chunk is sent only after the previous write is confirmed. A refused write,
			// a 2-second timeout or an interrupt ends the frame with false; chunks already sent
			// stay sent.
			if (!g.writeCharacteristic(ch)) {
				return false;
			}
			try {
				if (!writeDone.tryAcquire(2, TimeUnit.SECONDS)) {
					return false;
				}
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onDestroy() {
		// closing is set before disconnecting, so the STATE_DISCONNECTED callback that follows
		// fires no disconnect event.
		closing = true;
		connected = false;
		BluetoothGatt g = gatt;
		gatt = null;
		if (g != null) {
			g.disconnect();
			g.close();
		}
		release();
	}

	/**
	 * Fires the connected event once per connection. Further calls, such as later descriptor
	 * writes, do nothing until connected is cleared again.
	 */
	private void ready() {
		if (!connected) {
			connected = true;
			fireConnected();
		}
	}

	private final BluetoothGattCallback callback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			// Services are discovered first. Connected is reported only after the reader service
			// checks out.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				g.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// 链路断开或连接失败 (不是 onDestroy 引起的) 都报告 disconnect
				connected = false;
				if (!closing) {
					fireDisconnect();
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			// A device missing the service or either characteristic is disconnected. Unless
			// closing is set, the resulting STATE_DISCONNECTED reaches listeners as a disconnect
			// event.
			BluetoothGattService service = g.getService(SERVICE_UUID);
			if (service == null || service.getCharacteristic(WRITE_UUID) == null
					|| service.getCharacteristic(NOTIFY_UUID) == null) {
				Log.e(TAG, "no reader service on " + g.getDevice().getAddress());
				g.disconnect();
				return;
			}
			writeChar = service.getCharacteristic(WRITE_UUID);
			BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
			g.setCharacteristicNotification(notify, true);
			BluetoothGattDescriptor ccc = notify.getDescriptor(CCC_UUID);
			// If the descriptor is absent or its write is refused, the link is declared ready at
			// once instead of waiting for onDescriptorWrite.
			if (ccc != null) {
				ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				if (g.writeDescriptor(ccc)) {
					return; // onDescriptorWrite 后就绪
				}
			}
			ready();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			// Calls ready whatever the write status is.
			ready();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
			// Releases the writeBytes loop waiting on the current chunk, whatever the status.
			writeDone.release();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
			if (NOTIFY_UUID.equals(ch.getUuid())) {
				byte[] v = ch.getValue();
				if (v != null) {
					// Passes the whole notification value, with its length, to the base class.
					onBytes(v, v.length);
				}
			}
		}
	};
}
