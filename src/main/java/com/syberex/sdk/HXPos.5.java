package com.syberex.sdk;
import android.os.Message;

import com.syberex.sdk.listener.BigDataListener;
import com.syberex.sdk.listener.OnUpdatePBOCParaListener;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;

public class HXPos {

    private boolean mMainThreadRunning = false;

    public static boolean blockRecv = false;

    private boolean ThreadSendReadNoRunning = false;

    private static BigDataListener mbigDataEvent;

    private static OnUpdatePBOCParaListener mUpdatePBOCCertListener;

    private ArrayList<byte[]> PBOCCertOrAIDList;

    private byte updatePBOCParaType;

    public static boolean recvedSwipeCardAck = false;


    public int SendReadNo() {
        if (ThreadSendReadNoRunning) {
            logcat("读取序号线程还未退出");
            return -1;
        }
        new Thread() {
            public void run() {

                // The flag is set inside the new thread. Until the thread runs, a second call can
                // still pass the check above.
                ThreadSendReadNoRunning = true;
                byte OPT = 0x0E;
                byte CLASS = 0x00;

                byte[] cmdbuf = new byte[512];
                int pos = 0;
                cmdbuf[pos++] = CLASS;
                cmdbuf[pos++] = OPT;
                cmdbuf[pos++] = 0;

                // 依次尝试默认参数及各组备用参数
                for (int paramcnt = 0; paramcnt < 4; paramcnt++) {
                    if (paramcnt > 0)
                        fskPara.loadParam(paramcnt - 1);
                    // The flag stays set while waiting and is cleared on reply or after the last
                    // attempt.
                    blockRecv = true;
                    getObj().ResetRecvStatus();

                    getObj().SendPakWithOutConfirm(cmdbuf, pos);


                    long start = System.currentTimeMillis();


                    while (true) {
                        //异步收包
                        try {
                            Thread.sleep(10);

                            if (getObj().DataReceived()) {
                                //收到读取序号消息
                                byte[] recvbuf = getObj().getReceivedData();

                                blockRecv = false;

                                Message msg = new Message();
                                msg.what = 0;
                                msg.obj = recvbuf;
                                mHnd.sendMessage(msg);
                                // Saves the parameter set that got a reply, so later sessions
                                // start with it.
                                fskPara.saveCfgFile();
                                ThreadSendReadNoRunning = false;
                                return;
                            }

                            long end = System.currentTimeMillis();

                            long tm = (long) (1500 * 3);

                            if ((end - start) > tm) {
                                // On timeout, adaptation stops entirely when the main thread is
                                // not running. Otherwise the next parameter set is tried.
                                if (!mMainThreadRunning) {
                                    logcat("停止参数适配");
                                    ThreadSendReadNoRunning = false;
                                    return;
                                } else {
                                    break;
                                }

                            }
                        } catch (InterruptedException e) {
                            // An interrupt does not end the wait. The loop keeps polling until
                            // data or timeout.
                            e.printStackTrace();
                        }
                    }
                }

                blockRecv = false;
                ThreadSendReadNoRunning = false;


            }
        }.start();

        return 0;
    }

    public int SendSavePrintTemplate(PrintTemplate pt) {

        byte OPT = 0x0D;
        byte CLASS = 0x00;

        byte[] ptbuf = pt.toBytes();
        if (ptbuf == null)
            return -1;

        byte[] cmdbuf = new byte[512];
        int pos = 0;
        cmdbuf[pos++] = CLASS;
        cmdbuf[pos++] = OPT;
        // Length is sent big-endian in two bytes: 300 becomes 0x01, 0x2C. The template must fit in
        // 508 bytes, which is 512 less the 4 header bytes.
        cmdbuf[pos++] = (byte) (ptbuf.length / 256);
        cmdbuf[pos++] = (byte) (ptbuf.length % 256);
        System.arraycopy(ptbuf, 0, cmdbuf, pos, ptbuf.length);
        pos += ptbuf.length;

        int sesionid = SendPakWithOutConfirm(cmdbuf, pos);

        return sesionid;
    }

    public static String errMsg = "";

    public int SendPrint(PrintLines pl, int pagecnt) {
        byte OPT = 0x0C;
        byte CLASS = 0x00;

        byte[] plbuf = pl.toBytes();

        if (plbuf == null) {

            return -1;
        }

        // Page count goes out as one byte. Only values up to 2 are accepted.
        if (pagecnt > 2) {
            errMsg = "打印页数不能超过2页";


            return -1;
        }
        byte[] cmdbuf = new byte[512];

        int pos = 0;

        cmdbuf[pos++] = CLASS;
        cmdbuf[pos++] = OPT;
        cmdbuf[pos++] = (byte) pagecnt;//打印页数
        // Same two-byte big-endian length as the template. With 5 header bytes, lines must fit in
        // 507 bytes.
        cmdbuf[pos++] = (byte) (plbuf.length / 256);
        cmdbuf[pos++] = (byte) (plbuf.length % 256);
        System.arraycopy(plbuf, 0, cmdbuf, pos, plbuf.length);
        pos += plbuf.length;

        int sesionid = SendPakWithOutConfirm(cmdbuf, pos);

        return sesionid;
    }

    public int SendShowInfo(byte timeoutsec, byte showtype, String str) {
        byte[] HZ;
        try {
            HZ = str.getBytes("gb2312");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();

            // An encoding failure returns 2, which is distinct from the -1 used for invalid
            // arguments.
            return 2;
        }


        // At most 63 GB2312 bytes are accepted. A Chinese character takes two bytes, so
        // all-Chinese text is limited to 31 characters.
        if (HZ.length >= 64) {
            errMsg = ("最多显示32个汉字,64个英文");

            dlog("voc", errMsg);
            return -1;
        }

        if (showtype == 5) {

            // Display type 5 counts down, so it needs a nonzero time.
            if (timeoutsec == 0) {
                errMsg = ("倒计时关闭时，时间不能为0");
                dlog("voc", errMsg);

                return -1;
            }
        }
        byte OPT = 0x0B;
        byte CLASS = 0x00;

        byte[] cmdbuf = new byte[512];
        int pos = 0;

        cmdbuf[pos++] = CLASS;
        cmdbuf[pos++] = OPT;
        cmdbuf[pos++] = timeoutsec;
        cmdbuf[pos++] = showtype;
        cmdbuf[pos++] = (byte) HZ.length;
        System.arraycopy(HZ, 0, cmdbuf, pos, HZ.length);
        pos += HZ.length;


        int sessionid = SendPakWithOutConfirm(cmdbuf, pos);

        return sessionid;
    }

    public int SendZuHe(OpPara[] p) {

        byte[] cmdbuf = new byte[512];
        int i;
        int pos = 0;
        byte OPT = 0x09;
        byte CLASS = 0x00;

        // At most 5 sub-operations. Their count is sent as a single byte.
        if (p.length > 5)
            return -1;

        cmdbuf[pos++] = CLASS;
        cmdbuf[pos++] = OPT;
        cmdbuf[pos++] = (byte) p.length;
        for (i = 0; i < p.length; i++) {
            cmdbuf[pos++] = (byte) p[i].mType;

            if (p[i].mType == 3 || p[i].mType == 5 || p[i].mType == 6 || p[i].mType == 10 ||
                    p[i].mType == 7 || p[i].mType == 19) {
                if (p[i].mParam == null) {
                    errMsg = String.format("指令%d参数错误", p[i].mType);
                    dlog("voc", errMsg);

                    return -1;
                }
                // The parameter bytes are copied with no length prefix.
                System.arraycopy(p[i].mParam, 0, cmdbuf, pos, p[i].mParam.length);
                pos += p[i].mParam.length;

            } else {
                // An unsupported sub-operation type aborts with 10 before anything is sent.
                return 10;
            }
        }

        int sesionid = SendPakWithOutConfirm(cmdbuf, pos);

        return sesionid;
    }

    public static byte makeKeyIndex(int icsrc, int adf, int keyindex) {
        // icsrc goes in bits 6-7, adf in bits 4-5 and keyindex in bits 0-3. For example, (1, 2, 3)
        // gives 0x40 | 0x20 | 0x03 = 0x63. Larger values overlap the neighbouring field.
        byte arginfo = (byte) (icsrc << 6 | adf << 4 | keyindex);
        return arginfo;
    }

    //刷卡
    public int SendSwipeCard(int timeoutsec, int pinkeyIale, byte[] amount, String addstr) {
        SecureRandom random = new SecureRandom();
        byte[] rand = new byte[8];
        for (int i = 0; i < 8; i++) {
            // nextInt(255) yields 0 to 254, so no byte is ever 0xFF.
            rand[i] = (byte) random.nextInt(255);
        }


        byte keyPara = (byte) makeKeyIndex(0, 0, pinkeyIale);

        return SendSwipeCard2((byte) timeoutsec, keyPara, rand, true, true, false, amount, (byte) 2, addstr);
    }

    byte[] reSendSwipeCardCmd;
    int reSendSwipeCardCmdPos;


    public int SendSwipeCard2(final byte timeoutsec, byte workkeyflag,
                              final byte[] rand, boolean needMKSI,
                              boolean needValidDate, boolean needDispPara,
                              final byte[] TopLimitAmount, byte desmode, String addinfo) {
        byte OPT = 0x03;
        byte CLASS = 0x00;


        byte[] cmdbuf = new byte[512];
        int pos = 0;
        cmdbuf[pos++] = CLASS;
        cmdbuf[pos++] = OPT;


        byte[] arg = OpPara.NewSwipeCardOpParam(timeoutsec, workkeyflag, rand, needMKSI,
                needValidDate, needDispPara, TopLimitAmount, desmode, addinfo);
        if (arg == null) {
            dlog("voc", "参数错误");

            return -1;
        }
        System.arraycopy(arg, 0, cmdbuf, pos, arg.length);
        pos += arg.length;

        // Cleared before sending, so any ack seen afterwards belongs to this command.
        recvedSwipeCardAck = false;

        int sesionid = SendPakWithOutConfirm(cmdbuf, pos);

        // 保存指令以便重发
        System.arraycopy(cmdbuf, 0, reSendSwipeCardCmd, 0, pos);
        reSendSwipeCardCmdPos = pos;

        return sesionid;
    }

    public int SendInputMoney(byte timeoutsec, byte wx) {
        byte OPT = 0x06;
        byte CLASS = 0x00;

        byte[] cmdbuf = new byte[512];
        int pos = 0;
        cmdbuf[pos++] = CLASS;
        cmdbuf[pos++] = OPT;


        byte[] arg = OpPara.NewInputMeonyParam(timeoutsec, wx);
        if (arg == null) {
            return -1;
        }
        System.arraycopy(arg, 0, cmdbuf, pos, arg.length);
        pos += arg.length;

        int sesionid = SendPakWithOutConfirm(cmdbuf, pos);

        return sesionid;
    }


    public int SendInputPass(byte timeoutsec, byte workkeyflag, byte[] rand,
                             byte needPAN, byte[] amount, byte[] PAN) {

        if (rand != null) {
            // rand may be null, or exactly 3 or 8 bytes.
            if (rand.length != 3 && rand.length != 8) {

                dlog("voc", "随机数长度只能是0,3,8");
                return -1;
            }
        }

        if (amount != null) {
            if (amount.length > 12) {

                dlog("voc", "金额超过12个数字");
                return -1;
            }
        }
        if (PAN != null) {
            // PAN, when given, must be exactly 8 bytes.
            if (PAN.length != 8) {
                dlog("voc", "Pan长度不是8字节");
                return -1;
            }
        }

        byte OPT = 0x05;
        byte CLASS = 0x00;

        byte[] cmdbuf = new byte[512];
        int pos = 0;
        cmdbuf[pos++] = CLASS;
        cmdbuf[pos++] = OPT;


        byte[] arg = OpPara.NewInputPassParam(timeoutsec, workkeyflag, rand,
                needPAN, amount, PAN);
        if (arg == null)
            return -1;
        System.arraycopy(arg, 0, cmdbuf, pos, arg.length);
        pos += arg.length;
        int sessionid = SendPakWithOutConfirm(cmdbuf, pos);


        return sessionid;
    }

    public int SendClearFlashData(int opt) {
        byte OPT = 0x30;
        byte CLASS = 0x00;

        byte[] cmdbuf = new byte[512];
        int pos = 0;
        cmdbuf[pos++] = CLASS;
        cmdbuf[pos++] = OPT;

        cmdbuf[pos++] = (byte) opt;

        return SendPakWithOutConfirm(cmdbuf, pos);
    }


    public int SendUpdatePBOCPara(int slotno, int type, byte[] para) {
        byte OPT = 0x35;
        byte CLASS = 0x00;

        byte[] cmdbuf = new byte[512];
        int pos = 0;
        cmdbuf[pos++] = CLASS;
        cmdbuf[pos++] = OPT;
        cmdbuf[pos++] = (byte) slotno;
        cmdbuf[pos++] = (byte) type;
        // Two-byte big-endian length. para must be non-null and at most 506 bytes.
        cmdbuf[pos++] = (byte) (para.length / 256);
        cmdbuf[pos++] = (byte) (para.length % 256);

        System.arraycopy(para, 0, cmdbuf, pos, para.length);
        pos += para.length;

        return SendPakWithOutConfirm(cmdbuf, pos);

    }

    private static boolean waitRecv(int timeoutmsec) {
        boolean recv = false;

        long start = System.currentTimeMillis();


        // Polls only while the headphone is plugged in. Unplugging, BigBufStop or the timeout all
        // return false, and only received data returns true.
        while (getObj().headPhonePluged) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (stopSendBigBuf) {
                return recv;
            }
            long en = System.currentTimeMillis();

            if ((en - start) > timeoutmsec) {
                logcat("等待接收数据超时");
                return recv;
            }
            if (getObj().DataReceived()) {
                recv = true;
                return recv;
            }


        }
        return recv;
    }

    private static void sendFinish(int errcode) {


        Message msg = new Message();

        msg.what = 9;
        msg.arg1 = errcode;

        getObj().mHnd.sendMessage(msg);
    }

    private static void pbocSendMsg(int errcode) {


        Message msg = new Message();

        msg.what = 11;
        msg.arg1 = errcode;

        getObj().mHnd.sendMessage(msg);
    }


    private static int sendVCmd(byte[] param) {
        byte[] cmdbuf = new byte[param.length + 2];

        // Byte 0 stays 0 and acts as the class byte, byte 1 is the opcode 0x31, and param follows.
        cmdbuf[1] = 0x31;

        System.arraycopy(param, 0, cmdbuf, 2, param.length);

        return getObj().SendRawCmd(cmdbuf);

    }

    //清空更新证书列表
    public void UpdatePBOCClear() {
        // The list must already exist. It is never created here.
        PBOCCertOrAIDList.clear();
    }

    //添加更新证书
    public void UpdatePBOCAddPara(byte[] cert) {
        PBOCCertOrAIDList.add(cert);
    }


    public void UpdatePBOCPara(byte cmd, OnUpdatePBOCParaListener evt) {

        // The listener is stored before validation, so it also receives the error 32 for an empty
        // or null list.
        mUpdatePBOCCertListener = evt;

        if (PBOCCertOrAIDList == null) {
            pbocSendMsg(32);
            return;
        }
        if (PBOCCertOrAIDList.size() == 0) {
            pbocSendMsg(32);
            return;
        }

        updatePBOCParaType = cmd;

        new Thread() {
            public void run() {
                final int timeout = 2000;
                for (int i = 0; i < 2; i++) {
                    dlog("BIGDATA", "发送保存证书指令，等待" + (PBOCCertOrAIDList.size() * 300 + timeout + 1000) + "毫秒");
                    int seq = 0;
                    // Type 31 sends "4", and every other type sends "5". The same type selects the
                    // 200 or 202 success code.
                    if (updatePBOCParaType == 31)
                        seq = sendVCmd("4".getBytes());
                    else
                        seq = sendVCmd("5".getBytes());


                    // The wait grows with the list: 300 ms per entry plus 3000 ms, so 4 entries
                    // give 4 × 300 + 2000 + 1000 = 4200 ms per attempt.
                    if (waitRecv(PBOCCertOrAIDList.size() * 300 + timeout + 1000)) {
                        byte[] recvdata = getObj().getReceivedData();

                        PosData pos = Parse(recvdata);
                        // A reply counts only if it is a 0x31 reply and carries the sequence
                        // number returned by sendVCmd. Any other reply is ignored and the next
                        // attempt is sent.
                        if (pos.cmdType == 0x31) {
                            if (seq == getObj().getRecvSeqNo()) {

                                if (pos.result == 0) {
                                    if (updatePBOCParaType == 31) {
                                        dlog("BIGDATA", "更新证书成功");
                                        pbocSendMsg(200);
                                    } else {
                                        dlog("BIGDATA", "更新银行参数成功");
                                        pbocSendMsg(202);
                                    }
                                    return;
                                } else {
                                    if (updatePBOCParaType == 31)
                                        dlog("BIGDATA", "更新证书错误" + pos.result);
                                    else
                                        dlog("BIGDATA", "更新银行参数错误" + pos.result);
                                    pbocSendMsg(pos.result);
                                    return;
                                }
                            }
                        }
                    }
                }

                dlog("BIGDATA", "更新证书超时失败");
                // After both attempts fail, the timeout is reported through sendFinish (what 9),
                // not pbocSendMsg (what 11).
                sendFinish(5);
            }
        }.start();
    }


    public void UploadPBOCPara(BigDataListener event) {
        mbigDataEvent = event;
        int size = 0;
        for (byte[] data : PBOCCertOrAIDList) {
            // Each entry is framed by a two-byte big-endian length. Entries of 3 and 300 bytes
            // give 2 + 3 + 2 + 300 = 307 bytes.
            size += 2 + data.length;
        }

        byte[] buf = new byte[size];
        int pos = 0;

        for (byte[] data : PBOCCertOrAIDList) {
            buf[pos++] = (byte) (data.length / 256);
            buf[pos++] = (byte) (data.length % 256);
            System.arraycopy(data, 0, buf, pos, data.length);
            pos += data.length;

        }
        BigBufSend(buf, 2);

    }

    //添加银行参数
    public void UpdatePBOCAddBankPara(byte[] para) {

        byte[] data = new byte[para.length + 1];
        // Bank parameters are tagged with a leading 0x02 so they can share the list with
        // certificates.
        data[0] = 0x02;
        System.arraycopy(para, 0, data, 1, para.length);
        PBOCCertOrAIDList.add(data);

    }

    //大块数据发送
    private int bigBufPakCnt;
    private int bigBufPakSeq;
    private int bigBufSendSucc;

    public int BigBufGetTotaoPakCnt() {
        return bigBufPakCnt;
    }

    public int BigBufGetProgress() {
        return bigBufPakSeq;
    }

    public int BigBufGetSendStatus() {
        return bigBufSendSucc;
    }

    private static boolean stopSendBigBuf = false;

    public void BigBufStop() {
        // Static, so this stops waits on every instance.
        stopSendBigBuf = true;
    }


}
