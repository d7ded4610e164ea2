/*
 * Turns a payload into F2F playback samples by reading the current fskPara values through setPara,
 * building the framed bytes, sizing sdata once and then appending half-cycles through bit and
 * lobe, which advance bufpos. Every Make method replaces sdata and resets bufpos, but level is
 * never reset, so polarity carries on from the previous buffer. HXPos.sendPakSeq is shared state
 * that goes up by one on every encoded frame.
 */
package com.syberex.sdk;

/**
 * F2F编码器，F2fDecoder的对应端：把发往刷卡器的数据编成放音采样(16位)。
 * <p>
 * 每个比特占一个比特格(PhoneSendBit0Cnt个采样)，格的开始处电平翻转；比特1在格中间再翻转一次。
 * 一帧依次是：QdmLen个采样的前导(全1)，8个0，起始位1，一个0，然后每字节8个数据位(低位在前)加一个
 * 偶校验位，最后是wmLen个采样的尾码(半周期为两个比特格)。字节内容为
 * len(2,高字节在前，为其后的字节数) data seq(4,高字节在前) xor(此前所有字节的异或)。
 * 波形由fskPara.boxing选择：BX_SIN正弦半波，BX_FANG方波。
 */
public class F2fEncoder {
	static final int AMP = 30000;
	/** 编好的采样，有效长度为bufpos。 */
	public short[] sdata = new short[0];
	public int bufpos = 0;
	/** 最近一次编码的原始数据(未加长度、序号与校验)。 */
	public byte[] senddata;

	private int bit0 = 24, qdm = 800, wm = 50, boxing = fskPara.BX_SIN;
	private int level = AMP;

	public void setPara() {
		bit0 = fskPara.PhoneSendBit0Cnt;
		qdm = fskPara.QdmLen;
		wm = fskPara.wmLen;
		boxing = fskPara.boxing;
	}

	/**
	 * Encodes one frame and returns its sequence number (HXPos.sendPakSeq, which the reader
	 * echoes in its reply), or -1 for null or over-long data.
	 */
	public int MakeFskBufSampleBuf(byte[] data) {
		if (data == null || data.length > 590)
			return -1;
		setPara();
		// Post-increment, so the returned value is the one written into the frame.
		int seq = HXPos.sendPakSeq++;
		// Two length bytes, four sequence bytes and one xor byte; for example 3 data bytes give n
		// = 10 and a length field of 8.
		int n = data.length + 7;
		byte[] f = new byte[n];
		f[0] = (byte) ((n - 2) >> 8);
		f[1] = (byte) (n - 2);
		System.arraycopy(data, 0, f, 2, data.length);
		for (int i = 0; i < 4; i++)
			f[2 + data.length + i] = (byte) (seq >> (24 - 8 * i));
		// f[n-1] starts at zero, so it ends up as the xor of every earlier byte.
		for (int i = 0; i < n - 1; i++)
			f[n - 1] ^= f[i];
		senddata = data.clone();
		// Upper bound: the preamble at most qdm samples, 10 framing bits plus 2 spare, 9 bits per
		// byte, the tail, and 100 extra samples.
		alloc(qdm + bit0 * (12 + n * 9) + Math.max(wm, 4 * bit0) + 100);
		for (int i = 0; i < qdm / bit0; i++)
			bit(1);
		for (int i = 0; i < 8; i++)
			bit(0);
		bit(1);
		bit(0);
		for (int i = 0; i < n; i++) {
			int par = 0;
			for (int b = 0; b < 8; b++) {
				int v = (f[i] >> b) & 1;
				par ^= v;
				bit(v);
			}
			bit(par);
		}
		// With wm = 50 and bit0 = 24 the bound is 96, so i takes 0 and 48 and two 48-sample lobes
		// are written.
		for (int i = 0; i < Math.max(wm, 4 * bit0); i += 2 * bit0)
			lobe(2 * bit0);
		// The array is freshly allocated, so these samples remain zero.
		bufpos += 100; // 结尾静音
		return seq;
	}

	/** cnt个比特格的同一比特(0或1)，不加帧结构，用于预热与测试放音。 */
	public void MakeBit(int cnt, int bit) {
		alloc(cnt * bit0);
		for (int i = 0; i < cnt; i++)
			bit(bit);
	}

	/** cnt个比特格，1与0交替。 */
	public void MakeBit10(int cnt) {
		alloc(cnt * bit0);
		for (int i = 0; i < cnt; i++)
			bit((i + 1) & 1);
	}

	/** 当前缓冲的放音时长(毫秒)。 */
	public int getSendBufMSecond() {
		// The long cast keeps bufpos * 1000 from overflowing int.
		return (int) ((long) bufpos * 1000 / fskPara.playHZ);
	}

	private void alloc(int size) {
		sdata = new short[size];
		bufpos = 0;
	}

	private void bit(int v) {
		if (v == 0)
			lobe(bit0);
		else {
			lobe(bit0 / 2);
			// An odd bit0 puts the extra sample in the second half; 25 gives 12 then 13.
			lobe(bit0 - bit0 / 2);
		}
	}

	private void lobe(int len) {
		level = -level;
		for (int k = 0; k < len; k++)
			sdata[bufpos++] = boxing == fskPara.BX_FANG ? (short) level
					: (short) (level * Math.sin(Math.PI * (k + 0.5) / len));
	}
}
