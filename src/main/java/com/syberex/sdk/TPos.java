/*
 * Runs ISO 8583 exchanges with the bank host for sign-in and for PBOC_DownPara. exchange blocks on
 * the calling thread: SingIn runs it on a new thread and PBOC_DownPara on its own thread. event
 * moves each outcome to the HXPos.mHnd handler before calling the listener. nextTrace needs mCtx
 * to be set beforehand; without it, every request gets trace "000001".
 */
package com.syberex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * 与银行前置(POSP，地址为 PosPara.BankIP/BankPort)的 ISO 8583 交互：签到，以及供 PBOC_DownPara 使用的收发。
 * 报文前加两字节长度(高字节在前)。失败通过 PosEvent.onRecvData(HXPos.EVT_ERR_*, ...) 通知。
 */
public class TPos {
	private static TPos obj = null;
	public Context mCtx;

	public static TPos getObj() {
		if (obj == null)
			obj = new TPos();
		return obj;
	}

	/**
	 * 签到(0800，60域网络管理码003)。应答39域为"00"时，把62域的工作密钥(PIK、MAK、TDK，各16字节密文加4字节
	 * 校验值)经 SendUpdateKey 存入刷卡器的密钥索引0、1、2，刷卡器的应答照常经 onRecvData(0, ...) 返回。
	 * 应答码不为"00"时以 EVT_ERR_CONNECT_POSP 通知，数据为应答码。
	 */
	public void SingIn() {
		new Thread() {
			public void run() {
				HXPos pos = HXPos.getObj();
				ISO8583 req = new ISO8583("0800");
				req.setField(11, nextTrace());
				req.setField(41, PosPara.TermNo);
				req.setField(42, PosPara.MerchNo);
				req.setField(60, "00" + "000001" + "003");
				req.setField(63, "001");
				// Keeps the request and reply on the shared HXPos object, so the reply is kept
				// even when its code is not "00".
				pos.req = req;
				ISO8583 ret = exchange(req);
				// A null result means exchange has already posted an error event.
				if (ret == null)
					return;
				pos.ret = ret;
				if (!"00".equals(ret.getField(39)) || ret.getFieldBytes(62) == null) {
					event(HXPos.EVT_ERR_CONNECT_POSP, String.valueOf(ret.getField(39)).getBytes());
					return;
				}
				pos.SendUpdateKey(2, ret.getFieldBytes(62), 0, 0, 0);
			}
		}.start();
	}

	/** 6位流水号，保存在 mCtx 的 "hxtpos" 设置中。 */
	String nextTrace() {
		int t = 1;
		if (mCtx != null) {
			SharedPreferences sp = mCtx.getSharedPreferences("hxtpos", 0);
			// The trace runs from 1 to 999999 and wraps: a stored 0 gives 1, 5 gives 6, and 999999
			// gives 999999 % 999999 + 1 = 1.
			t = sp.getInt("trace", 0) % 999999 + 1;
			sp.edit().putInt("trace", t).commit();
		}
		// Zero-padded to six digits, for example 42 becomes "000042".
		return String.format("%06d", t);
	}

	/** Sends one message to the host and reads its answer; null (after an event) on failure. */
	static ISO8583 exchange(ISO8583 req) {
		Socket s = new Socket();
		try {
			// Connection timeout is 10 s. A connect failure posts EVT_ERR_CONNECT_POSP with null
			// data and never reaches the send below.
			s.connect(new InetSocketAddress(PosPara.BankIP, PosPara.BankPort), 10000);
		} catch (Exception e) {
			HXPos.dlog("posp", "连接银行前置失败:" + e.getMessage());
			event(HXPos.EVT_ERR_CONNECT_POSP, null);
			return null;
		}
		try {
			// Each read may block at most 30 s before a SocketTimeoutException.
			s.setSoTimeout(30000);
			byte[] buf = req.GetBuf();
			OutputStream out = s.getOutputStream();
			// Example: a 300-byte message gets the prefix 01 2C.
			out.write(new byte[] { (byte) (buf.length >> 8), (byte) buf.length });
			out.write(buf);
			out.flush();
			DataInputStream in = new DataInputStream(s.getInputStream());
			// readUnsignedShort reads the reply's two-byte big-endian length, the same format as
			// the prefix sent above; readFully then waits for the whole body.
			byte[] ans = new byte[in.readUnsignedShort()];
			in.readFully(ans);
			ISO8583 ret = ISO8583.parse(ans);
			// A reply that does not parse is reported with the timeout event code and carries the
			// raw bytes.
			if (ret == null)
				event(HXPos.EVT_ERR_RECV_POSP_DATA_TIMEOUT, ans);
			return ret;
		} catch (SocketTimeoutException e) {
			event(HXPos.EVT_ERR_RECV_POSP_DATA_TIMEOUT, null);
		} catch (Exception e) {
			event(HXPos.EVT_ERR_CONNECT_POSP, null);
		} finally {
			try {
				// Closes the socket on every path after a successful connect, including a
				// successful return.
				s.close();
			} catch (Exception e) {
			}
		}
		return null;
	}

	static void event(final int type, final byte[] data) {
		// The listener is looked up when the Runnable runs, so a listener set or cleared in the
		// meantime is respected.
		HXPos.mHnd.post(new Runnable() {
			public void run() {
				if (HXPos.mFskEvent != null)
					HXPos.mFskEvent.onRecvData(type, data);
			}
		});
	}
}
