package com.syberex.sdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import com.syberex.sdk.listener.PosEvent;
import java.io.UnsupportedEncodingException;

/**
 * 
 * <ul>
 *  主文件，包含一些SDK状态量，用户配置
 * </ul>
 *
 */
@SuppressWarnings("deprecation")
public class HXPos 
{
	private static HXPos _self=null;
	/** 当前手机型号*/
    public static String mPhoneMod;
    /** 当前手机厂商*/
    public static String mPhoneCmp;
	/** true:自动测试在进行，此时不能进行正常通信*/
	public static boolean testFlag=false;
	/** 退出自动测试线程*/
	public static boolean quitAutoTest=false;
	/** 显示对话框*/
	public android.app.ProgressDialog mpDialog;
	/** 主Activity指针*/
	public Context mCurActivity;
	/** 测试前的音频参数备份*/
	fskPara2 vpBak;
	
	private byte[] bigDataCRC;
	
	/**
	 * <ul>
	 *  音频通信自动测试(Android)
	 * </ul>
	 */		
	public void StartAutoTest2()
	{
		// The dialog cannot be cancelled, so the exit button is the only way to close it and to
		// set quitAutoTest, which stops the test thread.
		this.mpDialog=new ProgressDialog(mCurActivity);
        mpDialog.setTitle("音频通信测试");
        mpDialog.setMessage("");
        mpDialog.setCancelable(false);
        DialogInterface.OnClickListener oc=new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the exit button restores the backed-up audio parameters and clears testFlag;
			// the thread's own quit path returns without doing either.
			if (which==DialogInterface.BUTTON_POSITIVE)
			{
				HXPos.getObj().restorVocPara(vpBak);
				HXPos.getObj().testFlag=false;
			}
			HXPos.getObj().mpDialog.dismiss();
			// The worker thread checks this flag between attempts and stops at its next check.
			HXPos.quitAutoTest=true;
		}
		};
        mpDialog.setButton(DialogInterface.BUTTON_POSITIVE, "退出",oc);        		
        mpDialog.show();
		
		new Thread()
		{
			// Worker thread that searches for working audio parameters: first the phone-to-device
			// direction, then the device direction, then a stability check.
			fskPara para;
			HXPos fsk;
			PosEvent oldvalue=null;
			int short_succ=0,long_succ=0;
			final static int TESTCNT=3;
	        public boolean testSend(int len) throws InterruptedException
	        {
	        	boolean ret=false;
				// Clear the head flag before sending so a head found by an earlier attempt is not
				// counted as success.
				FskFrameDecoder.findHead=false;
				logAutoTest("发送数据P"+fskPara.PhoneSendBit0Cnt+","+fskPara.QdmLen+","+fskPara.volumn+"bx:"+fskPara.boxing);
				HXPos.getObj().SendTestData(len,'T',true);
				
				HXPos.getObj().ResetRecvStatus();
				long largetime,lasttime,wait;
				largetime=lasttime=System.currentTimeMillis();
				boolean showwaiterecv=false;
				// The timeout is twice the send duration plus 1500 ms, measured from the start and
				// never reset; e.g. a 2000 ms send waits 5500 ms and logs "等待接收" once after 2750
				// ms.
				wait=HXPos.getObj().getSendVocMSecDur()*2+1500;
				// Quitting ends the wait with a false result.
				while (true && !HXPos.quitAutoTest)
				{
					long curtime=System.currentTimeMillis();	
					Thread.sleep(100);
					if (FskFrameDecoder.findHead)
					{
						logAutoTest("接收成功");
						Thread.sleep(500);
						ret=true;
						break;
					}					
					if (curtime-lasttime>wait)
					{
						logAutoTest("接收超时失败");
						Thread.sleep(500);
						break;
					}
					else if (!showwaiterecv && curtime-largetime>wait/2)
					{
						logAutoTest("等待接收");
						showwaiterecv=true;
					}
				}
				return ret;
	        }
	        
			public boolean RecvSendData(int datalen) throws Exception
			{
				boolean ret=false;
				HXPos.this.logAutoTest("发送数据P"+fskPara.PhoneSendBit0Cnt+",D"+fskPara.DevSendBit0Cnt+","+fskPara.QdmLen+","+fskPara.posQDMLen+","+fskPara.volumn+"bx:"+fskPara.boxing+"\n长度"+datalen+"字节");
				HXPos.getObj().SendTestData(datalen,'T',true);
				
				HXPos.getObj().ResetRecvStatus();
				long largetime,lasttime,wait;
				largetime=lasttime=System.currentTimeMillis();
				boolean showwaiterecv=false;
				// Same wait as testSend but with a 1000 ms margin, e.g. a 2000 ms send waits 5000
				// ms. There is no quit check, so the loop ends only on received data or timeout.
				wait=HXPos.getObj().getSendVocMSecDur()*2+1000;
				while (true)
				{
					long curtime=System.currentTimeMillis();	
					Thread.sleep(100);
					if (HXPos.getObj().DataReceived())
					{
						logAutoTest("接收成功");
						Thread.sleep(500);
						ret=true;
						break;
					}
					if (curtime-lasttime>wait)
					{
						logAutoTest("接收超时失败");
						Thread.sleep(500);
						break;
					}
					else if (!showwaiterecv && curtime-largetime>wait/2)
					{
						logAutoTest("等待接收");
						showwaiterecv=true;
					}
				}

				return ret;
			}			        
	        
			// Sends a 1-byte packet TESTCNT times. short_succ counts replies received and
			// long_succ counts attempts.
			private void testSL() throws Exception
			{
				short_succ=long_succ=0;
				for (int j=0;j<TESTCNT;++j)
				{
					if (RecvSendData(1)) 	{++short_succ;}
					++long_succ;
				}							
			}
			@Override
			public void run()
			{
				try
				{	
					boolean sendok=false;
					boolean recvok=false;
			        // Back up the parameters before the search changes them, so the exit button or
			        // a failed test can put them back.
			        HXPos.getObj().backUpVocPara(vpBak);
		    		// With no instance nothing is tested and testFlag stays false.
		    		fsk=_self;
		    		quitAutoTest=false;
					if (fsk!=null)
					{
						testFlag=true;
						
						if (!sendok)
						{
							// Search order is volume, then QdmLen, then PhoneSendBit0Cnt, then
							// boxing 0 and 1. The first combination that passes two testSend(1)
							// calls in a row is kept, and the !sendok conditions end every loop.
							for (int i=0;i<fskPara.volList.length && !sendok;++i)
							{
								fskPara.volumn=fskPara.volList[i];				
								HXPos.getObj().AdjustVolumn();
								for (int m=0;m<fskPara.qdmTestList.length && !sendok;++m)
								{
									fskPara.QdmLen=fskPara.qdmTestList[m];
									for (int j=0;j<fskPara.pbitTestList.length && !sendok;++j)
									{
										fskPara.PhoneSendBit0Cnt=fskPara.pbitTestList[j];		
										for (int k=0;k<=1;++k)
										{
											fskPara.boxing=k;
											if (quitAutoTest==true) return;
											if (testSend(1))
											{
												if (testSend(1))
												{
													sendok=true;
													break;
												}
											}
										}
										if (quitAutoTest==true) return;
									}
								}
							}
						
							// The receive search runs only after send parameters are found. It
							// tries LBCnt, posQDMLen and DevSendBit0Cnt, and two successful
							// RecvSendData(1) calls in a row are needed.
							if (sendok)
							{
								for (int i=0;i<fskPara.FilterCnt.length && !recvok;++i)
								{
									fskPara.LBCnt=fskPara.FilterCnt[i];
									for (int j=0;j<fskPara.DqdmTestList.length && !recvok;++j)
									{
										fskPara.posQDMLen=fskPara.DqdmTestList[j];
										for (int m=0;m<fskPara.dbitTestList.length &&!recvok;++m)
										{
											fskPara.DevSendBit0Cnt=fskPara.dbitTestList[m];									
											if (RecvSendData(1)==true && RecvSendData(1)==true)	
											{
												Thread.sleep(500);
												logAutoTest("测试稳定性");
												recvok=true;
												break;
											}
											if (quitAutoTest==true) return;
										}							
									}					
								}
							}
						}	
						
						// testRes starts as failure, and only the branches below can raise it.
						int testRes=2; //0:通信成功 1:通信不稳定 2:通信失败
						if (sendok && recvok && !quitAutoTest)	
						{
							
							Thread.sleep(1000);
							if (quitAutoTest==true) return;
							testSL();
							// All three short packets received means success at once.
							if (short_succ==TESTCNT && long_succ==TESTCNT)
							{
								testRes=0;
							}
							else if (short_succ<TESTCNT-1 && long_succ==TESTCNT) 
							{
								// If fewer than 2 of 3 short packets arrive, retry with posQDMLen
								// set to 1200. Any result other than 3/3 or exactly 2/2 stays a
								// failure.
								fskPara.posQDMLen=1200;	
								if (quitAutoTest==true) return;
								testSL();
								if (short_succ==TESTCNT && long_succ==TESTCNT)
								{
									testRes=0;
								}
								else if (short_succ==TESTCNT-1 && long_succ==TESTCNT-1)	
								{
									testRes=1;
								}
							} 
							else 
							{	
								// Otherwise lengthen the bit-0 counts. DevSendBit0Cnt always gains
								// 4, and PhoneSendBit0Cnt gains 4 only below 16, e.g. 12 becomes
								// 16 but 16 stays 16.
								fskPara.DevSendBit0Cnt+=4;
								if (fskPara.PhoneSendBit0Cnt<16)
									fskPara.PhoneSendBit0Cnt+=4;	
								if (quitAutoTest==true) return;
								testSL();
								if (short_succ==TESTCNT && long_succ==TESTCNT)
								{
									testRes=0;
								}
								else if (short_succ==TESTCNT-1 && long_succ==TESTCNT-1)	
								{
									testRes=1;
								}
								else 
								{
									testRes=2;
								}
									
							}
						}	
							
						// The quit path leaves parameter restore and testFlag to the exit button
						// handler.
						if (quitAutoTest==true)
						{
			                logAutoTest("close");
						}
						else
						{
							if (testRes==0)
							{
								// Success and unstable results both keep the found parameters,
								// while a failure restores the backup.
								HXPos.getObj().saveParaToIni();
				                logAutoTest("通信成功\n"+fskPara.PhoneSendBit0Cnt+",D"+fskPara.DevSendBit0Cnt+","+fskPara.QdmLen+","+fskPara.posQDMLen+","+fskPara.volumn+"参数已保存\n数据收到:"+short_succ+"/"+TESTCNT+"个");
							}
							else if (testRes==1)	
							{
								HXPos.getObj().saveParaToIni();
								logAutoTest("通信不稳定\n参数已保存\n数据收到:"+short_succ+"/"+TESTCNT+"个");					
							}
							else
							{
				                logAutoTest("通信不成功\n"+fskPara.PhoneSendBit0Cnt+",D"+fskPara.DevSendBit0Cnt+","+fskPara.QdmLen+","+fskPara.posQDMLen+","+fskPara.volumn+"\n数据收到:"+short_succ+"/5个\n您的手机厂家是:"+mPhoneCmp+"\n您的手机型号是:"+mPhoneMod);
				                HXPos.getObj().restorVocPara(vpBak);
				                logAutoTest("fail");
				                
							}												
			                testFlag=false;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 				
			}
		}.start();
	}

	/**
	 * <ul>
	 *  依次尝试预设参数方案的音频通信自动测试(Android)<br>
	 * </ul>
	 */		
	public void StartAutoTest3()
	{
		// Worker thread that tries preset parameter schemes 0 to 2 in order.
		new Thread()
		{
			public boolean RecvSendData(int datalen) throws Exception
			{
				boolean ret=false;
				HXPos.getObj().SendTestData(datalen,'T',true);
				
				HXPos.getObj().ResetRecvStatus();
				long largetime,lasttime,wait;
				largetime=lasttime=System.currentTimeMillis();
				boolean showwaiterecv=false;
				wait=HXPos.getObj().getSendVocMSecDur()*2+1000;
				while (true)
				{
					long curtime=System.currentTimeMillis();	
					Thread.sleep(100);
					if (HXPos.getObj().DataReceived())
					{
						Thread.sleep(500);
						ret=true;
						break;
					}
					if (curtime-lasttime>wait)
					{
						Thread.sleep(500);
						break;
					}
					else if (!showwaiterecv && curtime-largetime>wait/2)
					{
						showwaiterecv=true;
					}
				}

				return ret;
			}			        
	        
			@Override
			public void run()
			{
				try
				{	
					HXPos.getObj().backUpVocPara(vpBak);
	        		testFlag=true;
					for (int i=0;i<3;++i)
					{
						HXPos.dlog("hxpos","默认参数通信失败,测试方案"+i);
						fskPara.loadParam(i);
						
						// The first scheme that gets a reply to a 20-byte packet is saved to the
						// config file, and the search stops.
						if (RecvSendData(20))
						{
							HXPos.dlog("hxpos","方案"+i+"成功，保存方案,下次发送生效");
							HXPos.getObj().SendReadNo();
							testFlag=false;
							fskPara.saveCfgFile();
							return;
						}		
					}
					// Every scheme failed, so the parameters in use before the test come back.
					HXPos.getObj().restorVocPara(vpBak);
					testFlag=false;
				} 
				catch (Exception e) 
				{	
					e.printStackTrace();
				}
			}
		}.start();
	}	
	
	/**
	 * <ul>
	 *  POS终端数据类
	 * </ul>
	 */	
	public static class PosData
	{
		/** 8583原始数据*/
		public byte[] rawData;
		/** 数据类型*/
		public byte dataType;
		/** 命令类型*/
		public byte cmdType;
		/** 返回值*/
		public byte result;
		/** 随机数*/
		public byte[] random;
		/** 1磁道*/
		public byte[] cd1;
		/** 2磁道*/
		public byte[] cd2;
		/** 3磁道*/
		public byte[] cd3;
		/** 卡号明文*/
		public byte[] cardMingWen;
		/** 卡有效期*/
		public byte[] cardValidDate;
		/** 脱机效验MAC*/
		public byte[] mac;
		/** 脱机密码加密*/
		public byte[] pin;
		/** 用户输入*/
		public byte[] userInput;
		/** 金额*/
		public byte[] money;
		/** 硬件编号*/
		public byte[] hardNo;
		/** PSAM卡号*/
		public byte[] psamNo;
		/** 快捷键*/
		public byte[] fkey;
		public byte[] mac8583; 
		/** TMK密钥加密字段*/
		public byte[] desData; 
		/** 商户号码*/
		public byte[] MerchNo;
		/** 终端号码*/
		public byte[] TermNo;
		/** 商户号码2*/
		public byte[] MerchNo2;
		/** 终端号码2*/
		public byte[] TermNo2;
		/** 大包ID号*/
		public byte[] bigDataId;
		/** 大包CRC*/
		public byte[] bigDataCRC;
		/** 未收到包数*/
		public byte[] MissPakNo;		
		/** POS机参数*/
		public byte[] posPara;		
		/** 磁条密文*/
		public byte[] pan;
		/** 电池剩余电量*/
		public byte[] batLeft;
		/** 用户产品编号*/
		public byte[] userPDNo;		
		/** 内存*/
		public byte[] memory;
		/** ic卡返回结果*/
		public byte[] icReturnData;
		/** ic卡返回结果2*/
		public byte[] gen_ac2_retData;
		/** gener_ac返回结果*/
		public byte[] generateAcRetData;
		/** MAC2*/
		public byte[] mac2;
		/** 交易类型*/
		public byte[] tradeType;
		/** 卡片类型*/
		public byte[] cardType;
		/** PBOC (9F1E)*/
		public byte[] pboc_9f1e;
		/** 下载TMK的随机数*/
		public byte[] updateTMK_Random;
		/** field55信息*/
		public byte[] field55;
		/** PBOC (9F4E)*/
		public byte[] pboc_9f4e;
		/** AID值(4F)*/
		public byte[] aids;
		/** 5F34*/
		public byte[] t5f34;
		/** PIN随机数*/
		public byte[] pinRandom;
		/** 8583数据*/
		public byte[] pak8583;
		/** 错误信息*/
		public byte[] errinfo;
		
		/**
		 * Builds a readable summary of the fields that are not null. Binary fields are shown as
		 * hex and text fields are decoded as GBK. If decoding fails, the stack trace is printed
		 * and that field is left out.
		 */
		public String showRes()
		{
			String res;
			res="返回结果:"+this.result+"\n";
			if (cd2!=null)
			{
				res+="磁道2:\n"+Util.BinToHex(cd2,0,cd2.length)+"\n";
			}			
			if (cd3!=null)
			{
				res+="磁道3:\n"+Util.BinToHex(cd3,0,cd3.length)+"\n";
			}
			if (cardMingWen!=null)
			{
				try {
					res+="卡号明文:"+new String(cardMingWen,0,cardMingWen.length,"GBK")+"\n";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if (cardValidDate!=null)
			{
				try {
					res+="卡有效期:"+new String(cardValidDate,0,cardValidDate.length,"GBK")+"\n";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if (random!=null)
			{
				res+="随机数:"+Util.BinToHex(random,0,random.length)+"\n";
			}
			
			if (pin!=null)
			{
				res+="PIN:"+Util.BinToHex(pin,0,pin.length)+"\n";
			}

			if (userInput!=null) 
			{
				try {
					res+="用户输入:"+new String(userInput,0,userInput.length,"GBK")+"\n";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if (hardNo!=null)
			{
				res+="硬件编号:"+Util.BinToHex(hardNo,0,hardNo.length)+"\n";
			}
			if (psamNo!=null)
			{
				res+="PSAM卡编号:"+Util.BinToHex(psamNo,0,psamNo.length)+"\n";
			}
			if (money!=null)
			{
				try {
					res+="金额:"+new String(money,0,money.length,"GBK")+"\n";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			if (fkey!=null)
			{
				// Only the first byte of fkey is shown.
				res="快捷键:"+Util.toHex(fkey[0]);
			}
			if (mac!=null)
			{
				res+="MAC:"+Util.BinToHex(mac,0,mac.length)+"\n";				
			}
			if (MerchNo!=null)
			{
				try {
					res+="商户号码:"+new String(MerchNo,0,MerchNo.length,"GBK")+"\n";
				} catch (UnsupportedEncodingException e) {					
					e.printStackTrace();
				}
			}
			if (TermNo!=null)
			{
				try {
					res+="终端号码:"+new String(TermNo,0,TermNo.length,"GBK")+"\n";				
				}catch (UnsupportedEncodingException e) {					
					e.printStackTrace();
				}
			}
			
			if (MerchNo2!=null)
			{
				try {
					res+="商户号码2:"+new String(MerchNo2,0,MerchNo2.length,"GBK")+"\n";
				} catch (UnsupportedEncodingException e) {					
					e.printStackTrace();
				}
			}
			if (TermNo2!=null)
			{
				try {
					res+="终端号码2:"+new String(TermNo2,0,TermNo2.length,"GBK")+"\n";				
				}catch (UnsupportedEncodingException e) {					
					e.printStackTrace();
				}
			}
			if (icReturnData!=null)
			{
				res+="ICDATA:"+Util.BinToHex(icReturnData, 0, icReturnData.length)+"\n";
			}
			if (mac2!=null)
			{
				res+="mac2:"+Util.BinToHex(mac2, 0, mac2.length)+"\n";
			}
			if (updateTMK_Random!=null)
			{
				res+="updateTMK_Random:"+Util.BinToHex(updateTMK_Random, 0, updateTMK_Random.length)+"\n";
			}
			if (generateAcRetData!=null)
			{
				res+="generateAcRetData:"+Util.BinToHex(generateAcRetData, 0, generateAcRetData.length)+"\n";
			}
			if (field55!=null)
			{
				res+="filed55:"+Util.BinToHex(field55, 0, field55.length)+"\n";
			}
			if (gen_ac2_retData!=null)
			{
				res+="gen_ac2_retData:"+Util.BinToHex(gen_ac2_retData, 0, gen_ac2_retData.length)+"\n";
			}
			
			if (tradeType!=null)
			{
				res+="交易类型:"+Util.B2Hex(tradeType)+"\n";
			}
			if (cardType!=null)
			{
				res+="卡片类型:"+Util.B2Hex(cardType)+"\n";
			}
			if (pak8583!=null)
			{
				res+="pak8583:"+Util.B2Hex(pak8583)+"\n";
			}
			if (mac8583!=null)
			{
				res+="mac8583:"+Util.B2Hex(mac8583)+"\n";
			}
			if (posPara!=null)
			{
				res+="posPara:"+Util.B2Hex(posPara)+"\n";
			}
			if (memory!=null)
			{
				int msize=0;
				// 4字节小端序内存大小
				msize=Util.UnB(memory[0])+Util.UnB(memory[1])*256+Util.UnB(memory[2])*256*256+Util.UnB(memory[3])*256*256*256;
				res+="内存:"+msize+" bytes"+"\n";
			} 
			if (batLeft!=null)
			{
				try {
					res+="剩余电量:"+new String(batLeft,0,batLeft.length,"GBK")+"\n";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if (userPDNo!=null)
			{
				try {
					res+="用户产品编号:"+new String(userPDNo,0,userPDNo.length,"GBK")+"\n";
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			return res;
		}
	}
	
	
}
