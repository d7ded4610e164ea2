/*
 * Classic Bluetooth serial link to the reader. connect opens an RFCOMM socket to the SPP service,
 * starts a thread that feeds incoming bytes to onBytes, and fires connected. writeBytes writes
 * whole frames to the socket stream. The closing flag and an identity check on the input stream
 * keep an old link or a deliberate shutdown from reporting a disconnect.
 */
package com.symevan.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.symevan.SppListener;
import com.symevan.SwipeHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 经典蓝牙串口 (RFCOMM, SPP) 链路
 */
public class SppHandler extends SwipeHandler {

	/**
	 * Standard Serial Port Profile service UUID.
	 */
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothSocket socket;

	private InputStream in;

	private OutputStream out;

	private volatile boolean connected = false;

	private volatile boolean closing = false;

	public SppHandler(Context context) {
		super(context);
	}

	public void addSppListener(SppListener listener) {
		addListener(listener);
	}

	/**
	 * 建立串口连接 (阻塞), 成功后回调 connected
	 */
	public synchronized boolean connect(BluetoothDevice device) {
		// Closes any previous link first. That link's read thread then ends, but its stream no
		// longer equals in, so it fires nothing.
		closeLink();
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) {
				// Discovery is cancelled because a running scan slows down the connection.
				adapter.cancelDiscovery();
			}
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			// Blocks until the connection succeeds or fails, so connect must not run on the main
			// thread.
			socket.connect();
			in = socket.getInputStream();
			out = socket.getOutputStream();
		} catch (IOException e) {
			Log.e(TAG, "SPP connect " + device.getAddress() + ": " + e.getMessage());
			closeLink();
			return false;
		}
		closing = false;
		connected = true;
		// The thread is given this connection's stream, so readLoop can tell whether its link is
		// still current.
		final InputStream input = in;
		new Thread(new Runnable() {
			@Override
			public void run() {
				readLoop(input);
			}
		}, "SPP-read").start();
		fireConnected();
		return true;
	}

	private void readLoop(InputStream input) {
		byte[] buf = new byte[512];
		try {
			int n;
			while ((n = input.read(buf)) != -1) {
				// Passes the shared buffer together with the count; only its first n bytes are
				// valid.
				onBytes(buf, n);
			}
		} catch (IOException e) {
			if (debug) {
				Log.d(TAG, "SPP read: " + e.getMessage());
			}
		}
		// Reports a disconnect only if this loop belongs to the current link and onDestroy did not
		// start the shutdown.
		if (input == in && !closing) {
			connected = false;
			fireDisconnect();
		}
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	protected boolean writeBytes(byte[] data) {
		OutputStream o = out;
		if (o == null) {
			return false;
		}
		try {
			// Locks on the stream, so frames written from different threads are not interleaved.
			synchronized (o) {
				o.write(data);
				o.flush();
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "SPP write: " + e.getMessage());
			return false;
		}
	}

	@Override
	public synchronized void onDestroy() {
		closing = true;
		connected = false;
		closeLink();
		release();
	}

	/**
	 * Closes each part separately and ignores errors, so one failed close does not leave the
	 * others open. The fields end up null, so writeBytes then returns false.
	 */
	private void closeLink() {
		try {
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
		}
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
		out = null;
		in = null;
		socket = null;
	}
}
