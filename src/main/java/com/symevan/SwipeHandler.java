/*
 * Abstract command channel: a subclass supplies isConnected and writeBytes, passes received bytes
 * to onBytes, and calls fireConnected and fireDisconnect. send appends one marker per command to
 * the FIFO waiting queue. onBytes splits the stream into frames, and onFrame pairs each reply with
 * the oldest marker. A String[] slot is filled for a blocked getDataWithCipherCode; otherwise the
 * reply goes to parseData. Card frames also start or cancel EMV. Pairing in order holds only while
 * each command gets exactly one reply.
 */
package com.symevan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.symevan.emv.EMVHandler;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;
import com.symevan.tlv.Tlv;
import com.symevan.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 与读卡器的指令通道, 由 ble.BleHandler 与 spp.SppHandler 在各自的链路上实现。
 * <p>
 * 指令为十六进制文本 ("LL 组 命令 参数..", LL 为其后的字节数), 以字节发往读卡器。
 * 读卡器发来的每一帧为 类型(1) 长度(2, 高位在前) 数据: 类型 00 是对指令的应答 (每条指令一个, 按顺序),
 * 01 是卡片事件 (数据为 CardDetected 编码), 02 是密码键盘事件 (PinPadEvent 编码)。
 * writeCipherCode 的应答经 parseData 交给监听者, getDataWithCipherCode 等待并返回应答 (小写十六进制, 无空格)。
 * 监听者的回调都在主线程。
 */
public abstract class SwipeHandler {

	protected static final String TAG = "SwipeHandler";

	static final int FRAME_REPLY = 0x00;
	static final int FRAME_CARD = 0x01;
	static final int FRAME_PIN = 0x02;

	/** 等待中的 writeCipherCode 应答的标记 */
	private static final Object PARSE = new Object();

	protected final Context context;

	protected final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * A copy-on-write list lets main-thread loops iterate while another thread adds a listener.
	 */
	private final List<ReaderListener> listeners = new CopyOnWriteArrayList<ReaderListener>();

	/** 按发送顺序等待应答的指令: PARSE 或 getDataWithCipherCode 的 String[1] */
	private final LinkedList<Object> waiting = new LinkedList<Object>();

	/**
	 * Holds bytes of an incomplete frame between onBytes calls.
	 */
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

	private EmvSwipeControllerListener emvListener;

	private EMVHandler emvHandler;

	private boolean showAPDU = false;

	private boolean blueTooth = true;

	protected boolean debug = false;

	/** getDataWithCipherCode 等待应答的毫秒数 */
	long replyTimeout = 5000;

	protected SwipeHandler(Context context) {
		this.context = context;
	}

	/** 链路是否已连通 */
	public abstract boolean isConnected();

	/** 在链路上发送字节 */
	protected abstract boolean writeBytes(byte[] data);

	public boolean isPowerOn() {
		return isConnected();
	}

	/**
	 * 发送指令, 不等应答 (应答经 parseData 回调)
	 */
	public void writeCipherCode(String command) {
		send(command, PARSE);
	}

	/**
	 * 发送指令并等待应答
	 *
	 * @return 应答 (十六进制), 未连接、指令格式错误或超时无应答时为 null
	 */
	public String getDataWithCipherCode(String command) {
		// A new array for each call gives a unique entry, so contains and remove find exactly this
		// command.
		final String[] slot = new String[1];
		if (!send(command, slot)) {
			return null;
		}
		synchronized (waiting) {
			long end = System.currentTimeMillis() + replyTimeout;
			// The loop ends when the reply arrives, when the entry is removed (release or a failed
			// write, which return null), on timeout or on interrupt. The time left is recomputed
			// after each wakeup.
			while (slot[0] == null && waiting.contains(slot)) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					Log.e(TAG, "no reply to " + command);
					break;
				}
				try {
					// wait releases the lock, so onFrame can take it and fill the slot.
					waiting.wait(left);
				} catch (InterruptedException e) {
					break;
				}
			}
			// Removes the slot if it is still queued after a timeout or interrupt; once a reply
			// has filled it, it was already dequeued.
			waiting.remove(slot);
			return slot[0];
		}
	}

	/**
	 * 读卡器的错误应答: 错误码 3f 00 00 00 00 00 00
	 */
	public static boolean isErrorReply(String reply) {
		// Spaces are removed and case is ignored. The reply must be exactly 16 hex digits: any
		// first byte, then 3f, then six zero bytes. Example: "0A 3F 00 00 00 00 00 00" matches.
		return reply != null && reply.replaceAll(" ", "").toLowerCase().matches("[0-9a-f]{2}3f0{12}");
	}

	private boolean send(String command, Object target) {
		byte[] data;
		try {
			data = StringUtils.convertHexToBytes(command);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "bad command " + command);
			return false;
		}
		// A conversion error, a null or empty result, or no link all return false before anything
		// is queued.
		if (data == null || data.length == 0 || !isConnected()) {
			return false;
		}
		// Queued before writing so that a reply arriving right after the write already finds its
		// entry.
		synchronized (waiting) {
			waiting.addLast(target);
		}
		if (debug) {
			Log.d(TAG, "=> " + StringUtils.convertBytesToHex(data));
		}
		if (!writeBytes(data)) {
			// If the write fails, the entry is taken back and waiters are woken; a waiter for this
			// command sees its slot gone.
			synchronized (waiting) {
				waiting.remove(target);
				waiting.notifyAll();
			}
			return false;
		}
		return true;
	}

	/**
	 * 链路收到的字节 (可能是半帧或多帧)
	 */
	protected void onBytes(byte[] buf, int len) {
		synchronized (frame) {
			frame.write(buf, 0, len);
			byte[] all = frame.toByteArray();
			// Example: the bytes 00 00 02 AB CD 01 00 give one frame of kind 0 with data AB CD,
			// and i becomes 5. The two bytes left are fewer than a 3-byte header, so they are kept
			// for the next call.
			int i = 0;
			while (all.length - i >= 3) {
				// Big-endian length: the bytes 01 05 give 261.
				int n = ((all[i + 1] & 0xff) << 8) | (all[i + 2] & 0xff);
				if (all.length - i < 3 + n) {
					break;
				}
				byte[] data = new byte[n];
				System.arraycopy(all, i + 3, data, 0, n);
				// Runs while holding the frame lock, on the thread that delivered the bytes;
				// listener calls are posted to the main thread.
				onFrame(all[i] & 0xff, data);
				i += 3 + n;
			}
			frame.reset();
			// Keeps only the unparsed tail, so the buffer never grows beyond one partial frame.
			frame.write(all, i, all.length - i);
		}
	}

	private void onFrame(int kind, byte[] data) {
		if (kind == FRAME_REPLY) {
			final String hex = StringUtils.convertBytesToHex(data);
			if (debug) {
				Log.d(TAG, "<= " + hex);
			}
			Object target;
			synchronized (waiting) {
				// The oldest queued command owns this reply. With an empty queue, pollFirst gives
				// null, and the reply goes to parseData.
				target = waiting.pollFirst();
				if (target instanceof String[]) {
					((String[]) target)[0] = hex;
					waiting.notifyAll();
					return;
				}
			}
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					for (ReaderListener l : listeners) {
						l.parseData(hex);
					}
				}
			});
		} else if (kind == FRAME_CARD && data.length > 0) {
			final CardDetected state = CardDetected.valueOf(data[0] & 0xff);
			// Codes that valueOf does not map come back as null and are dropped.
			if (state == null) {
				return;
			}
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					for (ReaderListener l : listeners) {
						l.cardDetected(state);
					}
				}
			});
			// EMV starts only if a listener was set before insertion, and it runs from the
			// receiving thread, not the main thread. Removal cancels a run whether or not a
			// listener is set.
			if (state == CardDetected.INSERTED && emvListener != null) {
				startEmv();
			} else if (state == CardDetected.REMOVED) {
				cancelEmv();
			}
		} else if (kind == FRAME_PIN && data.length > 0) {
			final PinPadEvent event = PinPadEvent.valueOf(data[0] & 0xff);
			if (event == null) {
				return;
			}
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					for (ReaderListener l : listeners) {
						l.pinPad(event);
					}
				}
			});
		}
	}

	/**
	 * Cancels any run in progress first, so only one EMVHandler works at a time; synchronized
	 * together with cancelEmv.
	 */
	private synchronized void startEmv() {
		cancelEmv();
		emvHandler = new EMVHandler(this, emvListener);
		emvHandler.start();
	}

	private synchronized void cancelEmv() {
		if (emvHandler != null && emvHandler.whileFlag) {
			emvHandler.cancel();
		}
	}

	protected void addListener(ReaderListener listener) {
		// Duplicates, as judged by equals, are ignored. Listeners cannot be removed through this
		// class.
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	protected void fireConnected() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ReaderListener l : listeners) {
					l.connected();
				}
			}
		});
	}

	/** 链路断开: 等待中的指令得到 null, 进行中的EMV被取消 */
	protected void fireDisconnect() {
		// Releasing first makes blocked getDataWithCipherCode calls return null before listeners
		// hear of the disconnect.
		release();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ReaderListener l : listeners) {
					l.disconnect();
				}
			}
		});
	}

	protected void release() {
		synchronized (waiting) {
			// After the clear, contains fails for every slot, so each waiter leaves its loop with
			// a null reply.
			waiting.clear();
			waiting.notifyAll();
		}
		synchronized (frame) {
			// Discards a partial frame so bytes from a new connection do not join it.
			frame.reset();
		}
		cancelEmv();
	}

	/**
	 * IC卡EMV读出的数据元, 如 "5A" 卡号, "57" 二磁道等效数据
	 */
	public Tlv getTLV(String tag) {
		// Reads the field once into a local. Returns null before the first EMV run; after a run,
		// its data stays readable until the next insertion replaces the handler.
		EMVHandler h = emvHandler;
		return h == null ? null : h.getTlv(tag);
	}

	/**
	 * 设置后, 插入IC卡时自动执行EMV读卡, 结束时回调
	 */
	public void setEmvSwipeListener(EmvSwipeControllerListener listener) {
		this.emvListener = listener;
	}

	public void setShowAPDU(boolean showAPDU) {
		this.showAPDU = showAPDU;
	}

	public boolean isShowAPDU() {
		return showAPDU;
	}

	public void setBlueTooth(boolean blueTooth) {
		this.blueTooth = blueTooth;
	}

	public boolean isBlueTooth() {
		return blueTooth;
	}

	public void setDebug(boolean debug) {
		// Turns on the "=>" and "<=" hex logs in send and onFrame.
		this.debug = debug;
	}

	/** 断开并释放链路 */
	public abstract void onDestroy();
}
