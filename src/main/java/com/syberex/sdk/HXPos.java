package com.syberex.sdk;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import com.syberex.sdk.listener.BigDataListener;
import com.syberex.sdk.listener.OnUpdatePBOCParaListener;
import com.syberex.sdk.listener.PosEvent;
import java.util.ArrayList;
import java.util.HashMap;

public class HXPos {
	/**
	 * Returns mOutBufSize as stored, which is 0 until something assigns it.
	 */
	public static int GetMinPlayBufSize()
	{
		return mOutBufSize;
	}
	
	

	public static boolean debug = true;
	public static boolean testFlag = false;
	public static boolean EnableReSend = false;// 使能重发
	public static int PRE_BUF_SIZE = 20;
	public static boolean ContPlay55Flag = false;
	public static boolean askForResend = true;
	public static int askForReSendCnt = 0;
	public static String mAndroidVer, mPhoneCmp, mPhoneMod;
	public static RecordPCM rpcm = new RecordPCM();
	static boolean startDecode = true;
	public static byte PHZ = 0x02;
	public final int OK = 0;
	public final int FAIL = 1;
	public boolean showHintDlg = true;
	public boolean swithCloseBlue = true;
	public static final int NO_INTERNET = 1;
	public boolean testSpeedFlag =true;
	public static boolean quitAutoTest = false;
	public static boolean snNoRecved = false;
	
	public static boolean resendFlag = false;
	public static String errMsg = "";
	public static boolean recvedSwipeCardAck = false;
	private static boolean stopSendBigBuf = false;
	/**
	 * Static, so one packet sequence is shared by every HXPos instance.
	 */
	static int sendPakSeq = 0;
	
	static int recvSeqNo2;
	
	public final byte USER_INPUT_CELLPHONE = 0x01;
	public final byte USER_INPUT_BANKCARD = 0x00;

	public final int ERR_BLUETOOTH_NOT_CONNECTED = 1;
	public final int ERR_DEVICE_NOT_PLUGIN = 2;

	// 选择解码模式
	public static final int	MODE_VOC					= 0;										// 纯音频模式
	public static final int	MODE_BLUE					= 1;										// 混合模式，发送蓝牙，接收音频

	// 选择连接音频模式还是蓝牙模式
	public static final int	COMM_VOC					= 0;
	public static final int	COMM_BLUE					= 1;

	public static PosEvent mFskEvent;
	private static BigDataListener mbigDataEvent;
	private static OnUpdatePBOCParaListener mUpdatePBOCCertListener;
	private static String deviceNo;
	private final int	MAX_CMD_BUF_LEN				= 512;

	public final static byte DLG_SHOWINFO_NOTCLOSE			= 0;
	public final static byte DLG_SHOWINFO_KEYCLOSE			= 1;
	public final static byte DLG_SHOWINFO_SHOWSEC			= 2;
	public final static byte DLG_SHOWINFO_CANCEL_CLOSE		= 3;
	public final static byte DLG_SHOWINFO_SECOND_CLOSE		= 4;

	public final static byte TRADE_YUE						= 0x01;
	public final static byte TRADE_XIAOFEI					= 0x22;

	public static final int	PRT_FONT_SIZE_0				= 0;
	public static final int	PRT_FONT_SIZE_1				= 1;
	public static final int	PRT_FONT_SIZE_2				= 2;
	public static final int	PRT_FONT_SIZE_3				= 3;
	public static final int	PRT_FONT_SIZE_4				= 4;
	public static final int	PRT_LINE_NORMAL					= 1;								// 法罗利（最大点数:120符合横向打印）
	public static final int	PRT_LINE_TITLE1				= 2;								// 横宋（最大点数:128符合中间打印）
	public static final int	PRT_LINE_TITLE2				= 3;								// 最大点数:144符合英文横向打印
	public static final int	PRT_LINE_ENDNOTE1				= 4;								// 隶书或行楷
	public static final int	PRT_LINE_ENDNOTE2				= 5;								// 更小隶书或行楷
	public static final int	PRT_LINE_BITMAP					= 6;								// 位图
	public static final int	PRT_LINE_HEAD					= 7;

	public static final int	ERR_CONFIRM						= 1;								// 命令由于某些原因，通信失败，请重试
	public static final int	ERR_NO_PAPER					= 2;								// 打印缺纸或卡纸
	public static final int	ERR_WRONG_CMD_PARAM			= 4;								// 命令参数错误
	public static final int	ERR_TIME_OUT					= 5;								// 操作超时
	public static final int	ERR_USER_CANCEL				= 6;								// 用户取消
	public static final int	ERR_PRINT_TEMPLATE_INDEX_OVERFLOW = 7;								// 模板索引超界
	public static final int	ERR_PRINT_TEMP_LINE_NOTMATCH	= 8;								// 打印内容不匹配模板
	public static final int	ERR_RPINT_LEN_OVER_FLOW		= 9;								// 打印长度超过最大值
	public static final int	ERR_CMD_NOT_SURPPORT_IN_ZUHE	= 10;								// 该命令不支持组合指令
	public static final int	ERR_ZUHE_RETDATA_OVERFLOW		= 11;								// 组合命令返回太多数据
	public static final int	ERR_BUSY						= 12;								// 正在重置中...
	public static final int	ERR_LOW_MEMORY					= 13;								// 内存太低
	public static final int	ERR_WRONG_IC_STATE				= 14;								// IC卡当前操作错误，如:复位前再复位
	public static final int	ERR_LOGIC						= 15;								// 命令逻辑错误
	public static final int	ERR_SAVE_GEN_DATA_ERROR		= 16;								// 保存全局数据错误
	public static final int	ERR_READ_GEN_DATA_ERROR		= 17;								// 读取全局数据错误
	public static final int	ERR_NOT_SURPPORT_CMD			= 18;								// 不支持该命令
	public static final int	ERR_WRONG_CMD_PARA				= 19;
	public static final int	ERR_IC_TIMEOUTC				= 20;
	public static final int	ERR_IC_RETURN_DATA			= 21;
	public static final int	ERR_SWIPE_CARD					= 22;
	public static final int	ERR_IC_CARD_OUT				= 23;
	public static final int	ERR_IC_NOT_SUPPORT_FKH_AUTH	= 24;
	public static final int	ERR_WRONG_FLASH_DATA_TYPE		= 25;
	public static final int	ERR_KEY_INDEX_OVER_FLOW		= 26;		// 密钥索引超界。
	public static final int	ERR_WRONG_RANDOM_LEN			= 27;
	public static final int	ERR_TMK_INDEX					= 28;
	public static final int	ERR_KEY_CNT					= 29;
	public static final int	ERR_FLASH_LOW_ON_SPACE			= 30;
	public static final int	ERR_BIG_DATA_SEQ_OVERFLOW		= 31;	// 大数据包序列号错，有可能是之前收到重复包
	public static final int	ERR_NO_CERT_DATA				= 32;
	public static final int	ERR_BIG_DATA_CRC				= 33;
	public static final int	ERR_POS_PULL_OUT				= 34;	// POS被拔开了

	// TRACK解析传输时，用到的标志位。
	public static final byte	DES_TRACK_NONE					= 0x00;
	public static final byte	DES_TRACK_LAST8_BYTES			= 0x01;
	public static final byte	DES_TRACK_ALL					= 0x02;

	// IC磁 卡的来源。
	public static final int	IC_SRC_LKT						= 0;
	public static final int	IC_SRC_IC						= 1;
	public static final int	IC_SRC_PSAM					= 2;
	public static final int	IC_SRC_CPU						= 4;

	// 用来构成输入密码命令的标志位。
	public static final byte	INPUTPASS_WITHOUT_PAN			= 0;
	public static final byte	INPUTPASS_WITH_PAN_FROM_SWIPE_CARD = 1;
	public static final byte	INPUTPASS_WITH_PAN_FROM_VCMD_PARAM = 2;

	// =============================================================
	// Fascii 编码的指令集。
	// =============================================================
	public static final byte	CMD_TEST_BLUETOOTH_ALIVE		= 0x1;
	public static final byte	CMD_BLUETOOTH_CONNECTD			= 0x2;
	public static final byte	CMD_TEST_BLUETOOTH_ALIVE_ACK	= 0x20;
	public static final byte	CMD_SWIPECARD					= 3;
	public static final byte	CMD_FKEY						= 8;
	public static final byte	CMD_SHOWINFO					= 0xb;
	public static final byte	CMD_BEEP						= 0x69;
	public static final byte	CMD_PRINT						= 0xc;
	public static final byte	CMD_USER_INPUT					= 7;
	public static final byte	CMD_INPUTPASS					= 5;
	public static final byte	CMD_INPUTMONEY					= 6;
	public static final byte	CMD_ZUHE						= 9;
	public static final byte	CMD_SHOWMONEY					= 10;
	public static final byte	CMD_SAVE_PRINT_TEMPLATE		= 13;
	public static final byte	CMD_BATCH_SAVE					= 0x32;
	public static final byte	CMD_IC_RESET					= 0x14;
	public static final byte	CMD_IC_CMD						= 0x15;
	public static final byte	CMD_GENERATE_AC				= 0x1c;
	public static final byte	CMD_CAL_MAC2					= 22;
	public static final byte	CMD_SAVE_GENERAL_DATA			= 46;
	public static final byte	CMD_READ_GENERAL_DATA			= 47;
	public static final byte	CMD_CLEAR_FLASH_DATA			= 48;
	public static final byte	CMD_SAVE_BIG_DATA				= 49;
	public static final byte 	CMD_PBOC_ICDATA				= 0x19;
	public static final byte 	CMD_PBOC_STATIC_VALID_DATA		= 0x1a;
	public static final byte 	CMD_INTERNAL_AUTH_RET_DATA		= 0x1b;
	public static final byte	CMD_UPDATE_KEY					=0xF;
	public static final byte	CMD_READ_MECH_TERM_NO			=0x10;
	public static final byte	CMD_SAVE_MECH_TERM_NO			=0x11;
	public static final byte	CMD_POS_TRADE_REQ_DATA			=  0x25;
	public static final byte	CMD_POS_TRADE_RESULT_DATA		=  0x26;
	public static final byte	CMD_POS_8583_PAK				=  0x28;
	public static final byte	CMD_POS_8583_PAK_ACK			=  0x27;
	public static final byte 	CMD_POS_8583_RES				=  0x29;
	public static final byte	CMD_PBOC_END_DEAL				=  0x1f;
	/**
	 * CMD_TEST_PAK and CMD_TEST_DOG share 0x6B, so a received command byte can't tell them apart.
	 */
	public static final byte  CMD_TEST_PAK = (byte)0x6B;
	public static final byte  CMD_TEST_DOG = (byte)0x6B;
	public static final byte  CMD_READ_NO = (byte)0x0E;
	public static final byte  CMD_CAL_MAC =(byte) 19;//0x13
	
	public static final byte CMD_SHOW_MONEY =18 ;
	

	public static final byte	CMD_DES						= 52;
	public static final byte	CMD_UPDATE_PBOC_PARA			= 53;
	public static final byte	CMD_SELECT_AID					= 51;
	public static final byte	CMD_UPDATE_TMK					= 24;
	public static final byte	CMD_UPDATE_TMK_GETRANDOM		= 23;
	public static final byte	CMD_GET_POS_PARA				= 43;
	public static final byte	CMD_SAVE_POS_PARA				= 42;
	public static final byte	CMD_UPDATE_MAIN_INTERFACE		= 44;
	public static final byte	CMD_SAVE_TMK_IN_CPU			= 45;
	public static final byte	CMD_POS_REQUREST_TRANS			= 34;
	public static final byte	CMD_REJECT_TRANS				= 36;
	public static final byte	CMD_ALLOW_TRANS				= 35;
	public static final byte	CMD_GET_MEMORY					= 100;
	public static final byte	CMD_UPDATE_HARDNO				= 101;
	public static final byte	CMD_ENABLE_TAMPER_DETECT		= 0x67;
	public static final byte	CMD_FKEY_RECV_CONFIRM			= 104;
	public static final byte	CMD_RESEND						= 106;
	
	
	/**
	 * Field tags from 1 to 47 share one numbering with the hex FIELD_ constants further down (0x19
	 * is 25 and 0x2f is 47). FIELD_8583_55 takes 20 and 39 is free, so a new tag must not reuse a
	 * value already taken.
	 */
	public static final int FIELD_PAN						= 22;
	public static final int FIELD_TRADE_TYPE                 = 23;
	public static final int FIELD_TRADE_CARD_TYPE            = 24;
	
	/**
	 * These share the values 1 and 2 with FIELD_CARD_MINGWEN and FIELD_PASS_ENCRYPT but are a
	 * separate set, so the context decides which one is meant.
	 */
	public static final int CARD_TYPE_IC					= 1;	// 解析解码帧的数据时会被用到。
	public static final int CARD_TYPE_MAG					= 2;	// 解析解码帧的数据时会被用到。
	
	public static final int	FIELD_CARD_MINGWEN				= 1;			// 刷卡的数据报文明文。
	public static final int	FIELD_PASS_ENCRYPT				= 2;			// 密码的加密报文。
	public static final int	FIELD_MONEY					= 3;
	public static final int	FIELD_CD2						= 4;
	public static final int	FIELD_CD3						= 5;
	public static final int	FIELD_CD1						= 6;
	public static final int	FIELD_RANDOM					= 7;
	public static final int	FIELD_HARDNO					= 8;
	public static final int FIELD_PSAMNO					= 9;
	public static final int	FIELD_USER_INPUT				= 10;
	public static final int	FIELD_CARD_VALID_DATE			= 11;
	public static final int	FIELD_FKEY						= 12;
	public static final int	FIELD_MAC						= 13;
	public static final int	FIELD_TERMNO					= 14;
	public static final int	FIELD_MERCHNO					= 15;
	public static final int	FILED_IC_RETURN_DATA			= 16;
	public static final int	FIELD_MAC2						= 17;
	public static final int FIELD_UPDATE_TMK_RANDOM         = 18;
	public static final int FIELD_GENERATEAC_RET			= 19;//从POS返回的AC算法数据(要组合报文发给交易系统)
	public static final int FIELD_GEN_AC2_RET				=  21;//从交易系统得到的认可数据
	public static final byte FIELD_WORK_KEY					= 0x29;
	public static final byte FIELD_9F1E_DEVICE_NO = 0x2a;
	public static final byte FIELD_9F4E_MERCH_NO  = 0x2b;
	public static final byte FIELD_AID              = 0x2c;
	public static final byte FIELD_T5F34            = 0x2d;
	public static final byte FIELD_TMK              = 0x28;
	public static final byte FIELD_POS_PARA               = 0x1b;
	
	public static final byte FIELD_MEMORY 					= 0x1c;		// 用来返回可用内存，使用short，2字节。
	public static final byte FIELD_TERMNO2 					= 0x1d;		// 0x0b的字段，用来存放终端号，长度为8字节。
	public static final byte FIELD_MERCHNO2 				= 0x1e;		// 0x0b的字段，用来存放8583商户号，长度为15字节。
	public static final byte FIELD_PBOC_CERT 				= 0x1f;
	public static final byte FIELD_PBOC_AID 				= 0x20;
	public static final byte FIELD_8583_PAK 					= 0x19;
	public static final byte FIELD_8583_MAC 				= 0x1a;
	public static final int FIELD_8583_55=  0x14;
	public static final byte FIELD_RANDOM_PIN 				= 0x2e;
	public static final byte FIELD_DES_DATA 				= 0x2f;
	private static int mOutBufSize = 0;
	
	private static HashMap<String, fskPara> Mobiles = new HashMap<String, fskPara>();
	public Context mCurActivity;
	
	public static final byte FIELD_BIGDATA 					= 0x21;
	public static final byte FIELD_BIGDATA_ID 				= 0x23;
	public static final byte FIELD_BIGDATA_CRC 				= 0x24;
	public static final byte FIELD_BAT_LEFT 				= 0x25;
    public static final byte FIELD_USER_PDNO	= 0x26;
	int ds;
	
	 public static final byte FIELD_MISS_PAK                         = (byte)0x22;
	    
	   private short[]	 mRecvFskBuf	;   
	public static final int	FSK_LOG					= 2;
	public static final int	FSK_SEND_OK				= 7;
	public static final int MSG_RECV_STATUS_OK 		= 0;
	public static final int MSG_BIG_DATA_FINSIH		= 9;
	public static final int MSG_BIG_DATA_PROGRESS		= 10;
	public static final int MSG_UPDATE_PBOC_CERT		= 11;
	public static final int MSG_RECV_FSK_ERROR		= 12;
	
	public static final int EVT_ERR_CONNECT_POSP = 1000;
	public static final int EVT_ERR_RECV_POSP_DATA_TIMEOUT = 1001;
	public static final int EVT_ERR_DOWNLOAD_PBOC_PARA = 1002;
	public static final int NOTIFY_DOWNLOAD_PBOC_PARA_SUCC = 2000;
	
	public static final int SUCC = 0;
	public static final int SUCC_SAVE_CERT_PARA = 200;
	public static final int SUCC_SAVE_BIG_DATA = 201;
	public static final int SUCC_SAVE_BANK_PARA = 202;
	
	public static final int RESULT_OK = 0;
	public static final int RESULT_IC_GET_PAN = 3;
	
	public static final int UNTESTED = 2;
    public static final int TESTED = 0;
    
    public static final int MSG_SHOW_TEST_VOC_DLG = 1003;
    public static final int MSG_CLOSE_VOC_DEVICE =1004;
    static HeadPhoneService mHeadPhoneService = null;
    /**
     * The only link the static mHnd has to an instance. It stays null until set, and of the
     * handler's cases only MSG_SHOW_TEST_VOC_DLG checks it.
     */
    private static HXPos _self = null;
    private AudioRecord mDevRec = null;
	private AudioTrack mDevTrk = null;
    
    public static final int MSG_POS_PLUGGED = 20;
    public static final int MSG_POS_UNPLUGGED = 21;
	
    public ProgressDialog mpDialog;
    
	public static final int F2F_AUTOTEST_OK				= 1;
	public static final int F2F_AUTOTEST_FAIL				= 3;
	public static final int F2F_AUTOTEST_MSG				= 4;
	public static final int F2F_ERROR					    = 5;

	/**
	 * Continues the MODE_ values after MODE_BLUE, so 2 and 3 must not be reused in that set.
	 */
	public static final int MODE_BLUE_CLEARCONNECITON_THEN_CONNECT 	= 2;
	public static final int MODE_BLUE_RUN_IN_SERVICE 									= 3;	
	
	
	/**
	 * Starts in audio mode, the same value 0 as MODE_VOC, though the two constant sets are
	 * separate.
	 */
	private static int commMode=COMM_VOC;
	public static boolean blockRecv = false;
	// 解码用的长度
	private int	mRecBufSize	;

    // 定义一些变量
    public ISO8583 req, ret;
	public String TradeMoney;
	public String TradeCardNo;
	
	private boolean mMainThreadRunning = false;
	
	
	
	private int mLastVol;
	public F2fen2 mFskEncode = new F2fen2();
	public F2fde7 mFskDecode = new  F2fde7();
	
	public boolean headPhonePluged = false;
	
	public static final byte[] gVocDataMacKey ={0, 0, 0, 0, 0, 0, 0, 0};
	
	// 读取序列号的等待与重发
	Handler hndReadNo = new Handler();
	/**
	 * Polls once per run until the serial number arrives. A set resendFlag buys one more 5 s wait
	 * and is cleared; if no resend was asked for, StartAutoTest3 runs. The flag is static and
	 * shared with the swipe-card loop, so whichever loop runs first consumes it.
	 */
	Runnable runnableWaitSNo = new Runnable() {
		@Override
		public void run() {
			if (!snNoRecved) {
				if (resendFlag) {
					resendFlag = false;
					hndReadNo.postDelayed(this, 5000L);
				} else {
					StartAutoTest3();
				}
			}
		}
	};
	private boolean ThreadSendReadNoRunning = false;
	
	// 刷卡命令的等待应答与重发
	byte[] reSendSwipeCardCmd = new byte[512];
	/**
	 * Count of valid bytes in reSendSwipeCardCmd. It must stay within its 512-byte length, because
	 * the resend passes both to SendPakWithOutConfirm.
	 */
	int reSendSwipeCardCmdPos = 0;
	Handler hndSwipeCard = new Handler();
	/**
	 * Same pattern as the serial-number wait, with a 4 s wait. Once the ack is missing and no
	 * resend was asked for, the stored command is sent again without confirmation, and this
	 * runnable does not re-post itself.
	 */
	Runnable runnableWaitSwipeCardAck = new Runnable() {
		@Override
		public void run() {
			if (!recvedSwipeCardAck) {
				if (resendFlag) {
					resendFlag = false;
					hndSwipeCard.postDelayed(this, 4000L);
				} else {
					SendPakWithOutConfirm(reSendSwipeCardCmd, reSendSwipeCardCmdPos);
				}
			}
		}
	};
	
	//以下为发送大数据！
	public static final int BIGBUF_PROG = 0;
	public static final int BIGBUF_CERT = 1;
	public static final int BIGBUF_BANKPARA = 2;
	public static final int BIG_DATA_SENDOK = 0;
	public static final int BIG_DATA_SENDING = 1;
	public static final int BIG_DATA_SENDFAIL = 2;
	private byte updatePBOCParaType;
	private ArrayList<byte[]> PBOCCertOrAIDList=new ArrayList<byte[]>();
	private int bigBufPakSeq,bigBufPakCnt,bigBufSendSucc;
	/**
	 * Holds an 8-byte CRC for the big-data transfer.
	 */
	private byte[] bigBuf,bigDataCRC=new byte[8];
	/**
	 * Block length used with bigBuf. bigBufPakSeq and bigBufPakCnt count packets of this size.
	 */
	final int blockSize = 304;
    public static PBOC pboc=PBOC.getObj();
	int bigBufType;
	
	fskPara2 vpBak = new fskPara2();
	
	
	public HXPos(){
		
		// Doubled slashes collapse to single ones on Android's filesystem. This runs on every
		// construction, so createDir must tolerate an existing directory.
		RecordPCM.createDir("//mnt//sdcard//hxerrpcm");
		RecordPCM.createDir("//mnt//sdcard//hxdebug");
		RecordPCM.createDir(fskPara.getCfgDir());
	}
    
    
 
    
    public void deleParaConfig()
    {
    	// mCurActivity must be set before this call. commit() writes synchronously, and resetting
    	// showHintDlg lets the hint dialog show again after the wipe.
    	SharedPreferences settings= mCurActivity.getSharedPreferences("hxfskpara", 0);  
   	 SharedPreferences.Editor editor = settings.edit();
   	 editor.clear().commit();
   	 showHintDlg=true;
    }
    
    public void saveParaToIni()
    {
    	fskPara.saveCfgFile();
    	
    }
    
public boolean haveVocCommParaConfigFile()
{
	 SharedPreferences settings= mCurActivity.getSharedPreferences("hxfskpara", 0);  
     int res=settings.getInt("phoneBit", 99999);
     // 99999 is the "not found" default, so a stored phoneBit of exactly 99999 also reads as no
     // config.
     if(res==99999)
    	 return false;
     else return true;
	
}
    
   public void readParaFromIni()
   {
	   fskPara.readCfgFile();
	   
   }
   
   
   /**
    * Static, so it holds no HXPos instance and reaches the instance through _self. A Handler built
    * with no Looper argument binds to the thread that creates it, so this class must first be
    * loaded on a thread with a Looper, normally the main thread, or construction throws.
    */
   public static final Handler mHnd = new Handler() 
   {
   @Override
	public void handleMessage(Message msg)
	{
   	 switch (msg.what) 
       {
       	case MSG_RECV_STATUS_OK://交易系统状态返回
       		// Data is dropped, not queued, while blockRecv or testFlag is set. msg.obj must be a
       		// byte[].
       		if(mFskEvent!=null&&(!blockRecv&&!testFlag))
       		{
       			byte[] data = (byte[])msg.obj;
       			mFskEvent.onRecvData(0, data);
       		}
       		break;
       	 case FSK_LOG:
       		 if(mFskEvent!=null)
       		 {
       			 String log  =(String) msg.obj;
       			 mFskEvent.OnLogInfo(log);
       		 }
	         break;
       	// msg.obj must be a non-null String, and _self with its mpDialog must be set. "close" and
       	// "fail" both only dismiss the dialog; any other text replaces the dialog message.
       	case F2F_AUTOTEST_MSG:
       	{
       		String info = (String) msg.obj;
       		if(info.equals("close"))
       		{
       			_self.mpDialog.dismiss();
       			break;
       		}
       		if(info.equals("fail"))
       		{
       			_self.mpDialog.dismiss();
       			break;
       		}
       		_self.mpDialog.setMessage(info);
       		break;
       	}
       	case MSG_SHOW_TEST_VOC_DLG:
       		// Any exception from showing the dialog is discarded, so a failed dialog never escapes
       		// handleMessage.
       		try{
	       		if(_self!=null)
	       			_self.showAutoTestHintDlg();
       		}catch(Exception e)
       		{
       			
       		}
       		break;
       	case MSG_POS_PLUGGED:
       		if(mFskEvent!=null)
       			mFskEvent.OnPosConnect(true);
       		break;
       	case MSG_POS_UNPLUGGED:
       		if(mFskEvent!=null)
       			mFskEvent.OnPosConnect(false);
       		break;
       	case MSG_RECV_FSK_ERROR:
       		// Code 1 marks a receive error and always comes with null data, so listeners must
       		// accept null here.
       		if(mFskEvent!=null)
       			mFskEvent.onRecvData(1,null);
       		break;
       	case MSG_CLOSE_VOC_DEVICE:
       		// Runs CloseDev on the handler's thread through getObj(), not through _self.
       		getObj().CloseDev();
       		break;
       	// arg1 carries the result passed to onFinish.
       	case MSG_UPDATE_PBOC_CERT:
       		if(mUpdatePBOCCertListener!=null)
       			mUpdatePBOCCertListener.onFinish(msg.arg1);
       		break;
       	// arg1 carries the result code.
       	case MSG_BIG_DATA_FINSIH:
       		if(mbigDataEvent!=null)
       			mbigDataEvent.OnFinish(msg.arg1);
       		break;
       	// arg1 and arg2 go to OnProgress unchanged.
       	case MSG_BIG_DATA_PROGRESS:
       		if(mbigDataEvent!=null)
       			mbigDataEvent.OnProgress(msg.arg1, msg.arg2);
       		break;
       	default:
       		break;
       }
   }
};


}
