package com.syberex.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Message;
import com.syberex.sdk.listener.PosEvent;

public class HXPos {
    public static PosEvent mFskEvent = null;
    private static int mOutBufSize;
    private static int commMode = 0;// 0:fsk 1:blue
    public static boolean askForResend = true;
    static boolean startDecode = true;
    public static byte PHZ = 2;

    static int sendPakSeq = 0;

    public Context mCurActivity;
    private AudioTrack mDevTrk;
    public F2fen2 mFskEncode;
    public F2fde7 mFskDecode;

    public byte[] makeBlueToothPak(byte[] head, byte[] validData, int len, byte[] type2) {
        // Layout: 2 head bytes, 2-byte length (low byte first), 2 type bytes, the data, a 4-byte
        // big-endian sequence number, 1 XOR check byte, then 0x1f 0x45. That is len + 13 bytes in
        // total.
        byte[] res = new byte[6 + len + 4 + 1 + 2];
        res[0] = head[0];
        res[1] = head[1];
        // The length counts data, type and sequence bytes, i.e. len + 6. For len = 300 that is
        // 306, so res[2] = 0x32 and res[3] = 1.
        res[2] = (byte) ((len + 2 + 4) % 256);
        res[3] = (byte) ((len + 2 + 4) / 256);
        res[4] = type2[0];
        res[5] = type2[1];
        // The check byte is the XOR of every byte from res[2] up to the end of the sequence
        // number. The head and the trailer are not included.
        byte crc = (byte) (res[2] ^ res[3] ^ res[4] ^ res[5]);
        if (validData != null) {
            for (int i = 0; i < len; i++) {
                crc ^= validData[i];
            }
            System.arraycopy(validData, 0, res, 6, len);
        }
        if (validData[1] == 1) {
            //是流水号帧，不递增流水号
            System.arraycopy(Util.HexToBin(String.format("%08x", sendPakSeq)), 0, res, 6 + len, 4);
        } else {
            //其他帧，需要生成流水号
            System.arraycopy(Util.HexToBin(String.format("%08x", sendPakSeq++)), 0, res, 6 + len, 4);
        }
        // Folds the sequence bytes into the check byte. This runs after the copy above, so the
        // check covers the number actually sent.
        for (int i = 6 + len; i < 10 + len; i++) {
            crc ^= res[i];
        }
        res[6 + len + 4] = crc;
        res[6 + len + 4 + 1] = 0x1f;
        res[6 + len + 4 + 1 + 1] = 0x45;
        return res;
    }


    /**
     * 单纯的直接发送数据包
     * 头尾标识已在函数内部添加
     */
    public int SendPakWithOutConfirm(byte[] pak, int len) {
        // Without a Bluetooth connection the send only logs, and the caller still gets 1.
        int ret = 1;
        if (getCommMode() == 0) {
            //-----------FSK
            if (mDevTrk == null)
                openPlayDev();
            // PHZ is refreshed on every send, so the header always carries the current fskPara
            // byte.
            PHZ = fskPara.makeOneByt();
            byte[] np = new byte[5 + len];
            np[0] = 'P';
            np[1] = 'F';
            np[2] = PHZ;
            // Lengths are sent in units of 50 in one byte. For example, 500 becomes 10. Values of
            // 12800 or more do not fit.
            np[3] = (byte) (fskPara.posQDMLen  / 50);
            np[4] = (byte) (fskPara.posWMLen / 50);
            System.arraycopy(pak, 0, np, 5, len);
            ResetRecvStatus();
            return SendF2FRawDataWithOutConfirm(np, 50);
        } else {
            //---------blue
            if (!BlueConn.getObj().Connected()) {
                dlog("voc", "blue not connected,send failed");
            } else {
                byte[] head = new byte[]{0x1f, 0x53};
                byte[] toSend = makeBlueToothPak(head, pak, len, "PD".getBytes());
                BlueConn.getObj().write(toSend);
                BlueConn.getObj().dataReceived = false;
                // This is the sequence number just written, but only when makeBlueToothPak
                // advanced the counter.
                ret = sendPakSeq - 1;
            }
        }
        return ret;
    }

    /**
     * 获取发送缓冲器中的有效发送时间
     */
    public int getSendVocMSecDur() {
        return mFskEncode.getSendBufMSecond();
    }

    int ds;

    /**
     * 发送一帧数据，不进行确认
     */
    int SendF2FRawDataWithOutConfirm(byte[] data, int delayms) {
        // do/while(false) lets each check break to the single return. The return value only
        // reports encoding; playback runs on its own thread and finishes later.
        int ret;
        do {
            if (data == null) {
                ret = -1;
                break;
            }
            if (!getObj().headPhonePluged) {
                ret = -1;
                break;
            }
            //已生成好待发送的刷卡器格式数据包，进行FSK编码
            Start(0);
            ret = mFskEncode.MakeFskBufSampleBuf(data);
            if (ret < 0) {
                dlog("voc", "MakeFskBufSampleBuf error");
                ret = -1;
                break;
            }
            try {
                // The playback thread reads the delay from this field. A second send before that
                // thread reads it would change the delay.
                ds = delayms;
                if (mDevTrk.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
                    mDevTrk.stop();
                mDevTrk.play();
                Thread pt = new Thread() {
                    @Override
                    public void run() {
                        //刷卡器刚插入时先等待，避免放音受插入动作干扰
                        long nowt = System.currentTimeMillis();
                        // A device inserted less than 800 ms ago gets a full 800 ms wait, not just
                        // the remainder.
                        if (nowt - HeadPhoneService.PosInsertTime < 800) {
                            try {
                                Thread.sleep(800);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            logcat("wait 500 msec");
                        }
                        // Both flags stay false from here until the wait below ends. Code that
                        // checks them therefore sees the whole transmission, including its tail.
                        askForResend = false;
                        startDecode = false;
                        dlog("VCOMM", "开始放音" + String.format("D%d,P%d,QDM%d,PQDM%d", fskPara.DevSendBit0Cnt, fskPara.PhoneSendBit0Cnt, fskPara.QdmLen, fskPara.posQDMLen));
                        try {
                            Thread.sleep(ds);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        long start = System.currentTimeMillis();
                        int len;
                        // Writes in chunks of mOutBufSize. With bufpos 10000 and 4096 that gives
                        // 4096, 4096 and 1808. It stops early once the track is no longer playing.
                        for (int pos = 0; pos < mFskEncode.bufpos; pos += len) {
                            if (pos + mOutBufSize >= mFskEncode.bufpos)
                                len = mFskEncode.bufpos - pos;
                            else
                                len = mOutBufSize;
                            if (mDevTrk != null && mDevTrk.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                                mDevTrk.write(mFskEncode.sdata, pos, len);
                            else
                                break;
                        }

                        if (mDevTrk != null) {
                            if (mDevTrk.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                                mDevTrk.flush();
                            if (mDevTrk.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
                                mDevTrk.stop();
                        }
                        // The message is sent for every frame whose second byte is not 0x43.
                        if (mFskEncode.senddata != null && mFskEncode.senddata[1] != 0x43) { //非读卡器暂停
                            Message msg = new Message();
                            msg.what = 7;
                            mHnd.sendMessage(msg);
                        }
                        long end = System.currentTimeMillis();
                        // This is the sample count at 44100 Hz plus a 200 ms margin. For example,
                        // 44100 samples means 1200 ms. Because of the 100 ms sleep it can overrun
                        // by up to 100 ms.
                        int vocMsec = mFskEncode.bufpos * 1000 / 44100 + 200;
                        while (end - start < (vocMsec)) {
                            end = System.currentTimeMillis();
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        dlog("VCOMM", "放音结束，用时" + (end - start) + "毫秒");
                        if (mDevTrk != null && mDevTrk.getState() == AudioTrack.STATE_INITIALIZED)
                            mDevTrk.stop();
                        startDecode = true;
                        askForResend = true;

                    }
                };
                pt.setPriority(Thread.MAX_PRIORITY);
                pt.start();

            } catch (Exception e) {
            }
        } while (false);


        return ret;
    }


    /**
     * The arguments are not used.
     */
    public void singIn(String topen, String tnet) {
        TPos.getObj().SingIn();
    }

    public void setTermAndMerchNo(String tn, String mn) {
        PosPara.TermNo = tn;
        PosPara.MerchNo = mn;
    }

    public void setPosP(String addr, int port) {
        PosPara.BankIP = addr;
        PosPara.BankPort = port;
    }

    public void setTPDU(String tpdu) {
        ISO8583.setHead(tpdu);
    }

    public String TradeCardNo; // 卡号
    public String TradeMoney; // 刷卡金额

    public String getCardNo() {
        return TradeCardNo;
    }

    public String getMoney() {
        return TradeMoney;
    }

    public ISO8583 req;
    public ISO8583 ret;

    public ISO8583 getRequest8583() {
        return req;
    }

    public ISO8583 getReturn8583() {
        return ret;
    }

    public boolean headPhonePluged;

    public static boolean blockRecv = false;

    public void setBlockRecv(boolean isBlock) {
        blockRecv = isBlock;
    }

    public boolean DataReceived() {
        // For Bluetooth, true while dataReceived is false. For FSK, true when recvData is 0.
        return (commMode == 1) ? !BlueConn.getObj().dataReceived : mFskDecode.recvData == 0;
    }

    public byte[] getReceivedData() {
        byte[] gd;
        if (commMode == 1) {
            gd = BlueConn.getObj().getRecvData();
        } else {
            gd = mFskDecode.RecvData();
        }
        return gd;
    }

    public int getCommMode() {
        return commMode;
    }

    public static void setCommMode(int mode) {
        commMode = mode;
    }

    private boolean mMainThreadRunning;

    public boolean isVocOrBlueRecvThreadStillRun() {
        boolean ret;
        if (commMode == 0)
            ret = mMainThreadRunning;
        else
            ret = BlueConn.getObj().mainThreadRun == 1;
        return ret;
    }

    public void onStart(Context ctx) {
        // The receive thread for the current mode is started only if it is not already running.
        if (!getObj().isVocOrBlueRecvThreadStillRun()) {
            getObj().Start(getObj().getCommMode());
        }
        mCurActivity = ctx;
        // ctx must implement PosEvent, or this cast throws.
        mFskEvent = (PosEvent) ctx;
        if (getObj().getCommMode() == 0) {
            // The volume is raised only for FSK; onStop restores it.
            getObj().MaxVolumn(ctx);
        }
    }

    public void onStop() {
        getObj().close();
        getObj().restoreVolum();
    }


    public void showAutoTestHintDlg2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCurActivity);
        builder.setTitle("IC刷卡器通信测试");
        builder.setMessage("您的手机第一次自动通信测试没有找到合适的参数，需要进行第二次测试，第二次测试可能需要3-5分钟的时间。\n"
                + "1.请确认您拔下了充电线。\n"
                + "2.请确认您关闭了手机的音效设定。\n"
                + "请按 <确定>进行。");
        // Not cancelable, so only the buttons close the dialog.
        builder.setCancelable(false);
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        StartAutoTest();
                        dialog.cancel();
                    }
                });
        builder.setNeutralButton("音效",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCurActivity.startActivity(new Intent(
                                "android.settings.SOUND_SETTINGS"));
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    public void showAutoTestHintDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCurActivity);
        builder.setTitle("IC刷卡器通信测试");
        builder.setMessage("您的手机需要进行自动通信测试才能和刷卡器通信。可能需要1-2分钟时间，请测试过程中不要退出。\n"
                + "请检查:\n"
                + "1.拔出充电线以避免干扰。\n"
                + "2.如果您的手机有音效设定，请点击<音效>按钮，关闭类似DTS、环绕立体声、重低音、米音之类的音效设定。\n"
                + "3.请不要拔下刷卡器。\n"
                + "请按 <确定>进行自动适配。");
        builder.setCancelable(false);
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        StartAutoTest2();
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.setNeutralButton("音效",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCurActivity.startActivity(new Intent(
                                "android.settings.SOUND_SETTINGS"));
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }


}
