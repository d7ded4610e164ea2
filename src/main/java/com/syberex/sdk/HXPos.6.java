package com.syberex.sdk;

import android.os.Message;
import java.util.Arrays;
import java.util.Random;

public class HXPos {
    private static int commMode = 0;    //通讯方式:0:音频 其他:蓝牙
    private static boolean stopSendBigBuf = false;
    static int sendPakSeq = 0;

    //接收音频命令的FSK解码器
    public FskFrameDecoder mFskDecode;
    public boolean headPhonePluged;

    private byte[] bigBuf;
    int bigBufType;

    private int bigBufPakCnt;
    private int bigBufPakSeq;

    private int bigBufSendSucc;
    private byte[] bigDataCRC;

    public int BigBufSend(byte[] buf, int type) {
        bigBuf = buf;
        bigBufType = type;
        // Packet count is len/304 rounded up. For example, 700 bytes gives 3 packets: 304, 304 and
        // 92.
        if (bigBuf.length % 304 == 0)
            bigBufPakCnt = bigBuf.length / 304;
        else
            bigBufPakCnt = bigBuf.length / 304 + 1;
        stopSendBigBuf = false;

        // Status: 1 while sending, 0 on success, 2 on failure.
        bigBufSendSucc = 1;
        bigBufPakSeq = 0;

        new Thread() {
            public void run() {
                Random rad = new Random();
                // nextInt gives 0..99999998, so "%08d" always yields exactly 8 digits. The same
                // digits are sent in the request and must come back as bigDataId.
                int temp = rad.nextInt(99999999);

                byte[] id = String.format("%08d", temp).getBytes();
                int i, j;
                int bpCnt;
                PosData res;
                boolean confirmSend = false;

                byte[] rdata;
                int sno;
                for (i = 0; i < 3; i++) {

                    if (!getObj().headPhonePluged) return;

                    Log3("BIGDATA", "请求大数据发送");
                    // ASCII request: "1", 6-digit total length, 8-digit id, 3-digit packet size,
                    // 1-digit type. The length field stays 6 digits only for buffers under
                    // 1,000,000 bytes.
                    sno = sendVCmd(String.format("1%06d%08d%03d%01d", bigBuf.length, temp, 304, bigBufType).getBytes());
                    if (waitRecv(5000)) {
                        rdata = getObj().getReceivedData();
                        res = Parse(rdata);

                        // A reply counts only if it is a 0x31 reply carrying the sequence number
                        // of this request. Anything else uses up one of the three attempts.
                        if (res != null && res.cmdType == 0x31 && sno == getObj().getRecvSeqNo()) {
                            // Result 1 means the POS accepts the data. Any other result ends the
                            // transfer with finish code 4.
                            if (res.result == 1) {
                                confirmSend = true;
                                break;
                            } else { //POS拒绝接收大数据
                                bigBufSendSucc = 2;
                                sendFinish(4);
                                Log3("BIGDATA", "pos拒绝保存大数据");
                                return;
                            }
                        }
                    }
                }
                if (confirmSend) {
                    try {
                        Thread.sleep(150);                  //留一点时间给接收端处理
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                    // The checksum starts from zero for every transfer and then accumulates over
                    // all first-pass packets.
                    for (i = 0; i < 8; i++) bigDataCRC[i] = 0;

                    if (bigBuf.length % 304 == 0)
                        bpCnt = bigBuf.length / 304;
                    else
                        bpCnt = bigBuf.length / 304 + 1;
                    for (i = 0; i < bpCnt; i++) {
                        if (!getObj().headPhonePluged) return;
                        sendPak(i, false);
                        sendProgress(i, bpCnt);
                        bigBufPakSeq = i;

                        // Stop is checked after each packet, so the packet in flight is always
                        // finished.
                        if (stopSendBigBuf) {
                            return;
                        }
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                    // Up to three query rounds. Each round resends whatever the POS reports
                    // missing.
                    for (j = 0; j < 3; j++) {
                        if (!getObj().headPhonePluged) return;
                        sno = sendVCmd(Util.HexToBin("33"));                   //请求POS端是否有丢包情况
                        if (waitRecv(5000)) {
                            if (stopSendBigBuf) {
                                return;
                            }
                            rdata = getObj().getReceivedData();
                            res = Parse(rdata);
                            int rsno = getObj().getRecvSeqNo();

                            if (res != null && res.cmdType == 0x31 && sno == rsno) {
                                // Result 0 plus a matching id is required before the bitmap is
                                // used. Replies for another transfer are ignored.
                                if (res.result == 0 &&
                                        Arrays.equals(res.bigDataId, id)        //id校验
                                        ) {
                                    // The bitmap must hold one bit per packet, rounded up: 9
                                    // packets need (9+7)/8 = 2 bytes. A missing or shorter bitmap
                                    // counts as a failed round.
                                    if (res.MissPakNo != null && res.MissPakNo.length >= (bpCnt + 7) / 8) {
                                        int pcno = 0;
                                        for (i = 0; i < bpCnt; i++) {
                                            if (!getObj().headPhonePluged) return;
                                            // Missing-packet bitmap, most significant bit first:
                                            // packet i is bit 7-(i%8) of byte i/8, and a 0 bit
                                            // means the POS lacks that packet. For example, packet
                                            // 10 is mask 0x20 of byte 1.
                                            if (((res.MissPakNo[i / 8] >> (7 - (i % 8))) & 0x01) == 0) {    //该报文需要重发
                                                pcno++;
                                                Log3("BIGDATA", "重发(" + i + ")报文");
                                                sendPak(i, true);           //重发包
                                            }
                                            if (stopSendBigBuf) return;
                                        }
                                        //1.没有重发报文
                                        if (pcno == 0) {
                                            //2.校验CRC
                                            if (Arrays.equals(bigDataCRC, res.bigDataCRC)) {//2.1 发送大数据成功
                                                bigBufSendSucc = 0;
                                                sendFinish(201);
                                                Log3("BIGDATA", "大数据发送成功");
                                                return;
                                            } else {//2.2CRC校验错误发送失败
                                                Log3("BIGDATA", "CRC错误失败");
                                                sendFinish(33);
                                                bigBufSendSucc = 2;
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    bigBufSendSucc = 2;
                    Log3("BIGDATA", "重发3次失败");
                } else {
                    Log3("BIGDATA", "没有收到发送确认");
                    sendFinish(5);
                    bigBufSendSucc = 2;
                }
            }

            // Prepends two bytes: byte 0 stays 0 and byte 1 is 0x31. Returns the sequence number
            // used to match the reply.
            int sendVCmd(byte[] cmd) {
                byte[] cmdbuf = new byte[cmd.length + 2];
                cmdbuf[1] = 0x31;               //0x31标识此命令为v协议命令
                System.arraycopy(cmd, 0, cmdbuf, 2, cmd.length);

                return getObj().SendRawCmd(cmdbuf);
            }

            // XORs the range into crc in 8-byte columns, so byte k of every block lands in crc[k].
            // Positions past len XOR with 0, so a short last block acts as if zero-padded. For
            // example, len 10 gives two blocks, and the second touches only crc[0] and crc[1].
            // Order of packets does not change the result.
            void calBigDataCRC(byte[] crc, byte[] inputbuf, int start, int len) {
                int i, j;
                int bcnt;

                if (len % 8 == 0)
                    bcnt = len / 8;
                else
                    bcnt = len / 8 + 1;

                for (j = 0; j < bcnt; j++) {
                    for (i = 0; i < 8; i++) {
                        if ((j) * 8 + start + i >= start + len) crc[i] = (byte) (crc[i] ^ 0x00);
                        else crc[i] = (byte) (crc[i] ^ inputbuf[(j) * 8 + start + i]);
                    }
                }
            }

            void sendPak(int pakNo, boolean resend) {
                int tosendSize = 304;
                byte[] tosendbuf;

                // The last packet carries only the remainder. For 700 bytes, packet 2 sends 700 -
                // 608 = 92 bytes.
                if ((pakNo + 1) * 304 > bigBuf.length) {
                    tosendSize = bigBuf.length - pakNo * 304;
                }

                // Packet header is 5 bytes: 0x32, the packet number as two big-endian bytes, then
                // the payload length as two big-endian bytes. Only the low 16 bits of pakNo are
                // carried.
                tosendbuf = new byte[tosendSize + 5];
                tosendbuf[0] = 0x32;
                tosendbuf[1] = (byte) (pakNo / 256);
                tosendbuf[2] = (byte) (pakNo % 256);
                tosendbuf[3] = (byte) (tosendSize / 256);
                tosendbuf[4] = (byte) (tosendSize % 256);
                System.arraycopy(bigBuf, pakNo * 304, tosendbuf, 5, tosendSize);

                // Only first sends are folded into the checksum. XOR-ing a resent packet again
                // would cancel its bytes out of bigDataCRC.
                if (!resend) calBigDataCRC(bigDataCRC, bigBuf, pakNo * 304, tosendSize);

                sendVCmd(tosendbuf);
                try {
                    long waitMSec = getObj().getSendVocMSecDur();
                    // Audio pacing is 1000 ms plus the duration of the sound just sent. Other
                    // modes wait a fixed 600 ms per packet.
                    if (commMode == 0) {//音频通讯的延时稍长
                        Thread.sleep(1000 + waitMSec);
                    } else {
                        Thread.sleep(600);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Progress message 10: arg1 is the zero-based packet index and arg2 the total. With 3
            // packets arg1 goes 0, 1, 2, so it never reaches arg2.
            void sendProgress(int cno, int tcnt) {
                Message msg = new Message();
                msg.what = 10;
                msg.arg1 = cno;
                msg.arg2 = tcnt;
                getObj();
                mHnd.sendMessage(msg);
            }
        }.start();

        return 0;
    }

    /**
     * Layout: byte 1 is the command type and byte 2 the result; byte 0 is not read. With result
     * 0x16, byte 3 is the length of the error info that follows. Otherwise byte 3 is a field
     * count, followed by type/length/value fields from byte 4. Any truncated field or unknown type
     * returns null. Exactly 3 bytes gives a PosData with only cmdType and result set.
     */
    public static PosData Parse(byte[] data) {
        if (data == null) return null;
        PosData pd = new PosData();
        pd.rawData = data;

        if (data.length < 3) {
            return null;
        }
        pd.cmdType = data[1];
        pd.result = data[2];

        if (data[2] == 0x16) {
            if (data.length < 4) return null;
            int lencd2 = Util.UnB(data[3]);
            if (4 + lencd2 > data.length) return null;
            pd.errinfo = new byte[lencd2];
            System.arraycopy(data, 4, pd.errinfo, 0, lencd2);
            Util.WriteLog2File(Util.B2Hex(pd.errinfo));
        } else if (data.length >= 4) {
            int i;
            int ftype, flen, fcnt;
            int pos = 4;

            // Read as a signed byte, so counts of 0x80 and above are negative and no fields are
            // parsed.
            fcnt = data[3];
            for (i = 0; i < fcnt; i++) {
                if (pos + 1 >= data.length) return null;
                ftype = data[pos++];
                // Type 0x1b has a two-byte big-endian length. All other types use one unsigned
                // length byte.
                if (ftype == 0x1b) {
                    if (pos + 2 >= data.length) return null;
                    flen = Util.UnB(data[pos++]) * 256 + Util.UnB(data[pos++]);
                } else {
                    // Requires a byte after the length, so a zero-length field ending the buffer
                    // is rejected.
                    if (pos + 1 >= data.length) return null;
                    flen = Util.UnB(data[pos++]);
                }
                if (pos + flen > data.length) return null;

                switch (ftype) {
                    case 0x01:
                        pd.cardMingWen = new byte[flen];
                        System.arraycopy(data, pos, pd.cardMingWen, 0, flen);
                        dlog("voc", "PosData.cardMingWen:" + pd.cardMingWen.length + " bytes");
                        break;
                    case 0x02:
                        // A zero-length pin leaves pd.pin null.
                        if (flen > 0) {
                            pd.pin = new byte[flen];
                            System.arraycopy(data, pos, pd.pin, 0, flen);
                            dlog("voc", "PosData.pin:" + pd.pin.length + " bytes");
                        }
                        break;
                    case 0x03:
                        pd.money = new byte[flen];
                        System.arraycopy(data, pos, pd.money, 0, flen);
                        dlog("voc", "PosData.money:" + Util.BytesToString(pd.money));
                        break;
                    case 0x04:
                        pd.cd2 = new byte[flen];
                        System.arraycopy(data, pos, pd.cd2, 0, flen);
                        dlog("voc", "PosData.cd2:" + pd.cd2.length + " bytes");
                        break;
                    case 0x05:
                        pd.cd3 = new byte[flen];
                        System.arraycopy(data, pos, pd.cd3, 0, flen);
                        dlog("voc", "PosData.cd3:" + pd.cd3.length + " bytes");
                        break;
                    case 0x07:
                        pd.random = new byte[flen];
                        System.arraycopy(data, pos, pd.random, 0, flen);
                        dlog("voc", "PosData.random:" + Util.B2Hex(pd.random));
                        break;
                    case 0x08:
                        pd.hardNo = new byte[flen];
                        System.arraycopy(data, pos, pd.hardNo, 0, flen);
                        dlog("voc", "PosData.hardNo:" + Util.B2Hex(pd.hardNo));
                        break;
                    case 0x09:
                        // Fixed-width fields (0x09 and 0x0e take 8 bytes, 0x0f takes 15) copy
                        // their fixed size whatever flen says. pos still advances by flen.
                        if (pos + 8 > data.length) return null;
                        pd.psamNo = new byte[8];
                        System.arraycopy(data, pos, pd.psamNo, 0, 8);
                        dlog("voc", "PosData.psamNo:" + Util.B2Hex(pd.psamNo));
                        break;
                    case 0x0A:
                        pd.userInput = new byte[flen];
                        System.arraycopy(data, pos, pd.userInput, 0, flen);
                        dlog("voc", "PosData.userInput:" + Util.BytesToString(pd.userInput));
                        break;
                    case 0x0B:
                        pd.cardValidDate = new byte[flen];
                        System.arraycopy(data, pos, pd.cardValidDate, 0, flen);
                        dlog("voc", "PosData.cardValidDate:" + Util.BytesToString(pd.cardValidDate));
                        break;
                    // Exactly one byte is taken and pos advances by one, whatever length was
                    // declared.
                    case 0x0c:
                        if (pos >= data.length) return null;
                        flen = 1;
                        pd.fkey = new byte[1];
                        pd.fkey[0] = data[pos];
                        dlog("voc", "PosData.fkey:" + Util.B2Hex(pd.fkey));
                        break;
                    case 0x0d:
                        pd.mac = new byte[flen];
                        System.arraycopy(data, pos, pd.mac, 0, flen);
                        dlog("voc", "PosData.mac:" + Util.B2Hex(pd.mac));
                        break;
                    case 0x0e:
                        if (pos + 8 > data.length) return null;
                        pd.TermNo = new byte[8];
                        System.arraycopy(data, pos, pd.TermNo, 0, 8);
                        dlog("voc", "PosData.TermNo:" + Util.BytesToString(pd.TermNo));
                        break;
                    case 0x0f:
                        if (pos + 15 > data.length) return null;
                        pd.MerchNo = new byte[15];
                        System.arraycopy(data, pos, pd.MerchNo, 0, 15);
                        dlog("voc", "PosData.MerchNo:" + Util.BytesToString(pd.MerchNo));
                        break;
                    case 0x10:
                        pd.icReturnData = new byte[flen];
                        System.arraycopy(data, pos, pd.icReturnData, 0, flen);
                        dlog("voc", "PosData.icReturnData:" + Util.B2Hex(pd.icReturnData));
                        break;
                    case 0x11:
                        pd.mac2 = new byte[flen];
                        System.arraycopy(data, pos, pd.mac2, 0, flen);
                        dlog("voc", "PosData.mac2:" + Util.B2Hex(pd.mac2));
                        break;
                    case 0x12:
                        pd.updateTMK_Random = new byte[flen];
                        System.arraycopy(data, pos, pd.updateTMK_Random, 0, flen);
                        dlog("voc", "PosData.updateTMK_Random:" + Util.B2Hex(pd.updateTMK_Random));
                        break;
                    case 0x13:
                        pd.generateAcRetData = new byte[flen];
                        System.arraycopy(data, pos, pd.generateAcRetData, 0, flen);
                        dlog("voc", "PosData.generateAcRetData:" + Util.B2Hex(pd.generateAcRetData));
                        // Also fed to PBOC, and field55 is built from it. A later 0x14 field in
                        // the same reply overwrites field55.
                        PBOC.getObj().AddGenACReturnData(pd.generateAcRetData);
                        pd.field55 = PBOC.getObj().makePBOC8583Field55();
                        break;
                    case 0x14:               //field55
                        pd.field55 = new byte[flen];
                        System.arraycopy(data, pos, pd.field55, 0, flen);
                        dlog("voc", "PosData.field55:" + Util.B2Hex(pd.field55));
                        break;
                    case 0x15:
                        pd.gen_ac2_retData = new byte[flen];
                        System.arraycopy(data, pos, pd.gen_ac2_retData, 0, flen);
                        dlog("voc", "PosData.gen_ac2_retData:" + Util.B2Hex(pd.gen_ac2_retData));
                        break;
                    case 0x16:
                        pd.pan = new byte[flen];
                        System.arraycopy(data, pos, pd.pan, 0, flen);
                        dlog("voc", "PosData.pan:" + pd.pan.length + " bytes");
                        break;
                    case 0x17:
                        if (pos >= data.length) return null;
                        pd.tradeType = new byte[1];
                        pd.tradeType[0] = data[pos];
                        dlog("voc", "PosData.tradeType:" + Util.B2Hex(pd.tradeType));
                        break;
                    case 0x18:
                        if (pos >= data.length) return null;
                        pd.cardType = new byte[1];
                        pd.cardType[0] = data[pos];
                        dlog("voc", "PosData.cardType:" + Util.B2Hex(pd.cardType));
                        break;
                    case 0x19:
                        pd.pak8583 = new byte[flen];
                        System.arraycopy(data, pos, pd.pak8583, 0, flen);
                        dlog("voc", "PosData.pak8583:" + Util.B2Hex(pd.pak8583));
                        break;
                    case 0x1a:
                        pd.mac8583 = new byte[flen];
                        System.arraycopy(data, pos, pd.mac8583, 0, flen);
                        dlog("voc", "PosData.mac8583:" + Util.B2Hex(pd.mac8583));
                        break;
                    case 0x1b:
                        pd.posPara = new byte[flen];
                        System.arraycopy(data, pos, pd.posPara, 0, flen);
                        dlog("voc", "PosData.posPara:" + Util.B2Hex(pd.posPara));
                        break;
                    case 0x1c: {
                        if (flen < 4) return null;
                        pd.memory = new byte[flen];
                        System.arraycopy(data, pos, pd.memory, 0, flen);
                        // Four-byte little-endian size. For example, 00 10 00 00 gives 4096.
                        int msize = Util.UnB(pd.memory[0]) + Util.UnB(pd.memory[1]) * 256 + Util.UnB(pd.memory[2]) * 256 * 256 + Util.UnB(pd.memory[3]) * 256 * 256 * 256;
                        dlog("voc", "PosData.memory:" + msize + " bytes");
                    }
                    break;
                    case 0x1d:
                        if (pos + 8 > data.length) return null;
                        pd.TermNo2 = new byte[8];
                        System.arraycopy(data, pos, pd.TermNo2, 0, 8);
                        dlog("voc", "PosData.TermNo2:" + Util.BytesToString(pd.TermNo2));
                        break;
                    case 0x1e:
                        if (pos + 15 > data.length) return null;
                        pd.MerchNo2 = new byte[15];
                        System.arraycopy(data, pos, pd.MerchNo2, 0, 15);
                        dlog("voc", "PosData.MerchNo2:" + Util.BytesToString(pd.MerchNo2));
                        break;
                    case 0x22:
                        pd.MissPakNo = new byte[flen];
                        System.arraycopy(data, pos, pd.MissPakNo, 0, flen);
                        dlog("BIGDATA", "MISS PAK:" + Util.B2Hex(pd.MissPakNo));
                        dlog("voc", "PosData.MissPakNo:" + Util.B2Hex(pd.MissPakNo));
                        break;
                    case 0x23:
                        pd.bigDataId = new byte[flen];
                        System.arraycopy(data, pos, pd.bigDataId, 0, flen);
                        dlog("voc", "PosData.bigDataId:" + Util.BytesToString(pd.bigDataId));
                        break;
                    case 0x24:
                        pd.bigDataCRC = new byte[flen];
                        System.arraycopy(data, pos, pd.bigDataCRC, 0, flen);
                        dlog("voc", "PosData.bigDataCRC:" + Util.B2Hex(pd.bigDataCRC));
                        break;
                    case 0x25:          //电池剩余电量
                        pd.batLeft = new byte[flen];
                        System.arraycopy(data, pos, pd.batLeft, 0, flen);
                        dlog("batLeft", "PosData.batLeft:" + Util.B2Hex(pd.batLeft));
                        break;
                    case 0x26:
                        pd.userPDNo = new byte[flen];
                        System.arraycopy(data, pos, pd.userPDNo, 0, flen);
                        dlog("userPDNo", "PosData.userPDNo:" + Util.B2Hex(pd.userPDNo));
                        break;
                    case 0x2A:
                        pd.pboc_9f1e = new byte[flen];
                        System.arraycopy(data, pos, pd.pboc_9f1e, 0, flen);
                        dlog("pboc_9f1e", "PosData.pboc_9f1e:" + Util.B2Hex(pd.pboc_9f1e));
                        break;
                    case 0x2B:
                        pd.pboc_9f4e = new byte[flen];
                        System.arraycopy(data, pos, pd.pboc_9f4e, 0, flen);
                        dlog("pboc_9f4e", "PosData.pboc_9f4e:" + Util.B2Hex(pd.pboc_9f4e));
                        break;
                    case 0x2c:
                        pd.aids = new byte[flen];
                        System.arraycopy(data, pos, pd.aids, 0, flen);
                        dlog("aids", "PosData.aids:" + Util.BytesToString(pd.aids));
                        break;
                    case 0x2d:
                        pd.t5f34 = new byte[flen];
                        System.arraycopy(data, pos, pd.t5f34, 0, flen);
                        dlog("t5f34", "PosData.t5f34:" + Util.B2Hex(pd.t5f34));
                        break;
                    case 0x2e:
                        pd.pinRandom = new byte[flen];
                        System.arraycopy(data, pos, pd.pinRandom, 0, flen);
                        dlog("pinRandom", "PosData.pinRandom:" + Util.B2Hex(pd.pinRandom));
                        break;
                    case 0x2f:
                        pd.desData = new byte[flen];
                        System.arraycopy(data, pos, pd.desData, 0, flen);
                        dlog("desData", "PosData.desData:" + Util.B2Hex(pd.desData));
                        break;
                    default:
                        dlog("voc", "无法识别的字段类型");
                        return null;
                }

                pos += flen;
                if (pos > data.length) return null;
            }
        }
        return pd;
    }

    public int getSendSeqNo() {
        return (sendPakSeq - 1);
    }

    /**
     * Mode 0 takes the sequence number from the FSK decoder; any other mode takes it from the
     * Bluetooth connection.
     */
    public int getRecvSeqNo() {
        if (commMode == 0)
            return mFskDecode.getRecvSeqNo();
        else
            return BlueConn.getObj().getRecvSeqNo();
    }

}
