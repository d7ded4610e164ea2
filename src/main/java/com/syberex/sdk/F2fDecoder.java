/*
 * Decodes a two-tone bit stream carried in 16-bit audio samples into byte packets. findDataWave
 * takes live samples, tracks a running zero level and energy, and waits for a long run of steady
 * periods as a lead-in. It then buffers samples until the energy drops, a tail run appears, 110250
 * samples pass or the buffer fills, and hands the buffer to JieMa. JieMa retries parseDataBuffer
 * with other filter, bit-width and offset settings; parseDataBuffer turns zero-crossing intervals
 * into bits through procData2 and addbit, and addbit checks each packet and posts it to
 * HXPos.mHnd. Several fields, parseFlag among them, are static and shared by every instance.
 */
package com.syberex.sdk;

import android.os.Message;

public class F2fDecoder {
	/**
	 * Values of f2f_state; the idle and data states are used by findDataWave, and the preamble,
	 * start-bit and data states by parseDataBuffer.
	 */
	public static final int F2F_STATE_IDLE = 0;         //空闲接收状态
	public static final int F2F_STATE_QIANDAO = 1;      //接收签到信号
	public static final int F2F_STATE_DATA = 2;         //正在接收数据
    public static final int F2F_STATE_GETING_START_1 = 3;  //寻找数据开始位
    
    /**
     * Values of the static parseFlag, which addbit, procData2 and parseDataBuffer set and which
     * findDataWave returns.
     */
    public static final int PARSE_OK = 0;
    public static final int PARSE_GOING = 1;  //解码中
    public static final int PARSE_ERROR = 2;  //无效信号
    public static final int PARSE_DATA_ERROR = 3; //解析数据错误
    public static final int PARSE_CRC_ERROR = 4;
    
	public static int recvedCnt = 0; //收到的数据包个数
	public static boolean debug=false;
	public static boolean debug2=false;   
	//打印丢弃的无效间隔
	public static boolean debug3=false;   
	//打印所有间隔
	
	public static boolean MoveZero = true;
	//自动上下移动ZERO值

	public static int findcnt=0; 
	public static boolean findHead = false;
	
	/**
	 * Sum of |sample| over the current 64-sample group; findDataWave sets it back to 10 at each
	 * group boundary.
	 */
	private static int engSum = 1;
	//多个样本的能量，有助于确定是否有解不出来的数据
	private static int validSampEng=0; //记录出现数据头的时候的能量
	private static int BigEngGroupSum=0;
	private static int sumJG=0;
	//前导码间隔累加值
	private static int ENG_GROPU_CNT = 63; //00111111，能量统计间隔
	private static int MIN_VOC_BUF = 2000;
    static short[] values=new short[10];
    /**
     * bit0cnt measured from the lead-in; JieMa's third attempt uses it in place of
     * fskPara.DevSendBit0Cnt.
     */
    private static int bit0ByQDM=0;
    /**
     * Resend requests made in a row for check errors; JieMa sets it back to 0 on success or after
     * reporting the error.
     */
    private static int askForReSendCnt=0;
    
    /**
     * Sentinels placed outside the short range so that the first sample replaces both.
     */
    private static int maxSample=-99999,minSample=99999;
    private static int maxInDataSample=-99999,minInDataSample=99999;
   
    //解码失败时依次上下移动采样值的步长
    private static int[] MOVESTEP = {-2000,4000,2000};
	
    public F2fDecoder(){
    	
    }
    /**
     * Returns the zero crossing between sample pos-1 and pos in hundredths of a sample, offset
     * from base-1, by linear interpolation. Example: |buf[pos-1]|=300, |buf[pos]|=100 gives
     * (base-1)*100+30000/401 = (base-1)*100+74; when both magnitudes sum to under 2 it uses the
     * midpoint, +50.
     */
    private int f2f_CalZeroPos(short [] buf,int pos,int base)
    {
    	int x=0;
    	int da;
    	if(pos==0)
    		da= lastSample;
    	else
    	  da=Math.abs(buf[pos-1]);
    	int db=Math.abs(buf[pos]);
    	if(da+db<2)
    		x=(base-1)*100+50;
    	else
	    	x= (base - 1) * 100 + da * 100 / (da+db + 1);
    	return x;
    }
    /**
     * XOR of the bytes; because the check byte is included, a correct packet gives 0.
     */
    int f2f_CalCrc(byte[] buf, int startpos, int len) {
        int sum = 0;
        int i;
        for (i = startpos; i < (startpos + len); i++) {
            sum = sum ^ buf[i];
        }
        return sum;
    }
    /**
     * Hex of the bytes from index 2 up to, but not including, the last received byte. Example: 5
     * bytes received gives dlen=2, so indices 2 and 3; below 3 bytes it gives an empty string.
     */
    public String GetFskDataHex() {
        int dlen = rdatapos / 8 - 3;
        String s;
        if (dlen < 0) {
            s = "";
        } else {
            byte[] da = new byte[dlen];
            System.arraycopy(rdata, 2, da, 0, dlen);
            s = Util.BinToHex(da, 0, dlen);
        }
        return s;
    }
    private int f2f_Lead1Cnt=0;
    private int f2f_tail1Cnt=0;
    int[] bits = new int[10];
    int bitsPos = 0;
    private boolean databegin = false;
    private int bitCounter = 0;   
    private int ji_ou_sum = 0;    
    /**
     * Takes one decoded bit. Its sample position goes into the RawBitPosInJgList ring first, even
     * when the packet has already ended.
     */
    private int addbit( int bit,int jgpos){
    	RawBitPosInJgList[RawBitPosInJgListPos] = JGListRightSamplePos[jgpos];
    	RawBitPosInJgListPos = (RawBitPosInJgListPos + 1) % CK_BIT_POS_CNT;
    	if(debug3)System.out.println("--------------->BIT:"+bit);
    	// procData2 sets PARSE_GOING; a packet that ended on an earlier bit of the same interval keeps its flag.
    	if(parseFlag!=PARSE_GOING) return parseFlag==PARSE_OK?PARSE_OK:PARSE_ERROR;
        if(rdatapos/8>=MAX_RDATA_LEN){
        	HXPos.dlog("voc", "rdatapos 溢出"+rdatapos);
        	parseFlag = PARSE_DATA_ERROR;
            return PARSE_ERROR;
        }
        if (databegin == true) {
            // The first bit after the start bit must be 0, or the packet is dropped.
            if (bitCounter == 0) {
                //系统数据单元终止位为0，如果为1表示数据接收有问题
            	if (bit == 0) {
                    bitCounter++;
                    return PARSE_GOING;
                } else {
            		if(debug)HXPos.logcat("奇偶校验错误");
            		parseFlag = PARSE_ERROR;
                   return PARSE_ERROR;
                }
            }
            ji_ou_sum += bit;
            // Each byte takes 9 bits: bpos 0 to 7 are data bits stored LSB first, and bpos 8 is a
            // parity bit that only clears ji_ou_sum.
            int bpos = (bitCounter - 1) % 9;
            bitCounter++;
            if (bpos == 8) {
                //校验位
                ji_ou_sum = 0;
            } else  {
                if (bpos >= 0 && bpos <= 7) {
                    //普通数据位
                    if (bit == 1) {
                        rdata[rdatapos / 8] |= 1 << (rdatapos % 8);
                    } else {
                        rdata[rdatapos / 8] &= ~(1 << (rdatapos % 8));
                    }
                    rdatapos++;
                    
                    // After two bytes the length is read big-endian with the top bit masked off;
                    // 597 or more is refused, since datalen+2 bytes must fit in the 600-byte
                    // rdata.
                    if(rdatapos==16){
                  	  if((rdata[0]&0x80)!=0)
                    	  datalen =(rdata[0]&0x7f)*256+ Util.UnB(rdata[1]);
                    	else
                    		datalen=Util.UnB(rdata[0])*256+ Util.UnB(rdata[1]);
                    	if(debug2)
                    		HXPos.logcat("数据长度:"+datalen);
                    	HXPos.info("数据长度:"+datalen);
                    	if(datalen>=597){
                    		if(debug)
                    			HXPos.logcat("长度错误:"+datalen);
                    		HXPos.dlog("voc", "vocdata len error"+datalen);
                    		parseFlag = PARSE_DATA_ERROR;
                    		return PARSE_ERROR;
                    	}
                    }
                    
                    // After five bytes, byte 2 must be 0x44.
                    if(rdatapos==40){
                    	if(rdata[2]!=0x44){
                    		HXPos.dlog("voc", "vocdata type error");
                    		parseFlag = PARSE_DATA_ERROR;
                    		return PARSE_ERROR;
                    	}
                    }
                    isLenAndTypeParsed = true;
                    if(rdatapos%8==0)
                    {
                    	if(debug2)
                    	{
	                    	int pos=rdatapos/8-1;
	                    	HXPos.logcat(String.format("%d==>%x",rdatapos,rdata[pos]));
                    	}
                    }
                    // The packet is complete after datalen+2 bytes. Example: datalen=8 ends at
                    // rdatapos 80, and the XOR over all 10 bytes must be 0.
                    if(rdatapos == datalen*8+16){
                        // 最后一个字节是包校验
                        int sum = f2f_CalCrc(rdata, 0, datalen + 2);
                        if (sum == 0 && datalen>0 && rdatapos>=40) {
                        	if(debug)	HXPos.logcat("recv:" + GetFskDataHex());
                        	HXPos.dlog("voc", "recv:" + GetFskDataHex());
                        	
                            // Here RecvDataLen() equals datalen-8, so packets of these two types
                            // with datalen below 8 are refused.
                            if((GetDataType()==0x44 || GetDataType()==0x54) && RecvDataLen()<0){
                            	HXPos.dlog("voc", "vocdata len error"+datalen);
                            	parseFlag = PARSE_DATA_ERROR;
                            	return PARSE_ERROR;
                            }
                            if(GetDataType()==0x44){
                            	// Reads the two bytes ahead of the sequence number little-endian
                            	// into recvSeqNo2; sno is the four bytes just before the check
                            	// byte, read big-endian, as in getRecvSeqNo.
                            	HXPos.recvSeqNo2 = Util.UnB(rdata[datalen - 3 - 2]) + Util.UnB(rdata[datalen - 3 - 1]) * 256;
                            	int sno=Util.UnB(rdata[datalen - 3]) * 256*256*256 + 
                                Util.UnB(rdata[datalen - 2]) * 256*256 + Util.UnB(rdata[datalen - 1]) * 256 + Util.UnB(rdata[datalen]);
                            	HXPos.dlog("voc", "命令序号:"+sno);
                                if(datalen>5 && rdata[5]==HXPos.CMD_READ_NO)
                            		HXPos.snNoRecved=true;
                            	if(rdata[5]==HXPos.CMD_SWIPECARD && rdata[6]==0x01)
                            		HXPos.recvedSwipeCardAck=true;
                            	if (!HXPos.blockRecv) {
                                    Message msg = new Message();
                                    msg.arg2 = RecvDataLen();  //表示可以获取的长度
                                    msg.what = HXPos.MSG_RECV_STATUS_OK;
                                    msg.obj = RecvData();
                                    HXPos.mHnd.sendMessage(msg);
                                }
                            	// Marks that a complete packet has arrived.
                            	recvData = 0;
                            }else if(GetDataType()==0x54){
                            	Message msg = new Message();
                                msg.arg2 = RecvDataLen();  //表示可以获取的长度
                                msg.what = HXPos.MSG_RECV_STATUS_OK;
                                msg.obj = RecvData();
                                HXPos.mHnd.sendMessage(msg);
                            }
                            parseFlag=PARSE_OK;
                            return PARSE_OK;
                        }else{
                        	HXPos.info("CRC ERROR");
                        	if(debug)
                    			HXPos.logcat("CRC错误:"+inputBufCnt);
                          //无效包,crc 错误
                        	parseFlag = PARSE_CRC_ERROR;
                        	return PARSE_ERROR;
                        }
                    }
                }
            }
        }
        return PARSE_GOING;
    }
    /**
     * gate is the bit-0 interval in hundredths of a sample; an interval from 0.8 to 1.5 times gate
     * counts as bit 0.
     */
    private boolean isBit0(int jg){
    	return jg>gate*0.8 && jg<gate*1.5;
    }
	
	/**
	 * Ring of the last 20 crossing intervals, written by procData2 and by the preamble search in
	 * parseDataBuffer.
	 */
	private final int MAX_JG_LIST=20;
	private int JGList[]=new int[MAX_JG_LIST];
	private int JGListRightSamplePos[]=new int[MAX_JG_LIST]; //记录正确的采样点的位置在音频数据中的下标
	private int JGListPos=0;
	/**
	 * Returns the interval recorded step slots before curpos, wrapping around the ring.
	 */
	private int GetJG(int curpos,int step){
		return JGList[(curpos-step+MAX_JG_LIST)%MAX_JG_LIST];
	}
	private final int CK_BIT_POS_CNT=MAX_JG_LIST;
	private int RawBitPosInJgList[] = new int[MAX_JG_LIST]; //记录正确的非填充bit点在JGList中的坐标,实际在ListSamplePos中的坐标应该是RawBitPosInJgList[x]的值
	private int RawBitPosInJgListPos = 0;
    /**
     * procData2 state: 100 waits for a fresh interval, 110 holds one short interval, and 200 holds
     * two intervals whose meaning is still open.
     */
    int state = 100;
    public int recvData = 1;  //recvData 当接收完整一包数据之后，会置此值
    private int bit0cnt;
    public byte[] GetRecvData() {
        return rdata;
    }
    /**
     * Returns datalen-8 bytes from index 4 onward; the length is negative, and the array
     * allocation fails, if fewer than 10 bytes were received.
     */
    public byte[] RecvData() {
    	int len=rdatapos/8 - 10;
        byte[] res=new byte[len];
        System.arraycopy(rdata, 4, res, 0, len);
    	return res;
    }
    public int getRecvSeqNo(){
    	return Util.UnB(rdata[datalen - 3]) * 256*256*256 + 
        Util.UnB(rdata[datalen - 2]) * 256*256 + Util.UnB(rdata[datalen - 1]) * 256 + Util.UnB(rdata[datalen]);
    }
    public int RecvDataLen() { //返回rdata里下发指令数据的长度
    	return rdatapos / 8 - 10;
    }

    private int last2sampJS,cur2sampJS,lastSampJS,sampJS;
	/**
	 * The packet is datalen+2 bytes long, and the last of them is the XOR check byte.
	 */
	private int datalen; //从数据头的第三个字节开始计算的长度
    private final int MAX_RDATA_LEN=600;
    private byte[] rdata=new byte[MAX_RDATA_LEN];
    /**
     * Count of data bits stored in rdata; parity and framing bits are not counted.
     */
    int rdatapos = 0;
    /**
     * True only when exactly five bytes have been received and byte 3 is 'C'.
     */
    public boolean IsDataAckPak() { //是否是数据通知包，类型为C
    	return rdatapos==40 && rdata[3]==(byte)'C';
    }
    public byte GetDataType() {
        return rdata[3];
    }
    public void ClearRecvFlag() {
    	f2f_state = F2F_STATE_IDLE;
    }
//**********************************************
    private int cntJg = 0;    //确定有效JG之后，从前导码开始到数据结束的JG个数
    private int twoJgSum=0; 	//记录前面两个JG总和，用来打印确定前导码范围
//******************************************************
    public int zeroValue;
    public int lastZeroValue=0;
    private short lastSample;
    private int JGSampleCnt=0;
    private boolean isLenAndTypeParsed=false;
    private int sampJSCnt=0;
    public boolean Filter=true;
    public int inputBufCnt=0;
    private int f2f_state=F2F_STATE_IDLE;
    public static int parseFlag;
    public int gate=300;
    private int MAX_SAMPLE=44100*2*2;  //4秒的量
	private short[] originSamp = new short[MAX_SAMPLE];
	private short [] dataSamp = new short[MAX_SAMPLE];
	private int dataSampPos = 0;
	private int origin_dataSampPos=0;
	//滤波后的采样
	private short[] dataSamp_filter=new short[MAX_SAMPLE];
	/**
	 * Stores a sample in both dataSamp and originSamp. Samples 2001 to 2999 also set the min and
	 * max that AdjustSampleByZero uses; they are cleared at index 10. Near the end of the buffer
	 * it refuses the sample and resets the search.
	 */
	private boolean addDataSample(short samp){
		boolean res;
		if(dataSampPos<MAX_SAMPLE-1000){
			if(dataSampPos==10){
				maxInDataSample=-99999;
				minInDataSample=99999;
			}
			if(dataSampPos>2000 && dataSampPos<3000){
				if(samp>maxInDataSample) maxInDataSample=samp;
				if(samp<minInDataSample) minInDataSample=samp;
			}
			
			dataSamp[dataSampPos] = samp;
			originSamp[dataSampPos] = samp;
			dataSampPos++;
			origin_dataSampPos++;
			res =true;
		}else{
			HXPos.logcat("decode sample buf overflow");
			resetFindDataStart();
			res = false;
		}
		return res;
	}
	/**
	 * Turns one interval (hundredths of a sample) into bits. A bit 1 shows up as two short
	 * intervals. With gate=2000, intervals of 1000 then 1000 give 110 and then x=100, which is bit
	 * 1; a single 2000 is bit 0.
	 */
	private int procData2(int jg,int jgrpos){
		if(jg==0){
			parseFlag=PARSE_ERROR;
			resetFindDataStart();
			return PARSE_ERROR;
		}
		
		parseFlag=PARSE_GOING;
		JGList[JGListPos]=jg;
		JGListRightSamplePos[JGListPos]=jgrpos;
		
		int tjg;
		switch(state){
		case 100:
			if(isBit0(jg))
				addbit(0,JGListPos);
			else{
				state=110;
			}
			break;
		case 110:
			tjg=GetJG(JGListPos,1);
			// The held interval is long compared with the new one, so it is emitted as bit 0 and
			// the new one is held in its place.
			if(tjg*10/jg>=14 && tjg>gate/2 && (tjg+jg)*10/gate>=12){
				addbit(0,(JGListPos-1+MAX_JG_LIST)%MAX_JG_LIST);
			}else if(jg*10/tjg>=15 && (tjg+jg)*100/gate>=126){
				if(debug2) HXPos.logcat("修正1");
				if(jg>gate && tjg>gate/2){
					addbit(0,(JGListPos-1+MAX_JG_LIST)%MAX_JG_LIST);
					addbit(0,JGListPos);
					state=100;
				}else{
					state=100;
				    addbit(0,JGListPos);
				}
			}else {
				// x is the pair's sum as a percentage of gate; 171 to 219 reads as two bit 0s, and
				// above 120 with a long first interval it waits for a third.
				int x=(tjg+jg)*100/gate;
				if(x>170 && x<220){
					addbit(0,(JGListPos-1+MAX_JG_LIST)%MAX_JG_LIST);
					addbit(0,JGListPos);
					state=100;
				}else if(x>120 && tjg>gate*0.7) { //如果后面来的是bit0采样点过多的话，视为bit1
					state=200;					
				}else{
					addbit(1,JGListPos);
					state=100;
				}
			}
			break;
		case 200:
			tjg=GetJG(JGListPos,1);
			// Three intervals: a long enough sum and a third interval of at least 63% of gate give
			// three 0s, otherwise 0 followed by 1.
			int x=(jg+tjg)*100/gate;
			if(x>=130 && jg*100/gate>=63){
				addbit(0,(JGListPos-2+MAX_JG_LIST)%MAX_JG_LIST);
				
				addbit(0,(JGListPos-1+MAX_JG_LIST)%MAX_JG_LIST);
				addbit(0,JGListPos);
			}else{
				addbit(0,(JGListPos-2+MAX_JG_LIST)%MAX_JG_LIST);
				addbit(1,JGListPos);
			}
			state=100;
			break;
		default:break;
		}
		// The ring index moves on after each interval, so the positions in the cases above point
		// at the right slots.
		JGListPos=(JGListPos+1)%MAX_JG_LIST;
		if(parseFlag==PARSE_ERROR){
			return PARSE_ERROR;
		}
		return PARSE_GOING;
		
	}
	/**
	 * Returns parseDataBuffer to looking for a packet head; unlike resetFind it keeps sumJG and
	 * the energy totals.
	 */
	private void resetFindDataStart(){
		f2f_state = F2F_STATE_IDLE;//准备寻找数据头
		f2f_Lead1Cnt=0;
		cntJg=0;
		twoJgSum=0;
		bit0cnt=0;
	}
	private void resetFind(){
		f2f_Lead1Cnt=0;
		BigEngGroupSum=0;
		f2f_state = F2F_STATE_IDLE;//准备寻找数据头
	    f2f_tail1Cnt=0;
	    sumJG=0;
	}

	private void saveParseErrPCMFile(){
		// Only data errors are saved, and only in debug. The length is that of this capture,
		// taken before the decoder starts the next one.
		if(parseFlag==PARSE_DATA_ERROR && HXPos.debug){
			final int len=origin_dataSampPos;
			new Thread(){
				@Override
				public void run(){
					String fname=RecordPCM.genLogFileName();
					HXPos.info("保存错误日志");
					RecordPCM.saveSampToFile("//mnt//sdcard//err"+fname+".PCM", F2fDecoder.this.originSamp, len);
					HXPos.info("上传保存错误日志");
					HXPos.rpcm.upLoad("//mnt//sdcard//err"+fname+".PCM");
				}
			}.start();
		}
	}

	/**
	 * Handles live samples. When MoveZero is set, the caller's buffer is shifted in place. Returns
	 * parseFlag, or PARSE_OK after a successful decode.
	 */
	public int findDataWave(short[] buf, int startpos, int len){
		for (int i = startpos; i < startpos+len; i++){
			HXPos.rpcm.AddSample(buf[i]);
			if(buf[i]>maxSample) maxSample=buf[i];
			if(buf[i]<minSample) minSample=buf[i];
			engSum+=Math.abs(buf[i]);
			if((inputBufCnt&ENG_GROPU_CNT)==0){
				if(f2f_state==F2F_STATE_IDLE){
					// The zero level only follows the signal while idle: it is the mean of the
					// previous level and the midpoint of the group's min and max.
					zeroValue=(lastZeroValue+((minSample+maxSample)>>1))>>1;
					lastZeroValue=zeroValue;
				}
				maxSample=-99999;
				minSample=99999;
				if(f2f_state==F2F_STATE_DATA){
					// In the data state the signal is taken as ended once the group energy falls
					// under a third of the energy at the lead-in. A zero sum counts as a drop.
					int ratio;
					if(engSum>0)
						ratio=validSampEng/engSum;
					else
						ratio=100;
					//能量下降到数据头时的1/3以下，认为数据结束
					if(ratio>3 && dataSampPos>MIN_VOC_BUF){
						if(debug) HXPos.logcat("能量下降解码:"+inputBufCnt);
						if(!JieMa(dataSamp,0,dataSampPos)){
							saveParseErrPCMFile();
							resetFind();
							return parseFlag;
						}
						resetFind();
						return PARSE_OK;
					}
				}
			}
			// Centres the sample on zeroValue and clamps it to ±32767.
			if(MoveZero){
				int temp=buf[i];
				temp-=zeroValue;
				if(temp<-32767)
					buf[i]=-32767;
				else if(temp>32767)
					buf[i]=32767;
				else
					buf[i]=(short)temp;
			}
			if(f2f_state==F2F_STATE_DATA){
				if(!addDataSample(buf[i])){
					dataSampPos=0;
					resetFind();
				}
				// Stops buffering after 110250 samples and decodes what is held.
				if(dataSampPos>110250.0){ //2.5秒
					HXPos.info("2.5秒超时解码");
					if(!JieMa(dataSamp,0,dataSampPos)){
						saveParseErrPCMFile();
						resetFind();
						return parseFlag;
					}
					resetFind();
					return PARSE_OK;
				}
				JGSampleCnt++;
				//采样值正负号改变
				if(((buf[i]^lastSample)>>15)==-1){
					if(debug3) System.out.println(JGSampleCnt+","+inputBufCnt);
					// Intervals within 8 samples of twice bit0cnt build a tail run, and more than
					// 10 in a row end the capture.
					if(Math.abs(JGSampleCnt-(bit0cnt<<1))<8)
						f2f_tail1Cnt++;
					else
						f2f_tail1Cnt=0;
					JGSampleCnt=0;
					if(f2f_tail1Cnt>10 && dataSampPos>MIN_VOC_BUF){
						if(debug) HXPos.logcat("发现超过10个尾码间隔解码"+inputBufCnt);
						if(!JieMa(dataSamp,0,dataSampPos)){
							saveParseErrPCMFile();
							resetFind();
							return parseFlag;
						}
						resetFind();
						return PARSE_OK;
					}
				}
			}
			sampJS++;
			if(((buf[i]^lastSample)>>15)==-1){
				// Crossings under 4 samples apart are dropped as noise, and lastSampJS is left as
				// it was.
				if(sampJS<4){
					sampJS=0;
				}else{
					sampJSCnt++;
					if(f2f_state==F2F_STATE_IDLE && (sampJSCnt&1)==0){
						cur2sampJS=sampJS+lastSampJS;
						// Every second crossing, two intervals are summed and compared with the
						// previous sum. Example: 44 against 40 differs by 4, under 22, so the run
						// grows.
						if(Math.abs(cur2sampJS-last2sampJS)<(cur2sampJS>>1)){
							f2f_Lead1Cnt++;
							sumJG+=cur2sampJS;
						}else{
							sumJG=0;
							f2f_Lead1Cnt=0;
						}
						// After 31 steady sums, their total divided by 30 sets bit0cnt, and gate
						// is that value scaled to hundredths of a sample.
						if(f2f_Lead1Cnt>30){
							bit0cnt=sumJG/30;
							bit0ByQDM=bit0cnt;
							gate=bit0cnt*100;
							f2f_state=F2F_STATE_DATA;
							validSampEng=engSum;
							dataSampPos=0;
							origin_dataSampPos=0;
							findHead=true;
							if(debug){
								System.out.println("***发现开始:"+inputBufCnt);
								HXPos.logcat("zero="+zeroValue+",max="+maxSample+",min="+minSample);
								HXPos.logcat("bit0="+bit0cnt);
								if(inputBufCnt==164672)
									HXPos.logcat("stop");
							}
							// A lead-in whose group energy is under 63*200 = 12600 is thrown away.
							if(validSampEng<ENG_GROPU_CNT*200){
								if(debug) HXPos.logcat("信号幅度太小，连续前导吗间隔无效");
								resetFind();
							}
						}
						last2sampJS=cur2sampJS;
					}
					lastSampJS=sampJS;
				}
				sampJS=0;
			}
			// Comes after the energy check above, so that check sees the whole group's sum.
			if((inputBufCnt&ENG_GROPU_CNT)==0)
				engSum=10;
			inputBufCnt++;
			lastSample=buf[i];
		}
		return parseFlag;
	}

	/**
	 * Trimmed mean of the LBCnt samples before pos, with MaxMinCnt dropped at each end. The values
	 * buffer holds 10, so LBCnt must not be over 10.
	 */
	public static short filter(short [] buf, int pos){
		int sum=0;
		if(fskPara.LBCnt>0==false) return buf[pos];
		System.arraycopy(buf, pos-fskPara.LBCnt, values, 0, fskPara.LBCnt);
		for(int i=0;i<fskPara.LBCnt;i++)
			 for(int j=0; j<fskPara.LBCnt-i-1; j++) {  
	             if(values[j] > values[j+1]) {                 // 升序排序
	                 short tem = values[j];  
	                 values[j] = values[j+1];  
	                 values[j+1] = tem;  
	             }  
	         }
        for(int i=fskPara.MaxMinCnt;i<fskPara.LBCnt-fskPara.MaxMinCnt;i++)
                sum+=values[i];
		// Example with LBCnt=5 and MaxMinCnt=1: 10,3,7,50,8 sorts to 3,7,8,10,50, and (7+8+10)/3
		// gives 8.
		return (short)(sum/(fskPara.LBCnt-2));
	}
	/**
	 * Decodes one captured buffer: it finds the preamble, the start bit, and then data bits.
	 * Returns true only when addbit reports PARSE_OK, and it also changes JGList, state and the
	 * shared parseFlag.
	 */
	public boolean parseDataBuffer(short[] buf,int startpos,int len) {
		if(len<MIN_VOC_BUF) {
			HXPos.logcat("data len short than 800");
			return false;
		}
		
        //开始接收数据
    	twoJgSum = 0;
    	cntJg = 0;
    	f2f_state=F2F_STATE_QIANDAO;	
    	parseFlag=PARSE_ERROR;

	    int LastZeroPos=0;
		databegin = false;
		short b1,b2;
		int zp;
		
		// The expected bit-0 interval from fskPara, in hundredths of a sample; intervals within
		// 20% of it count as preamble bits.
		gate=fskPara.DevSendBit0Cnt*100;
		int gateCompare=(int) (gate * 0.2);
		int b0Counter=0; //连续bit0计数
		for (int i = startpos+1; i < startpos+len-1; i++){
			if(fskPara.LBCnt>0)
			{
				// Samples are filtered only once LBCnt earlier samples exist for the filter to
				// read.
				if(i>fskPara.LBCnt) dataSamp_filter[i]=filter(buf,i);
				b1 = (i == 0)?0:dataSamp_filter[i-1];
				b2 = dataSamp_filter[i];
			}
			else
			{
				dataSamp_filter[i]=buf[i];
				b1 = (i == 0)?0:buf[i-1];
				b2 = buf[i];
			}
			// A sample of exactly 0 is treated as +5 so the sign-change test still works.
			b1 = (b1==0)?5:b1;
			b2 = (b2==0)?5:b2;
			if(b1*b2<0){
				// Reads dataSamp_filter in both branches, because the unfiltered branch copies the
				// raw samples into it.
				zp=f2f_CalZeroPos(dataSamp_filter, i, i);
				if(LastZeroPos==0) 	LastZeroPos = zp;
	            else {
	                int jg = zp - LastZeroPos;
	                // Crossings under 2.2 samples after the last one are skipped, and the next
	                // interval is measured from them.
	                if(jg<220) {
	                	if(debug2)	HXPos.logcat("-------------------->忽略间隔"+jg);
	                	LastZeroPos = zp;
	                	continue;
	                }
	                cntJg++;
	                twoJgSum+=jg;
	                if(debug3)HXPos.logcat(""+jg+","+i);

	                if (f2f_state == F2F_STATE_QIANDAO) {
	                	JGList[JGListPos]=jg;
	                	int pjg=GetJG(JGListPos,1);
	                	int ppjg=GetJG(JGListPos,2);
	                	
	                	// The count grows while the previous interval matches gate. It is cleared
	                	// only when the current and the one two back both differ.
	                	if(Math.abs(pjg-gate)<gateCompare)
	                		b0Counter++;
	                	else if(Math.abs(jg-gate)>=gateCompare || Math.abs(ppjg-gate)>=gateCompare)
	                		b0Counter=0;
	                	
	                	// Eight matching intervals end the preamble. This interval starts the
	                	// two-interval sum for the start bit.
	                	if(b0Counter==8){
	                		f2f_state=F2F_STATE_GETING_START_1;
		                		cntJg=1;
			                	twoJgSum=jg;
	                	}
	                	JGListPos=(JGListPos+1)%MAX_JG_LIST;
	                } else if(f2f_state==F2F_STATE_GETING_START_1){
	                	if(cntJg==2){
	                		// The start bit is two intervals that add up to one bit-0 interval.
	                		// Example: gate=2000, 980+1000 differs by 20, under 380, so it is
	                		// found.
	                		if(!(Math.abs(twoJgSum-(gate))<gate*0.19)) //0.19为经验值
	                		{
	                			if(debug)HXPos.logcat("未发现数据开始位"+i);
	                			resetFindDataStart();
	    	                    return false;
	                		}
	                		
	                			if(debug)HXPos.logcat("=======发现数据开始位"+i);
		                		state=100;
			                	f2f_state=F2F_STATE_DATA;
			                	databegin = true;
			                	rdatapos = 0;
			                	bitCounter = 0;
		                }
	                } else if (f2f_state == F2F_STATE_DATA) {
	                   // procData2 sets parseFlag, and the check below decides whether the buffer
	                   // is finished.
	                   procData2(jg,i);
	                 
	                   if(parseFlag==PARSE_OK){
	                	   if(debug){
	                		   HXPos.logcat("ok("+inputBufCnt+"):"+GetFskDataHex());
	                		   if(inputBufCnt==593839)
	                			   HXPos.logcat("stop");
	                	   }
	                	   recvedCnt++;
	                	   dataSampPos = 0;
	                       return true;
	                   }else if(parseFlag==PARSE_ERROR||parseFlag == PARSE_DATA_ERROR||parseFlag == PARSE_CRC_ERROR) {
	            		     dataSampPos = 0;
	            		     resetFindDataStart();
	            		     return false;
	                   }
	                }
	                LastZeroPos = zp;
				}
			}
		}
		dataSampPos = 0;
		resetFindDataStart();
        return false;

    }

	/**
	 * Subtracts the midpoint of the min and max seen at data samples 2001 to 2999 from the whole
	 * array, clamping to ±32760.
	 */
	private void AdjustSampleByZero(short[] samp){
		 int zero=(maxInDataSample+minInDataSample)/2;
         for (int j = 0; j < samp.length; j++) {
             int sa = samp[j];
             sa -= zero;
             if(sa<-32760)
             	samp[j]=-32760;
             else if(sa>32760)
             	samp[j]=32760;
             else
             	samp[j]=(short) sa;
         }
	}
	/**
	 * Tries parseDataBuffer with the current filter, then without filtering, then with the lead-in
	 * bit width, then on re-centred originSamp, then at shifted levels. Both data and originSamp
	 * are changed in place.
	 */
	public boolean JieMa(short[] data, int start, int len) {
        isLenAndTypeParsed = false;
		HXPos.info("解码数据:"+len);
		
		boolean res = parseDataBuffer(data, start, len);	
		
		if(res==false){
			// fskPara.LBCnt is shared, so this change affects later calls until it is set to 5
			// below.
			fskPara.LBCnt=0;
			res=parseDataBuffer(data, start, len);
			if(res){
				HXPos.info("去掉滤波");
			}else{
				// Swaps in the lead-in bit width for this one attempt only and puts the configured
				// value back.
				int b0bak=fskPara.DevSendBit0Cnt;
				fskPara.DevSendBit0Cnt=bit0ByQDM;
				res=parseDataBuffer(data,start,len);
				fskPara.DevSendBit0Cnt=b0bak;
				if(res)
					HXPos.info("用前导码的bit0间隔");
				else {
					fskPara.LBCnt=5;
					AdjustSampleByZero(originSamp);		

					res=parseDataBuffer(originSamp,start,len);
					if(res)
						HXPos.info("矫正X轴");
					else{
						fskPara.LBCnt=0;
						for(int i=0;i<MOVESTEP.length;i++){
							// The shifts add up, since data is changed each time: a sample of 100
							// becomes -1900, then 2100, then 4100.
							for (int j = 0; j < data.length; j++) {
				                int sa = data[j];
				                sa += MOVESTEP[i];
				                if(sa<-32760)
				                	data[j]=-32760;
				                else if(sa>32760)
				                	data[j]=32760;
				                else
				                	data[j]=(short) sa;
				            }
							res=parseDataBuffer(data,start,len);
							if(res){
								HXPos.info("上下移动"+i);
								fskPara.LBCnt=5;
								return true;
							}
						}
					}
				}
			}
		}
		
		//CRC错误时请求重发，最多请求2遍
		fskPara.LBCnt=5;
		// Every path out leaves LBCnt at 5. On a check error, up to 2 resend requests are made. A
		// third failure sends MSG_RECV_FSK_ERROR and resets the count.
		if(res==false && parseFlag==PARSE_CRC_ERROR && HXPos.askForResend && HXPos.testFlag==false && HXPos.EnableReSend){ 
			// Waits 800 ms on the calling thread before sending CMD_RESEND.
			if(askForReSendCnt<2){
				HXPos.logcat("请求重发");
				try{Thread.sleep(800);}catch(InterruptedException e){e.printStackTrace();}
				HXPos.getObj().SendCmd(HXPos.CMD_RESEND);			
				
				HXPos.resendFlag = true;
				askForReSendCnt++;
			}else{
				HXPos.getObj().mHnd.sendEmptyMessage(HXPos.MSG_RECV_FSK_ERROR);
				askForReSendCnt=0;
			}
		}else{
			if(res)
				askForReSendCnt=0;
		}
		return res;
	}
}
