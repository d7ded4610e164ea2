/*
 * Keeps the most recent LOOP_SIZE audio samples in a ring buffer and writes them to disk or a
 * server. AddSample overwrites the oldest sample once the buffer is full. saveLoop copies the
 * buffer oldest first and writes it through saveSampToFile. upLoad POSTs any such file to the URL
 * stored in the "hxsetting" preferences. loopPos and loopFull are plain fields with no locking.
 */
package com.syberex.sdk;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 录音数据的记录：保留最近收到的采样，出错或测试后存为PCM文件（16位小端单声道），并可上传。
 */
public class RecordPCM {
	/** 4 seconds at 44100 Hz. */
	static final int LOOP_SIZE = 44100 * 4;
	private short[] loop = new short[LOOP_SIZE];
	/**
	 * Next index to write; once loopFull is set, it is also the index of the oldest sample.
	 */
	private int loopPos = 0;
	private boolean loopFull = false;

	public static void createDir(String path) {
		try {
			new File(path).mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String genLogFileName() {
		// Millisecond resolution: two names differ only if they are made in different
		// milliseconds.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}

	/**
	 * len must not exceed samp.length. The file is raw samples with no header.
	 */
	public static boolean saveSampToFile(String fname, short[] samp, int len) {
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(fname));
			byte[] b = new byte[len * 2];
			for (int i = 0; i < len; i++) {
				// Low byte first: the sample 0x1234 is written as 34 12.
				b[i * 2] = (byte) samp[i];
				b[i * 2 + 1] = (byte) (samp[i] >> 8);
			}
			out.write(b);
			out.close();
			return true;
		} catch (Exception e) {
			HXPos.logcat("保存PCM失败:" + e.getMessage());
			return false;
		}
	}

	/** Called for every recorded sample; keeps the last LOOP_SIZE of them. */
	public void AddSample(short s) {
		loop[loopPos++] = s;
		// Wraps to 0 at the end, and from then on every slot holds a valid sample.
		if (loopPos == LOOP_SIZE) {
			loopPos = 0;
			loopFull = true;
		}
	}

	/** Saves the kept samples, oldest first, to the hxdebug directory; returns the file name. */
	public String saveLoop() {
		int len = loopFull ? LOOP_SIZE : loopPos;
		short[] s = new short[len];
		if (loopFull) {
			// Example: if full with loopPos = 100, samples 100 to LOOP_SIZE-1 come first, then 0
			// to 99.
			System.arraycopy(loop, loopPos, s, 0, LOOP_SIZE - loopPos);
			System.arraycopy(loop, 0, s, LOOP_SIZE - loopPos, loopPos);
		} else
			System.arraycopy(loop, 0, s, 0, len);
		String fname = "//mnt//sdcard//hxdebug//loop" + genLogFileName() + ".PCM";
		return saveSampToFile(fname, s, len) ? fname : null;
	}

	/**
	 * Posts the file to the parameter server (setting "paraUrl" of "hxsetting") as
	 * paraUrl + "upLoad?name=...". Returns false without a server or on any error.
	 */
	public boolean upLoad(String fname) {
		try {
			HXPos pos = HXPos.getObj();
			// With no current activity the base is empty, and the method returns false.
			String base = pos == null || pos.mCurActivity == null ? "" : pos.mCurActivity
					.getSharedPreferences("hxsetting", 0).getString("paraUrl", "");
			if (base.length() == 0)
				return false;
			File f = new File(fname);
			// The file name is appended directly to paraUrl, so paraUrl must end with its own path
			// separator.
			HttpURLConnection con = (HttpURLConnection) new URL(base + "upLoad?name="
					+ URLEncoder.encode(f.getName(), "UTF-8")).openConnection();
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			OutputStream out = con.getOutputStream();
			FileInputStream in = new FileInputStream(f);
			byte[] b = new byte[4096];
			int n;
			// read returns -1 at end of file, which ends the loop.
			while ((n = in.read(b)) > 0)
				out.write(b, 0, n);
			in.close();
			out.close();
			// Only status 200 counts as success.
			boolean ok = con.getResponseCode() == 200;
			con.disconnect();
			return ok;
		} catch (Exception e) {
			HXPos.logcat("上传失败:" + e.getMessage());
			return false;
		}
	}
}
