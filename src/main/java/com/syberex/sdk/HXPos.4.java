package com.syberex.sdk;

import java.io.UnsupportedEncodingException;

/**
 * HXPos SDK 类，提供与设备通讯的接口，完成指令组装与发送。
 */
public class HXPos {			
	/**
	 * 设备插入后是否已收到SnNo回复的标志
	 */
	public static boolean snNoRecved = false;
		
	/**
	 * Cleared together with snNoRecved in SendReadNo2. Both flags are static, so all instances
	 * share them.
	 */
	public static boolean resendFlag = false;

	/**
	 * Set only by the SendSaveMerchAndTermNo and SendUserInput failure paths. It is never cleared
	 * on success, so it may hold an older message.
	 */
	public static String errMsg = "";
	
	
	
	public int SendUpdateMainInterface(boolean showBG,String mstr)
	{
		// Every frame starts with a zero byte and then the command code. SendPakWithOutConfirm
		// gets the count of bytes used, not the 512-byte buffer size.
		byte[] cmdbuf = new byte[512];
		int cmdptr = 0;
		cmdbuf[cmdptr++] = 0;
		cmdbuf[cmdptr++] = 0x2c;//44
		cmdbuf[cmdptr++] = (byte) (showBG?1:0);
		byte[] hz;
		try {
			hz = mstr.getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		// Text is sent as GB2312 with a one-byte length, so at most 63 bytes are accepted.
		// Encoding failure or longer text returns -1 without sending.
		if(hz.length>=64){
			HXPos.dlog("voc", "最多显示32个汉字,64个英文");
			return -1;
		}
		cmdbuf[cmdptr++] = (byte) hz.length;
		System.arraycopy(hz, 0, cmdbuf, cmdptr, hz.length);
		cmdptr+=hz.length;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	public void Send8583Result(ISO8583 pak)
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=0x29;//41
		byte[] buf=pak.GetBuf();
		// Unlike SendPak8583, no length prefix is written, and the send result is discarded.
		System.arraycopy(buf, 0, cmdbuf, cmdptr, buf.length);
		cmdptr+=buf.length;
		SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	public int SendPak8583(ISO8583 pak)
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=40;//0x28;
		byte[] buf=pak.GetBuf();
		// Two-byte length, high byte first: 300 bytes gives 0x01 then 0x2C.
		cmdbuf[cmdptr++]=(byte) (buf.length/256);
		cmdbuf[cmdptr++]=(byte) (buf.length%256);
		System.arraycopy(buf, 0, cmdbuf, cmdptr, buf.length);
		cmdptr+=buf.length;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	public void SendCmd(byte cmdType)
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=cmdType;
		SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	/**
	 *发送蓝牙已连接指令
	 */
	public void SendBlueToothConnected()
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=2;
		SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	/**
	 * 发送测试蓝牙指令的应答
	 */
	public void SendTestBlueToothAliveAck()
	{		
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=0x20;
		SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	/**
	 * 发送测试蓝牙
	 */
	public void SendTestBlueToothAlive()
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=0x01;
		SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	/**
	 * 发送指令结束DEAL流程
	 * @param field55，55域，可为null
	 * @param field39，39域，如果传入null，则默认发送0x0
	 * @return
	 */
	public int SendPBOCEndDeal(byte[] field55,byte[] field39)
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=0x1F;//31
		// A null field55 is sent as a single zero length byte.
		if(field55==null)
			cmdbuf[cmdptr++]=0;
		else
		{
			cmdbuf[cmdptr++]=(byte) field55.length;
			System.arraycopy(field55, 0, cmdbuf, cmdptr, field55.length);
			cmdptr+=field55.length;
		}
		if(field39!=null)
		{
			// Only the first two bytes of field39 are copied. A null field39 gives one zero byte,
			// so the frame is one byte shorter.
			System.arraycopy(field39, 0, cmdbuf, cmdptr, 2);
			cmdptr+=2;
		}
		else
			cmdbuf[cmdptr++]=0;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	/**
	 * 通过POS下载主密钥
	 * @param tmk,前4个字节为校验值，其后为密钥密文
	 * @param tmkIndex	,主密钥索引
	 * @return
	 */
	public int SendSaveTMKInPos(byte[] tmk,int tmkIndex)
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=0x2d;//45
		cmdbuf[cmdptr++]=(byte) tmkIndex;
		// The length byte excludes the 4-byte check value, but the whole tmk is copied. A 20-byte
		// tmk gives length 16 followed by 20 bytes.
		cmdbuf[cmdptr++]=(byte) (tmk.length-4);
		System.arraycopy(tmk, 0, cmdbuf, cmdptr, tmk.length);
		cmdptr+=tmk.length;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	/**
	 * 设置硬件序列号
	 * @param hardNo
	 */
	public int SendUpdateHardNo(String hardNo)
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=0x65;//101
		byte[] bHardNo=Util.HexToBin(hardNo);
		cmdbuf[cmdptr++]=(byte) bHardNo.length;
		System.arraycopy(bHardNo, 0, cmdbuf, cmdptr, bHardNo.length);
		cmdptr+=bHardNo.length;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	/**
	 * 读取配置数据，通用接口
	 * @param dataNames，多个需要读取数据值的标识符
	 * @return
	 */
	public int SendReadData(byte[] dataNames)
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=0x2f;
		// This uses the same command code as SendReadGeneralData, but adds a count byte before the
		// identifiers.
		cmdbuf[cmdptr++]=(byte) dataNames.length;
		System.arraycopy(dataNames, 0, cmdbuf, cmdptr, dataNames.length);
		cmdptr+=dataNames.length;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	/**
	 * 读取自定义设备数据 
	 * @param dataName
	 */
	public int SendReadGeneralData(byte dataName)
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=0x2f;//47
		cmdbuf[cmdptr++]=dataName;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	/**
	 * 保存配置数据，通用接口
	 * @param dataName
	 * @param data
	 * @return
	 */
	public int SendSaveGeneralData(byte dataName,byte[] data)
	{
		byte[] cmdbuf=new byte[512];
			
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=0x2e;
		cmdbuf[cmdptr++]=dataName;
		// 38: 用户设备编号
		if(dataName==38&&data.length>20)
		{
			logcat("用户设备编号长度不能超过20个数字");
			return -1;
		}	
		cmdbuf[cmdptr++]=(byte) (data.length/256);
		cmdbuf[cmdptr++]=(byte) (data.length%256);
		System.arraycopy(data, 0, cmdbuf, cmdptr, data.length);
		cmdptr+=data.length;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);		
	}
	/**
	 * 加解密接口函数
	 * @param tmkIndex,主密钥索引，取值0-1
	 * @param keyIndex,密钥索引，取值0-5
	 * @param random，随机数，可为null，否则长度必须为8
	 * @param desData，待处理数据，长度为8的倍数且不超过255
	 * @return
	 */
	public int SendDES(int tmkIndex,int keyIndex,byte[] random,byte[] desData)
	{
		byte[] cmdbuf=new byte[512];
		// All checks run before any byte is written, and each failure returns -1. desData must be
		// a multiple of 8 and at most 255, so its largest length is 248.
		if(tmkIndex<0||tmkIndex>1)
			return -1;
		if(keyIndex<0||keyIndex>5)
			return -1;
		if(random!=null&&random.length!=8)
			return -1;
		if(desData==null||desData.length%8!=0||desData.length>255)
		{
			return -1;
		}
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=52;
		cmdbuf[cmdptr++]=(byte) (tmkIndex);
		cmdbuf[cmdptr++]=(byte) (keyIndex);
		if(random==null)
			cmdbuf[cmdptr++]=0;
		else
		{
			cmdbuf[cmdptr++]=8;
			System.arraycopy(random, 0, cmdbuf, cmdptr, 8);
			cmdptr+=8;
		}
		cmdbuf[cmdptr++]=(byte) desData.length;//长度
		System.arraycopy(desData, 0, cmdbuf, cmdptr, desData.length);
		cmdptr+=desData.length;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	/**
	 * 保存POS配置参数
	 * @param pm ,配置信息
	 * @return
	 */
	public int SendSavePosPara(PosPara.PosParams pm)
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=0x2a;
		byte[] bdata=pm.GetBuf();
		cmdbuf[cmdptr++]=(byte) (bdata.length/256);
		cmdbuf[cmdptr++]=(byte) (bdata.length%256);
		System.arraycopy(bdata, 0, cmdbuf, cmdptr, bdata.length);
		cmdptr+=bdata.length;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	

	public int SendUpdateTMK(int icsrc,int adf,byte[] cmd)
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=(byte) 0x18;
		cmdbuf[cmdptr++]=makeKeyIndex(icsrc, adf, 0);
		cmdbuf[cmdptr++]=(byte) (cmd.length);
		System.arraycopy(cmd, 0, cmdbuf, cmdptr, cmd.length);
		cmdptr+=cmd.length;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	public int SendUpdateTMK_GetRandom(int icsrc,int adf)
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=(byte) 0x17;
		cmdbuf[cmdptr++]=makeKeyIndex(icsrc, adf, 0);
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	public int SendCalMac(int keyPara,byte[] data)
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=(byte) 0x16;
		// Only the low 8 bits of keyPara are sent. The method returns 0 whatever the send returns.
		cmdbuf[cmdptr++]=(byte) (keyPara&0xff);
		cmdbuf[cmdptr++]=(byte) (data.length);
		System.arraycopy(data, 0, cmdbuf, cmdptr, data.length);
		cmdptr+=data.length;
		SendPakWithOutConfirm(cmdbuf, cmdptr);
		return 0;
	}
	public int SendICCmd(int timeoutSec,int cmdpara,byte[] cmd)
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=(byte) 0x15;
		cmdbuf[cmdptr++]=(byte) (timeoutSec);
		cmdbuf[cmdptr++]=(byte) (cmdpara);
		cmdbuf[cmdptr++]=(byte) (cmd.length);
		System.arraycopy(cmd, 0, cmdbuf, cmdptr, cmd.length);
		cmdptr+=cmd.length;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	public int SendGenerateAC(byte[] cmd,int len)
	{	
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=(byte) 0x1c;//28
		cmdbuf[cmdptr++]=(byte) (len);
		// len is written and skipped even when cmd is null, so len zero bytes are sent.
		if(cmd!=null)
			System.arraycopy(cmd, 0, cmdbuf, cmdptr, len);
		cmdptr+=len;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}


	public int SendICReset()
	{	
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=(byte) 0x14;
		cmdbuf[cmdptr++]=(byte) 1;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	public int SendReadTermAndMerchNo(int icsrc,int termsfi,int merchsfi)
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=(byte) 0x10;
		cmdbuf[cmdptr++]=(byte) icsrc;
		cmdbuf[cmdptr++]=(byte) termsfi;
		cmdbuf[cmdptr++]=(byte) merchsfi;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}

	public int SendSaveMerchAndTermNo(String MerchNo,String termNo,int icsrc)
	{	
		// termNo must be 8 characters and MerchNo 15. Otherwise errMsg is set and -1 returned.
		if(termNo.length()!=8||MerchNo.length()!=15)
		{
			errMsg="终端号码必须是15位，商户号码必须是8位";
			dlog("voc", "终端号码必须是15位，商户号码必须是8位");
			return -1;
		}
		
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		// 写商户号与终端号的卡片指令模板，号码部分从第6字节起被替换
		byte[] merchCmd=Util.HexToBin("00D69800100F313233343536373839303132333435");
		byte[] termCmd=Util.HexToBin("00D699000d0c313034303132333435343333");
		// getBytes uses the platform default charset. Bytes 6 to 20 of the 21-byte merchant
		// template and bytes 6 to 13 of the 18-byte terminal template are overwritten.
		System.arraycopy(MerchNo.getBytes(), 0, merchCmd, 6, 15);
		System.arraycopy(termNo.getBytes(), 0, termCmd, 6, 8);
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=0x11;
		cmdbuf[cmdptr++]=(byte) icsrc;
		cmdbuf[cmdptr++]=(byte) merchCmd.length;
		System.arraycopy(merchCmd, 0, cmdbuf, cmdptr, merchCmd.length);
		cmdptr+=merchCmd.length;
		cmdbuf[cmdptr++]=(byte) termCmd.length;
		System.arraycopy(termCmd, 0, cmdbuf, cmdptr, termCmd.length);
		cmdptr+=termCmd.length;
		// Eight zero bytes from the fresh buffer are appended after the terminal command.
		cmdptr+=8;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	/**
	 * 下载密钥
	 * @param keyType 密钥类型
	 * @param Keys 密钥数据
	 * @param icsrc 与adf、startKeyIndex一起组成密钥索引字节
	 * @param adf
	 * @param startKeyIndex 起始密钥索引
	 * @return
	 */
	public int SendUpdateKey(int keyType,byte[] Keys,int icsrc,int adf,int startKeyIndex)
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=0xF;
		// Index byte layout: icsrc in bits 6-7, adf in bits 4-5, startKeyIndex in bits 0-3. icsrc
		// 1, adf 2 and start 3 give 0x63. Larger values overlap the neighbouring fields. Keys
		// follows with no length prefix.
		cmdbuf[cmdptr++]=(byte) ((icsrc<<6)|(adf<<4)|startKeyIndex);
		cmdbuf[cmdptr++]=(byte) (keyType);
		System.arraycopy(Keys, 0, cmdbuf, cmdptr, Keys.length);
		cmdptr+=Keys.length;
		int ret=SendPakWithOutConfirm(cmdbuf, cmdptr);
		return ret;
	}
	/**
	 * 发送用户输入指令
	 * @param timeoutSecond，超时时间，取值范围 0-255
	 * @param inputType,输入类型
	 * @param LenLimit,键盘允许输入的长度限制
	 * @param NeedReInput，是否需要重新输入确认
	 * @param gdLen,是否固定输入长度
	 * @param inputHint,输入提示信息，最多16字节
	 * @return
	 */
	public int SendUserInput(byte timeoutSecond,byte inputType,byte LenLimit,boolean NeedReInput,boolean gdLen,String inputHint)
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=7;
		cmdbuf[cmdptr++]=timeoutSecond;
		cmdbuf[cmdptr++]=inputType;
		cmdbuf[cmdptr++]=LenLimit;
		cmdbuf[cmdptr++]=(byte) (NeedReInput?1:0);//是否需要重复输入，0:不需要重新输入,1:需要重新输入
		cmdbuf[cmdptr++]=(byte) (gdLen?1:0);//是否固定输入长度
		if(inputHint!=null)
		{
			byte[] hz;
			try {
				hz = inputHint.getBytes("gb2312");
			} catch (UnsupportedEncodingException e) {
				errMsg=e.getMessage();
				return -1;
			}
			// The hint is limited to 16 GB2312 bytes. A null hint is sent as a zero length byte.
			if(hz.length>16)
			{
				errMsg = "提示信息超过一行8个汉字";
				return -1;
			}
			cmdbuf[cmdptr++]=(byte) hz.length;
			System.arraycopy(hz, 0, cmdbuf, cmdptr, hz.length);
			cmdptr+=hz.length;
		}
		else
			cmdbuf[cmdptr++]=0;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	/**
	 * 发送读取硬件序列号指令
	 */
	public int SendReadNo2()
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=0xE;//14
		cmdbuf[cmdptr++]=0;
		// The frame is sent through getObj(), not this instance. The SnNo flags are cleared after
		// sending, and 0 is always returned.
		getObj().SendPakWithOutConfirm(cmdbuf, cmdptr);
		// 重置序列号接收状态
		snNoRecved = false;
		resendFlag = false;
		return 0;
	}
}
