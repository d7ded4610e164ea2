/*
 * Keeps one process-wide set of audio modem settings in static fields, so every caller shares the
 * same values. loadDefault resets the main settings. loadParam and SetSpeed switch to preset
 * combinations, and SetSpeed always starts from the defaults. saveCfgFile and readCfgFile store
 * the nine main values as dash-joined text in a file under external storage, and isCfgFileExists
 * checks for that file first. makeOneByt packs the receive-length flag and the device bit count
 * into a single byte.
 */
package com.syberex.sdk;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class fskPara {

	public static final int BX_FANG = 1;
	public static final int BX_SIN = 0;

	static final int MAX_RECV_LEN350 = 1;
	static final int MAX_RECV_LEN512 = 0;

	public static final int V0644mv = 3;
	public static final int V1200mv = 2;
	public static final int V2970mv = 1;

	public static int MaxRecvLen = MAX_RECV_LEN512;
	
	public static int boxing = 0;
	// 主频率的参数
	public static int PhoneSendBit0Cnt = 24;
	public static int DevSendBit0Cnt = 12;
	public static int QdmLen = 800;
	public static int wmLen = 50;
	public static int posQDMLen = 800;
	public static int posWMLen = 50;
	  
	public static int LBCnt = 5;
	public static int MaxMinCnt = 1;
	
	public static float volumn = 1f;  // 手机声音发送音量
	public static int playHZ = 44100;
	public static int recHZ = 44100;
	
	// 速度选择的参数
	public static int speedChoiceCnt = 8; // 速度组合数
	 
	// 速度调整组合一
	public static float[] volList = {1f};
	public static int[] qdmTestList = {1600, 3200};
	public static int[] pbitTestList = {24, 12, 8};
	public static int[] FilterCnt = {5};
	public static int[] DqdmTestList = {1600};
	public static int[] dbitTestList = {24, 12, 8};

	// 速度调整组合二
	public static float[] volList2 = {1f,  0.8f,  2f / 3f};
	public static int[] qdmTestList2 = {800, 1600, 300};
	public static int[] pbitTestList2 = {24, 16, 12, 8};
	public static int[] FilterCnt2 = {5, 7, 3};
	public static int[] DqdmTestList2 = {800, 1600};
	public static int[] dbitTestList2 = {12, 16, 24, 8};

	public int LongDataSuccCnt;
	public int ShortDataSuccCnt;
	public int TestCnt;
	
	// 最高位为MaxRecvLen，低位为DevSendBit0Cnt
	public   static byte makeOneByt() {
		// MaxRecvLen (0 or 1) goes to bit 7 and DevSendBit0Cnt fills the low bits, so 1 and 12
		// give 0x8C, which is -116 as a byte. The count must stay below 128 to keep bit 7 free for
		// the flag.
		return (byte) ((MaxRecvLen << 7) | DevSendBit0Cnt);
	}
	
	// 配置文件
	public static String getCfgDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "//xmcfg";
	}

	public static String getCfgFile() {
		return getCfgDir() + "//xm.cfg";
	}

	/**
	 * An index outside 0 to 2 leaves every field unchanged; boxing and MaxRecvLen are not touched
	 * by any branch.
	 */
	public static void loadParam(int index) {
		if (index == 0) {
			PhoneSendBit0Cnt = 24;
			DevSendBit0Cnt = 24;
			QdmLen = 1600;
			wmLen = 50;
			posQDMLen = 800;
			posWMLen = 50;
			LBCnt = 5;
			MaxMinCnt = 1;
			volumn = 1f;
		} else if (index == 1) {
			PhoneSendBit0Cnt = 8;
			DevSendBit0Cnt = 8;
			QdmLen = 1600;
			wmLen = 50;
			posQDMLen = 1600;
			posWMLen = 50;
			LBCnt = 5;
			MaxMinCnt = 1;
			volumn = 1f;
		} else if (index == 2) {
			PhoneSendBit0Cnt = 8;
			DevSendBit0Cnt = 24;
			QdmLen = 3200;
			wmLen = 50;
			posQDMLen = 800;
			posWMLen = 50;
			LBCnt = 5;
			MaxMinCnt = 1;
			volumn = 1f;
		}
	}
	
	// 默认参数
	public static void loadDefault() {
		PhoneSendBit0Cnt = 24;
		DevSendBit0Cnt = 12;
		QdmLen = 800;
		wmLen = 50;
		posQDMLen = 800;
		posWMLen = 50;
		LBCnt = 5;
		MaxMinCnt = 1;
		volumn = 1f;
	} 
	
	// 调整各项参数的组合. 
	public static void SetSpeed(int i) {
		// Resetting first means each speed differs from the defaults only in the fields it sets,
		// and an unknown i just leaves the defaults.
		loadDefault();
		if (i == 0) {
			PhoneSendBit0Cnt = 24;
			DevSendBit0Cnt = 12;
		} else if (i == 1) {
			PhoneSendBit0Cnt = 24;
			DevSendBit0Cnt = 16;
		} else if (i == 2) {
			posQDMLen = 800;
		} else if (i == 3) {
			posQDMLen = 1600;
		} else if (i == 4) {
			DevSendBit0Cnt = 8;
			posQDMLen = 800;
		} else if (i == 5) {
			PhoneSendBit0Cnt = 6;
			DevSendBit0Cnt = 12;
		} else if (i == 6) {
			PhoneSendBit0Cnt = 12;
			DevSendBit0Cnt = 16;
			volumn = 0.8f;
			// Only cases 6 and 7 change the volume, and each calls AdjustVolumn after assigning
			// it.
			HXPos.getObj().AdjustVolumn();
		} else if (i == 7) {
			DevSendBit0Cnt = 12;
			PhoneSendBit0Cnt = 6;
			volumn = 0.66666666667f;
			HXPos.getObj().AdjustVolumn();
		}
	}
	
	public static void saveCfgFile() {
		// The stream is closed even when the write fails.
		try (FileOutputStream out = new FileOutputStream(getCfgFile())) {
			DataOutputStream d = new DataOutputStream(out);
			// Nine values go out in a fixed order, e.g. "24-12-800-50-800-50-5-1-1.0"; readCfgFile
			// depends on this order and count, and boxing and MaxRecvLen are not saved.
			String fval = PhoneSendBit0Cnt + "-" + DevSendBit0Cnt + "-" + QdmLen + "-" + wmLen + "-" 
					+ posQDMLen + "-" + posWMLen + "-" + LBCnt + "-" + MaxMinCnt + "-" + volumn;
			// getBytes uses the platform default charset.
			d.write(fval.getBytes());
			d.close();
			out.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void readCfgFile() {
		try {
			FileInputStream in = new FileInputStream(getCfgFile());
			DataInputStream d = new DataInputStream(in);
			byte[] buf = new byte[1024];
			// A single read takes at most 1024 bytes, enough for the short text saveCfgFile
			// writes.
			int rlen = d.read(buf);
			d.close(); in.close();
			
			String fval = Util.BytesToString(buf, 0, rlen);
			String[] fsp = fval.split("-");
			// A wrong field count returns before any field is assigned, but a parse failure
			// further down jumps to the catch after earlier fields were already set, leaving a mix
			// of old and new values.
			if (fsp.length != 9) {
				HXPos.logcat("//mnt//sdcard//hxcfg//vpara.cfg音频参数配置文件格式错误");
				return ;
			}
			PhoneSendBit0Cnt = Integer.parseInt(fsp[0]);
			DevSendBit0Cnt = Integer.parseInt(fsp[1]);
			QdmLen = Integer.parseInt(fsp[2]);
			wmLen = Integer.parseInt(fsp[3]);
			posQDMLen = Integer.parseInt(fsp[4]);
			posWMLen = Integer.parseInt(fsp[5]);
			LBCnt = Integer.parseInt(fsp[6]);
			MaxMinCnt = Integer.parseInt(fsp[7]);
			// The volume is parsed as a double and narrowed to float.
			volumn = (float) Double.parseDouble(fsp[8]);
		} catch (Exception e) {
			HXPos.logcat("//mnt//sdcard//hxcfg//vpara.cfg音频参数配置文件格式错误");
			e.printStackTrace();
		}
	}

	// 配置文件
	public static boolean isCfgFileExists() {
		try {
			// A missing file gives false, and so does any exception while checking.
			File file = new File(getCfgFile());
			return file.exists();
		} catch (Exception e) {
			return false;
		}	
	}
}
