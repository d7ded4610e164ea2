package com.renlario.minipos.pub;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.renlario.minipos.manager.MessageFactory;
import com.renlario.minipos.manager.XnSDKManager;
import com.renlario.minipos.util.Logger;
import com.renlario.minipos.util.XnSetting;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Frames over the QPP GATT profile: a frame goes out in 20-byte writes to the write
 * characteristic, and the reader's reply comes back in notifications that are joined here until
 * the frame's BCD length is complete, then parsed and handed to the data callback.
 */
public class QppApi {
	private static final String TAG = "QppApi";

	public static final UUID QPP_SERVICE = UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb");
	public static final UUID QPP_WRITE = UUID.fromString("d44bc439-abfd-45a2-b575-925416129600");
	public static final UUID QPP_NOTIFY = UUID.fromString("d44bc439-abfd-45a2-b575-925416129601");
	public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** 默认MTU下每包最多20字节 */
	public static final int CHUNK = 20;

	private static XnSDKManager.DataCallback callback;
	private static int cmd = -1;
	private static final ByteArrayOutputStream rx = new ByteArrayOutputStream();
	private static final Object writeLock = new Object();
	private static boolean writeDone;

	public static void setDatacallback(XnSDKManager.DataCallback datacallback) {
		callback = datacallback;
	}

	/** 打开读卡器的通知; 完成后由 onDescriptorWrite 报告 */
	static boolean qppEnable(BluetoothGatt gatt) {
		BluetoothGattService service = gatt.getService(QPP_SERVICE);
		if (service == null) {
			return false;
		}
		BluetoothGattCharacteristic notify = service.getCharacteristic(QPP_NOTIFY);
		if (notify == null || !gatt.setCharacteristicNotification(notify, true)) {
			return false;
		}
		BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG);
		if (descriptor == null) {
			return false;
		}
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		return gatt.writeDescriptor(descriptor);
	}

	/**
	 * Sends the first len bytes of frame, each 20-byte write waiting (up to 1 s) for the previous
	 * one to be acknowledged. The reply to it is parsed as command cmd.
	 */
	public static boolean qppSendData(BluetoothGatt gatt, int command, int len, byte[] frame) {
		if (gatt == null) {
			return false;
		}
		BluetoothGattService service = gatt.getService(QPP_SERVICE);
		BluetoothGattCharacteristic write = service == null ? null : service.getCharacteristic(QPP_WRITE);
		if (write == null) {
			return false;
		}
		synchronized (rx) {
			cmd = command;
			rx.reset();
		}
		for (int off = 0; off < len; off += CHUNK) {
			byte[] piece = new byte[Math.min(CHUNK, len - off)];
			System.arraycopy(frame, off, piece, 0, piece.length);
			synchronized (writeLock) {
				writeDone = false;
				write.setValue(piece);
				if (!gatt.writeCharacteristic(write)) {
					Logger.e(TAG, "write failed at " + off);
					return false;
				}
				long end = System.currentTimeMillis() + 1000;
				while (!writeDone && System.currentTimeMillis() < end) {
					try {
						writeLock.wait(50);
					} catch (InterruptedException e) {
						return false;
					}
				}
			}
		}
		return true;
	}

	static void onWriteDone(int status) {
		synchronized (writeLock) {
			writeDone = true;
			writeLock.notifyAll();
		}
	}

	/** 收到一包通知数据, 拼帧 */
	static void updateValueForNotification(byte[] value) {
		if (value == null) {
			return;
		}
		byte[] frame = null;
		int command;
		synchronized (rx) {
			rx.write(value, 0, value.length);
			byte[] buf = rx.toByteArray();
			int start = 0;
			// 丢弃帧头 58 4E 之前的字节
			while (start < buf.length && !(buf[start] == 0x58 && (start + 1 == buf.length || buf[start + 1] == 0x4E))) {
				start++;
			}
			int total = -1;
			if (buf.length - start >= 4) {
				total = MessageFactory.BCD2Hex(buf[start + 2]) * 100 + MessageFactory.BCD2Hex(buf[start + 3]) + 6;
			}
			if (total > 0 && buf.length - start >= total) {
				frame = new byte[total];
				System.arraycopy(buf, start, frame, 0, total);
				start += total;
			}
			rx.reset();
			rx.write(buf, start, buf.length - start);
			command = cmd;
		}
		if (frame == null) {
			return;
		}
		if (frame.length > 7 && frame[7] == nextId(XnSetting.ID) && callback != null) {
			MessageFactory.parseMessage(command, frame, frame.length, callback);
		} else {
			Logger.e(TAG, "stale or foreign frame dropped");
		}
	}

	/** 应答的流水号: 请求ID加1, 127之后为1 */
	static byte nextId(byte id) {
		return id == 0x7f ? 1 : (byte) (id + 1);
	}
}
