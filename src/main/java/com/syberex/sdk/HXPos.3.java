package com.syberex.sdk;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.util.Log;

public class HXPos
{
    /**
     * Cleared by close() and closeRec(), which ends the ContPlay replay loop after its current
     * pass.
     */
    public static boolean ContPlay55Flag;
    
    /**
     * 0 means audio and 1 means Bluetooth. Start, close and SendTestData branch on it.
     */
    static private int commMode = 0; 
    private static int mOutBufSize ;
    private int mRecBufSize;
    private short[] mRecvFskBuf;
    private AudioTrack mDevTrk;
    private AudioRecord mDevRec;
    public F2fen2 mFskEncode;
    private boolean mMainThreadRunning;
    
    public  static String mPhoneCmp,mPhoneMod;

    private int mLastVol;
    
    int ds;

    public F2fde7 mFskDecode;
    static private HXPos _self = null;
    public static boolean testFlag = false;
    public static RecordPCM rpcm = new RecordPCM();
    
    public Context mCurActivity;
    public ProgressDialog mpDialog;

    /**
     * When false, the recording loop keeps reading but throws the samples away.
     */
    static boolean startDecode = true;

    /**
     * Overwritten by every audio SendTestData call with the value from fskPara.makeOneByt().
     */
    public static byte PHZ = 2;
    
    public static boolean quitAutoTest = false;
    
    public void warmUpPlay()
    {
    	
        byte[] fdata;
        try
        {

            if (mDevTrk == null)
            {
                openPlayDev();
            }

            // A track that is playing or paused is stopped first, so play() starts fresh with the
            // new buffer.
            if (mDevTrk.getPlayState()!=AudioTrack.PLAYSTATE_STOPPED)
            {
            	mDevTrk.stop();
            }
            fdata = new byte[10];
            for (int i = 0; i < 10; i++)
            {
                fdata[i] = (byte) 0x55;
            }
            
            // Unlike ContPlay, this does not call setPara before building the pattern, and it
            // plays the buffer only once.
            mFskEncode.MakeBit(100 , 1);
           
            mDevTrk.play(); 
            
            ContPlay55Flag = true;
            Thread t = new Thread()
            {
                public void run()
                {
                    int pos = 0;
                    int len;
                    while (true)
                    {
                        
                        if (pos >= mFskEncode.bufpos)
                        {
                            break;
                        }
                        // Audio is written in chunks of at most mOutBufSize samples, and the last
                        // chunk is whatever remains. For example, with bufpos 10000 and
                        // mOutBufSize 4096 the writes are 4096, 4096 and 1808.
                        if ((pos + mOutBufSize) >= mFskEncode.bufpos)
                        {
                            len = mFskEncode.bufpos - pos;
                 
                        }
                        else
                        {
                            len = mOutBufSize;

                        }
                        mDevTrk.write(mFskEncode.sdata, pos,
                                len);
                      
                        pos += len;
                    }
                }
            };
            t.start();
                    

        }
        catch (Exception e)
        {

        }
    }


    public void ContPlay(int Type)
    {
        byte[] fdata;
        try
        {

            if (mDevTrk == null)
            {
                openPlayDev();
            }

            if (mDevTrk.getPlayState()!=AudioTrack.PLAYSTATE_STOPPED)
            {
            	mDevTrk.stop();
            }
            fdata = new byte[10];
            for (int i = 0; i < 10; i++)
            {
                fdata[i] = (byte) 0x55;
            }
            // Types 0 and 1 pass the type on to MakeBit, and 10 uses MakeBit10. Any other type
            // leaves the previous encoder buffer in place, and that buffer is what gets replayed.
            mFskEncode.setPara();
            if(Type==0)
                mFskEncode.MakeBit(100 , 0);
            else if(Type==1)
            {
            		mFskEncode.MakeBit(100 , 1);
            }
            else if(Type==10)
            {
                mFskEncode.MakeBit10(100);
            }
           
            mDevTrk.play(); 
            
            ContPlay55Flag = true;
            Thread t = new Thread()
            {
                public void run()
                {
                    int pos = 0;
                    int len;
                    // The whole encoded buffer is replayed until close() or closeRec() clears
                    // ContPlay55Flag. The flag is only checked between full passes, so playback
                    // stops at the end of the current pass.
                    while (ContPlay55Flag)
                    {
                        pos = 0;
                        while (true) {
                            if (pos >= mFskEncode.bufpos)
                            {
                                break;
                            }
                            if ((pos + mOutBufSize) >= mFskEncode.bufpos)
                            {
                                len = mFskEncode.bufpos - pos;
                            } else
                            {
                                len = mOutBufSize;
                            }
                            mDevTrk.write(mFskEncode.sdata, pos,
                                    len);
                            pos += len;
                        }
                    }
                }
            };
            t.start();
                    

        } catch (Exception e)
        {

        }
    }
    
    public boolean IsBluePosBonded()
    {
        BlueConn blueObj = BlueConn.getObj();
        return blueObj.findBondedPos();
    }
    
    public boolean Start(int spMode)
    {
        boolean res = false;

        // Mode 0 is audio and mode 1 is Bluetooth. Mode 3 only starts BlueConnService and returns
        // true. Any other value falls through to the audio setup without changing commMode.
        if (spMode==0)
        {
            setCommMode(0);
        }
        else if (spMode==1)
        {
            setCommMode(1);
            // The audio recording loop is stopped before the Bluetooth connection is used.
            closeRec();
            BlueConn blueObj = BlueConn.getObj();
            blueObj.setWnd(mCurActivity);

            return blueObj.StartConnect3();
        }
        else if (spMode==3)
        {
            Intent startIntent = new Intent(mCurActivity, BlueConnService.class);
            mCurActivity.startService(startIntent);
            return true;
        }
        // The flag is set before the devices are opened, so a second Start while the loop runs
        // returns true without starting another thread.
        if (!mMainThreadRunning)
        {
            mMainThreadRunning= true;
            
            if (!OpenRecDev())
            {
    
                return false;
            }
            if (!openPlayDev())
            {
        
                return false;
            }
            
            mDevRec.startRecording();
            
            Thread t = new Thread()
            {
                public void run()
                {
                    logcat("开始录音");
                    // read() fills mRecvFskBuf from index 20 on. The decoder is given the same
                    // offset and the count actually read, so the first 20 entries are never
                    // written by read().
                    int offset = 20;
                    int reclen=0;
                    
                    while (mMainThreadRunning) 
                    {
                        if (mDevRec == null)
                        {
    
                            break;
                        }
                        reclen = mDevRec.read(mRecvFskBuf,
                                offset, mRecBufSize);
                        // A count of zero or a negative error code is skipped, and the loop simply
                        // reads again.
                        if (reclen > 0)
                        {
                            // while decoding is paused the recorded samples are dropped
                            if (!startDecode)
                            {
                                try {
                                    Thread.sleep(1);
                                    continue;
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    continue;
                                }
                            }
                        
                            mFskDecode.findDataWave(mRecvFskBuf, offset, reclen);
                        }
                    }
                    
                    // The devices are released on the recording thread once its loop ends. close()
                    // and closeRec() only clear the flag, so the release happens later, on this
                    // thread.
                    CloseDev();
                    
                    dlog("voc","停止解码");
                    mMainThreadRunning = false;
                }
            };
            // The recording thread runs at maximum priority, and its read() call blocks until
            // samples arrive.
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();

        }
        res = true;
        return res;
    }
    
    public void close()
    {
        logcat("close called");
        // In Bluetooth mode only the connection is closed. In audio mode clearing the flags ends
        // both the recording loop and any ContPlay loop.
        if (commMode == 1)
        {
            BlueConn.getObj().close();
        }
        else
        {
            if (mMainThreadRunning)
            {
                mMainThreadRunning = false;
            }
            
            ContPlay55Flag = false;
        }

    }
    
    public void closeRec()
    {
        if (mMainThreadRunning)
        {
            mMainThreadRunning = false;
        }
        
        ContPlay55Flag = false;
        
    }
    
    public void restoreVolum()
    {
        AudioManager mAudioManager = (AudioManager) mCurActivity
            .getSystemService(Context.AUDIO_SERVICE);
        // Multiplying by 10 and then dividing by 10 gives back the same integer, for example 7
        // becomes 70 and then 7 again.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) mLastVol*10/10, 0);
    }
    
    /**
     * This must stay field-for-field in step with restorVocPara. A parameter added to one and not
     * the other is lost or left stale after a failed test.
     */
    private void backUpVocPara(fskPara2 bak)
    {
        bak.DevSendBit0Cn = fskPara.DevSendBit0Cnt;
        bak.LBCnt = fskPara.LBCnt;
        bak.MaxMinCnt = fskPara.MaxMinCnt;
        bak.PhoneSendBit0Cnt = fskPara.PhoneSendBit0Cnt;
        bak.posQDMLe = fskPara.posQDMLen;
        bak.posWMLen = fskPara.posWMLen;
        bak.QdmLen = fskPara.QdmLen;
        bak.volumn = fskPara.volumn;
        bak.wmLen = fskPara.wmLen;    
        bak.boxing = fskPara.boxing;
    }
    
    private void restorVocPara(fskPara2 bak)
    {
        fskPara.DevSendBit0Cnt = bak.DevSendBit0Cn; 
        fskPara.LBCnt = bak.LBCnt;
        fskPara.MaxMinCnt= bak.MaxMinCnt;
        fskPara.PhoneSendBit0Cnt= bak.PhoneSendBit0Cnt;
        fskPara.posQDMLen= bak.posQDMLe;
        fskPara.posWMLen= bak.posWMLen;
        fskPara.QdmLen= bak.QdmLen;
        fskPara.volumn= bak.volumn;
        fskPara.wmLen= bak.wmLen; 
        fskPara.boxing = bak.boxing; 
    }
    
    fskPara2 vpBak; 
    

    public void StartAutoTest()
    {
        // The dialog cannot be cancelled. Only its button ends it, and it does so by setting
        // quitAutoTest, which the test thread polls.
        mpDialog = new ProgressDialog(mCurActivity);
        mpDialog.setTitle("音频通信测试");
        mpDialog.setMessage("");
        mpDialog.setCancelable(false);
        mpDialog.setButton(DialogInterface.BUTTON_POSITIVE, "退出",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(which==DialogInterface.BUTTON_POSITIVE) 
                    {
                        getObj().restorVocPara(vpBak);
                        getObj().testFlag=false;
                    }
                    
                    getObj().mpDialog.dismiss();
                    quitAutoTest = true;
                }
        });
        mpDialog.show();

        // searches phone-side then device-side audio parameters, then checks stability
        Thread tautotest = new Thread()
        {
            HXPos fsk; 
            fskPara para; 
            int short_succ = 0;
            int long_succ = 0;
            public boolean testSend(int len) throws InterruptedException
            {
                
                boolean res = false;
                // The shared head flag is cleared before sending, so only a head found after this
                // send counts as success.
                F2fde7.findHead = false;
                boolean showwaiterecv = false;
                logAutoTest("发送数据P"+fskPara.PhoneSendBit0Cnt+","+fskPara.QdmLen+","+fskPara.volumn+"bx:"+fskPara.boxing);
                getObj().SendTestData(len, 'T', true);
                getObj().ResetRecvStatus();
                long start = System.currentTimeMillis();
                // The timeout is twice the send duration plus 1500 ms. For example, an 800 ms send
                // waits 3100 ms.
                int wait = getObj().getSendVocMSecDur()*2 + 1500;
                while(true)
                {
                    {
                        // This loop checks the exit flag on every poll. RecvSendData does not, so
                        // an exit during it only takes effect after its timeout.
                        if(quitAutoTest)
                            break;
                        long now = System.currentTimeMillis();
                        // The timestamp is taken before the 100 ms sleep, so the elapsed time
                        // trails the real time by up to one poll.
                        Thread.sleep(100);
                        if (F2fde7.findHead)
                        {
                            logAutoTest("接收成功");
                            res = true;
                            Thread.sleep(500);
                            break;
                        }
                        else
                        {
                            if ((now - start) > wait)
                            {
                                logAutoTest("接收超时失败");
                                Thread.sleep(500);
                                break;
                            }
                            else
                            {
                                if (!showwaiterecv)
                                {
                                    if (now - start > (wait / 2))
                                    {
                                        logAutoTest("等待接收");
                                        showwaiterecv = true;
                                    }
                                    
                                }
                            }
                        }
                    }
                }

                return res;
            }
            public boolean RecvSendData(int datalen) throws Exception
            {
                boolean res = false;
                
                boolean showwaiterecv = false;
                logAutoTest("发送数据P"+fskPara.PhoneSendBit0Cnt+",D"+fskPara.DevSendBit0Cnt+","+fskPara.QdmLen+","+fskPara.posQDMLen+","+fskPara.volumn+"bx:"+fskPara.boxing+"\n长度"+datalen+"字节");
                getObj().SendTestData(datalen, 'T', true);
                getObj().ResetRecvStatus();
                long start = System.currentTimeMillis();
                // This needs an actual data packet back, not just a head, and allows 1000 ms
                // beyond twice the send duration.
                int wait = getObj().getSendVocMSecDur()*2 + 1000;
                while(true)
                {
                    {
                        long now = System.currentTimeMillis();
                        Thread.sleep(100);
                        if (getObj().DataReceived())
                        {
                            logAutoTest("接收成功");
                            res = true;
                            Thread.sleep(500);
                            break;
                        }
                        else
                        {
                            if ((now - start) > wait)
                            {
                                logAutoTest("接收超时失败");
                                Thread.sleep(500);
                                break;
                            }
                            else
                            {
                                if (!showwaiterecv)
                                {
                                    if (now - start > (wait / 2))
                                    {
                                        logAutoTest("等待接收");
                                        showwaiterecv = true;
                                    }
                                    
                                }
                            }
                        }
                    }
                }

                return res;
            }
            
            // Five rounds, each sending a 1-byte packet and then, after a 1 s pause, a 300-byte
            // packet. The successes are counted separately, so each count ranges from 0 to 5.
            private void testSL() throws Exception
            {
                short_succ = 0;
                long_succ = 0;
                for(int j=0;j<5;j++)
                {
                    
                    if(RecvSendData(1))
                    {
                        short_succ++;
                    }

                    Thread.sleep(1000);
                    if(RecvSendData(300))
                    {
                        long_succ++;
                    }
                }
            }
            
            public void run()
            {
                try{        

                    boolean sendok = false;
                    boolean recvok = false;
                    int i,j,k,l;
                    fskPara2 vpBak= new fskPara2();
                    // The current parameters are kept here so a failed search can restore them.
                    getObj().backUpVocPara(vpBak);
                    
                    fsk = HXPos._self;
                    quitAutoTest = false;
                    if (fsk != null)
                    {
                        Thread.sleep(500);
                        // Set for the whole run and cleared when the test finishes, or by the exit
                        // button.
                        testFlag = true;

                        // Phase one searches the phone-side parameters, with volume outermost,
                        // then QdmLen, then PhoneSendBit0Cnt, then boxing 0 and 1. The first
                        // combination that passes both the 1-byte and the 300-byte send is kept,
                        // because the loops break without resetting the values.
                        if(!sendok)
                        for (i = 0; i < fskPara.volList2.length; i++)
                        {
                            if(sendok)
                                break;
                            
                            fskPara.volumn = fskPara.volList2[i];
                            getObj().AdjustVolumn();
                            for (j = 0; j < fskPara.qdmTestList2.length; j++)
                            {
                                if(sendok)
                                    break;
                                
                                fskPara.QdmLen = fskPara.qdmTestList2[j];
                                
                                for (k = 0; k < fskPara.pbitTestList2.length; k++)
                                {
                                    if(sendok)
                                        break;
                                    fskPara.PhoneSendBit0Cnt  = fskPara.pbitTestList2[k];

                                    for(l=0;l<=1;l++)
                                    {
                                        if(sendok)
                                            break;
                                        fskPara.boxing = l;
                                        if (quitAutoTest)
                                        {
                                            return;
                                        }
                                        
                                        if(testSend(1)) 
                                        {
                                            
                                            if(testSend(300)) 
                                            {
                                                sendok = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (quitAutoTest)
                                    {
                                        return;
                                    }
                                    
                                }
                            }
                        }

                        
                        // Phase two runs only if phase one succeeded, and searches LBCnt,
                        // posQDMLen and DevSendBit0Cnt in the same first-match way.
                        if(sendok)
                            for(i=0;i<fskPara.FilterCnt2.length;i++)
                            {
                                
                                if(recvok)
                                    break;
                                
                                fskPara.LBCnt = fskPara.FilterCnt2[i];
                                for(j=0;j<fskPara.DqdmTestList2.length;j++)
                                {
                                    if(recvok)
                                        break;
                                    
                                    fskPara.posQDMLen = fskPara.DqdmTestList2[j];

                                    for (k = 0; k < fskPara.dbitTestList2.length; k++)
                                    {
                                        if(recvok)
                                            break;
                                        
                                        fskPara.DevSendBit0Cnt = fskPara.dbitTestList2[k];

                                        
                                        // Because of the short-circuit, the 300-byte packet is
                                        // only sent when the 1-byte packet came back.
                                        if(RecvSendData(1) && RecvSendData(300)) 
                                        {
                                            Thread.sleep(500);
                                            logAutoTest("测试稳定性");
                                            recvok = true;
                                            break;
                                        }
                                        else
                                        {
                                            if (quitAutoTest)
                                            {
                                                return;
                                            }
                                        }
                                        
                                    }
                                }
                            }
                            
                        // 0 means stable and saved, 1 means unstable but saved, and 2 means failed
                        // with the parameters restored. The default of 2 also covers a search that
                        // found nothing.
                        int testRes = 2;
                        if(sendok && recvok && !quitAutoTest)
                        {
                            
                            Thread.sleep(1000);
                            if (quitAutoTest)
                            {
                                return;
                            }
                            testSL();
                            // All ten sends passing gives 0. If every long packet passed but fewer
                            // than four short ones did, posQDMLen is set to 1200 and the check
                            // retried. Any other mix, including 4 short and 5 long, goes to the
                            // bit-count retry.
                            if(short_succ==5 && long_succ==5)
                            {
                                testRes = 0;
                            }
                            else if(short_succ<4 && long_succ==5)
                            {
                                fskPara.posQDMLen = 1200;
                                
                                if (quitAutoTest)
                                {
                                    return;
                                }
                                testSL();
                                // After the retry, any result other than 5/5 or 4/4 leaves testRes
                                // at 2.
                                if(short_succ==5 && long_succ==5)
                                {
                                    testRes = 0;
                                }
                                else if(short_succ==4 && long_succ==4)
                                {
                                    testRes = 1;
                                }
                                
                            }
                            else {
                                // DevSendBit0Cnt always grows by 4. PhoneSendBit0Cnt grows only
                                // while it is below 16, for example 12 becomes 16 but 16 stays 16.
                                fskPara.DevSendBit0Cnt = fskPara.DevSendBit0Cnt + 4;
                                if(fskPara.PhoneSendBit0Cnt<16)
                                    fskPara.PhoneSendBit0Cnt = fskPara.PhoneSendBit0Cnt + 4;
                                if (quitAutoTest)
                                {
                                    return;
                                }
                                testSL();
                                if(short_succ==5 && long_succ==5)
                                {
                                    testRes = 0;
                                }
                                else if(short_succ==4 && long_succ==4)
                                {
                                    testRes = 1;
                                }
                                else
                                {
                                    testRes = 2;
                                }
                            }
                        }
                        
                        // On exit nothing is saved or restored here, and testFlag is left for the
                        // exit button to clear.
                        if (quitAutoTest)
                        {
                            logAutoTest("close");
                        }
                        else
                        {
                            if(testRes==0)
                            {
                                getObj().saveParaToIni();
                                logAutoTest("通信成功\n"+fskPara.PhoneSendBit0Cnt+",D"+fskPara.DevSendBit0Cnt+","+fskPara.QdmLen+","+fskPara.posQDMLen+","+fskPara.volumn+"参数已保存\n短数据收到:"+short_succ+"个,长数据收到:"+long_succ+"个");
                            }
                            else if(testRes==1)
                            {
                                getObj().saveParaToIni();
                                logAutoTest("通信不稳定\n参数已保存\n短数据收到:"+short_succ+"个,长数据收到:"+long_succ+"个");
                            }
                            else
                            {
                                logAutoTest("通信不成功\n"+fskPara.PhoneSendBit0Cnt+",D"+fskPara.DevSendBit0Cnt+","+fskPara.QdmLen+","+fskPara.posQDMLen+","+fskPara.volumn+"\n短数据收到:"+short_succ+"个,长数据收到:"+long_succ+"个"+"\n您的手机厂家是:"+mPhoneCmp+"\n您的手机型号是:"+mPhoneMod+"\n请联系QQ:00000000");
                                getObj().restorVocPara(vpBak);
                            }
                            
                            // saveLoop runs after every finished test, whether it succeeded or
                            // failed, but not after an exit.
                            rpcm.saveLoop();
                            
                            fsk.testFlag = false;
                        }
                    }                     
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        tautotest.start();
    }

    public int SendTestData(int paklen, char pakType, boolean randomData)
    {
        byte[] pak = new byte[paklen];
        // With randomData the bytes are their own index cut to 8 bits, so a 300-byte packet
        // repeats after 256 bytes. Without it every byte is 0x55.
        if (randomData)
        {
            for (int i = 0; i < paklen; i++)
            {
                pak[i] = (byte) i; 
            }
        }
        else
        {
            for (int i = 0; i < paklen; i++)
            {
                pak[i] = 0x55; 
            }
        }

        // Stays 1 when Bluetooth is not connected. Otherwise it is set from the send result.
        int res = 1;
        if(getCommMode()==0)
        {
            if (mDevTrk == null)
            {
                openPlayDev();
            }
            // The packet is a 5-byte header ('P', the type, PHZ, posQDMLen/50, posWMLen/50)
            // followed by the payload.
            PHZ = fskPara.makeOneByt();
            byte[] np = new byte[pak.length + 3+2];
            np[0] = (byte) 'P';
            np[1] = (byte) pakType;
            np[2] = PHZ;
            // Dividing by 50 fits lengths up to 12750 into one unsigned byte, for example 1200
            // becomes 24.
            np[3] = (byte) (fskPara.posQDMLen/50);
            np[4] = (byte) (fskPara.posWMLen/50);
            System.arraycopy(pak, 0, np, 5, pak.length);

            res = SendF2FRawDataWithOutConfirm(np, 50);
        }
        else
        {
            BlueConn blueObj = BlueConn.getObj();
            if(blueObj.Connected())
            {
                byte[] toSend = makeBlueToothPak("AT".getBytes(), pak, paklen, "PT".getBytes());
                blueObj.write(toSend);
                res =0;
            }
            
        }
       
        return res;

    }
    
    public static int getVer()
    {
        return 2039;
    }
    
    /**
     * Returns -1 for null data or a failed encode. Otherwise it returns 0 as soon as the sending
     * thread starts, so the result does not tell whether a confirmation arrived.
     */
    private int SendF2FRawDataWithConfirm(final byte[] data, final int delayms)
    {
        int res = -1;
        if (data != null)
        {
            try {
                int made = mFskEncode.MakeFskBufSampleBuf(data);
                if (made < 0)
                {
                    Log.d("FSK", "Error make fsk buf");
                    return res;
                }
                
                // The delay is kept in a field because the sending thread reads it only when it
                // runs.
                ds = delayms;

                
                if(mDevTrk.getPlayState()!=mDevTrk.PLAYSTATE_STOPPED)
                {
                    mDevTrk.stop();
                }
                
                mDevTrk.play();
        
                Thread t = new Thread()
                {
                    
                     public void run()
                     {
                         
                         try {
                            Thread.sleep(ds);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
            
                         // send up to twice, stopping once the device confirms with a 'C' packet
                         for(int repeatTime=0;repeatTime<2;repeatTime++)
                         {
                            
                            int pos = 0;
                            int len;
                            while (true)
                            {
                               
                                if (pos >= mFskEncode.bufpos)
                                {
                                    break;
                                }
                                if ((pos + mOutBufSize) >= mFskEncode.bufpos)
                                {
                                    len = mFskEncode.bufpos - pos;
                         
                                }
                                else
                                {
                                    len = mOutBufSize;
                    
                                }
                                mDevTrk.write(mFskEncode.sdata, pos,
                                        len);
                                
                                pos += len;
                            }
                            mDevTrk.flush();
                            long start = System.currentTimeMillis();
                            // The receive status is reset only after the buffer has been written
                            // and flushed, so only a reply after this pass is seen.
                            ResetRecvStatus();
                            while (true)
                            {
                              
                               long now = System.currentTimeMillis();
                               if ((now - start) > 50*4)
                               {
                                   break;
                               }
                               
                               if (GetRecvStatus() == 0)
                               {
                                   if (mFskDecode.GetDataType() == 'C')
                                   {
                                       mDevTrk.stop();
                                       return;
                                   }
                               }
                               try
                               {
                                   Thread.sleep(20);
                               } catch (InterruptedException e)
                               {
                                   e.printStackTrace();
                               }
                               
                            }
                         }
                         mDevTrk.stop();
                     }
                };
                t.start();
            }
            catch(Exception e)
            {
            	
            }
            
            res = 0;
        }
        return res;
    }
    
    public boolean ReadICParam(Context ctx)
    {
        
        return  PBOC_DownPara.getObj().ReadParaFromPhone(ctx);
    }
    public void DownLoadICParaFromPOSP(Context ctx)
    {
         PBOC_DownPara.getObj().Start(ctx);
    }
    
    public int  SendRawCmd2(byte[] cmd, int start,int len)
    {
    	// Copies len bytes starting at start. The range must lie inside cmd or arraycopy throws.
    	byte[] t= new byte[len];
    	System.arraycopy(cmd, start, t, 0, len);
    	return SendRawCmd(t);
    }
    public int SendRawCmd(byte[] cmd)
    {
        int res = -1;
      
        // Commands are copied into a fixed 512-byte buffer, so a longer cmd makes System.arraycopy
        // throw. Only the first cmd.length bytes are sent.
        byte[] cmdbuf = new byte[512];
        int pos = 0;
        System.arraycopy(cmd, 0, cmdbuf, pos, cmd.length);
        pos += cmd.length;
        res = SendPakWithOutConfirm(cmdbuf, pos);
        return res;
    }
}
