/*
 * Gets the IC card parameters into HXPos's pending update list. Start runs on a worker thread: it
 * downloads the AID entries, then the key entries, through TPos.exchange. It saves both lists as
 * comma-joined hex in the "hxpboc" preferences and reloads them through ReadParaFromPhone before
 * posting the success event. ReadDefaultPara and ReadParaFromPhone both clear the pending list
 * first, so each one replaces the list rather than adding to it.
 */
package com.syberex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * IC卡参数：从银行前置下载 AID 参数(60域网络管理码382)与公钥(372)，保存在手机("hxpboc"设置)中，
 * 并放入 HXPos 的待更新列表(AID 作为银行参数，公钥作为证书)，再由 UploadPBOCPara/UpdatePBOCPara 存入刷卡器。
 * 下载应答的62域由若干项组成，每项为 len(2,高字节在前) 加 TLV 数据。
 */
public class PBOC_DownPara {
	/** 缺省的银联借记/贷记 AID 参数。 */
	static final String[] DEFAULT_AIDS = { "9F0608A000000333010101DF0101009F08020030",
			"9F0608A000000333010102DF0101009F08020030" };
	private static PBOC_DownPara obj = null;

	public static PBOC_DownPara getObj() {
		if (obj == null)
			obj = new PBOC_DownPara();
		return obj;
	}

	public void ReadDefaultPara() {
		HXPos pos = HXPos.getObj();
		// Clearing first makes the two default AIDs replace whatever was pending.
		pos.UpdatePBOCClear();
		for (String a : DEFAULT_AIDS)
			pos.UpdatePBOCAddBankPara(Util.HexToBin(a));
	}

	/** 读出手机中保存的参数放入待更新列表；没有保存过返回false。 */
	public boolean ReadParaFromPhone(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("hxpboc", 0);
		String aids = sp.getString("aids", ""), capks = sp.getString("capks", "");
		// Returns false only when both lists are empty. An empty string splits to a single "",
		// which the length checks below skip.
		if (aids.length() == 0 && capks.length() == 0)
			return false;
		HXPos pos = HXPos.getObj();
		pos.UpdatePBOCClear();
		for (String a : aids.split(","))
			if (a.length() > 0)
				pos.UpdatePBOCAddBankPara(Util.HexToBin(a));
		for (String c : capks.split(","))
			if (c.length() > 0)
				pos.UpdatePBOCAddPara(Util.HexToBin(c));
		return true;
	}

	/** 在新线程中下载；成功通知 NOTIFY_DOWNLOAD_PBOC_PARA_SUCC，应答码不为"00"通知 EVT_ERR_DOWNLOAD_PBOC_PARA。 */
	public void Start(final Context ctx) {
		new Thread() {
			public void run() {
				// Keys are downloaded only after the AIDs succeed. If either step fails, the
				// thread ends here; exchange or download has already posted the error event.
				ArrayList<String> aids = download("382"), capks = aids == null ? null : download("372");
				if (aids == null || capks == null)
					return;
				// commit writes synchronously, so ReadParaFromPhone on the next line reads the new
				// values.
				ctx.getSharedPreferences("hxpboc", 0).edit().putString("aids", joinList(aids))
						.putString("capks", joinList(capks)).commit();
				ReadParaFromPhone(ctx);
				TPos.event(HXPos.NOTIFY_DOWNLOAD_PBOC_PARA_SUCC, null);
			}
		}.start();
	}

	private ArrayList<String> download(String code) {
		ISO8583 req = new ISO8583("0800");
		req.setField(11, TPos.getObj().nextTrace());
		req.setField(41, PosPara.TermNo);
		req.setField(42, PosPara.MerchNo);
		// For AIDs, field 60 becomes "00" + "000001" + "382" = "00000001382".
		req.setField(60, "00" + "000001" + code);
		ISO8583 ret = TPos.exchange(req);
		if (ret == null)
			return null;
		byte[] f62 = ret.getFieldBytes(62);
		// A missing field 62 is treated like a bad reply code. String.valueOf turns a missing
		// field 39 into the text "null".
		if (!"00".equals(ret.getField(39)) || f62 == null) {
			TPos.event(HXPos.EVT_ERR_DOWNLOAD_PBOC_PARA, String.valueOf(ret.getField(39)).getBytes());
			return null;
		}
		ArrayList<String> res = new ArrayList<String>();
		// Example: bytes 00 03 AA BB CC give len 3, entry "AABBCC", and p advances by 5. A
		// declared length past the end is clipped by min, and p then leaves the loop.
		for (int p = 0; p + 2 <= f62.length;) {
			int len = Util.UnB(f62[p]) * 256 + Util.UnB(f62[p + 1]);
			res.add(Util.BinToHex(f62, p + 2, Math.min(len, f62.length - p - 2)));
			p += 2 + len;
		}
		return res;
	}

	/**
	 * Joins with commas and no trailing separator, so the split in ReadParaFromPhone gets the same
	 * entries back.
	 */
	private static String joinList(ArrayList<String> l) {
		StringBuilder sb = new StringBuilder();
		for (String s : l)
			sb.append(sb.length() > 0 ? "," : "").append(s);
		return sb.toString();
	}
}
