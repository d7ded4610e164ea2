/*
 * Drives a card terminal over a headset audio link (AudioTrack out, AudioRecord in) or over
 * Bluetooth via BlueConn, from a static singleton set up by init or init2. Send* methods build a
 * command in a 512-byte buffer (class byte 0, a CMD_* code, then parameters) and pass it to
 * SendPakWithOutConfirm, which adds the audio header or the Bluetooth packet. Replies are polled
 * with DataReceived and getReceivedData and split into PosData by Parse. Events reach listeners
 * through the static handler mHnd. Big-buffer upload, serial reads with parameter fallback and
 * audio auto-tests run on their own threads and share static flags such as blockRecv and testFlag.
 */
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
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.util.Log;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * HXPos SDK 类，提供与设备通讯的接口，完成指令组装与发送。
 */
/**
 * 
 * <ul>
 *  主文件，包含一些SDK状态量，用户配置
 * </ul>
 *
 */
@SuppressWarnings("deprecation")
public class HXPos {
	/**
	 * Returns mOutBufSize, the AudioTrack minimum buffer size measured by the last openPlayDev
	 * call. It stays 0 until a play device has been opened, and every play loop here writes
	 * samples in chunks of this size.
	 */
	public static int GetMinPlayBufSize()
	{
		return mOutBufSize;
	}
	
	

	/**
	 * Gates logcat, dlog and Log3, which return at once when it is false; info posts its text
	 * regardless.
	 */
	public static boolean debug = true;
	/** true:自动测试在进行，此时不能进行正常通信*/
	public static boolean testFlag = false;
	public static boolean EnableReSend = false;// 使能重发
	/**
	 * Start's record loop reads at offset 20 with length mRecBufSize, so mRecvFskBuf must hold
	 * mRecBufSize + 20 shorts. OpenRecDev sizes the buffer with this value, so it must stay at
	 * least 20 for that read to fit.
	 */
	public static int PRE_BUF_SIZE = 20;
	/**
	 * Keeps ContPlay's playing thread repeating its buffer. close and closeRec clear it, which
	 * ends that loop after the current pass.
	 */
	public static boolean ContPlay55Flag = false;
	/**
	 * Cleared by SendF2FRawDataWithOutConfirm's play thread while tones are going out, and set
	 * back to true when playback and its wait have ended.
	 */
	public static boolean askForResend = true;
	public static int askForReSendCnt = 0;
	/** 当前手机型号*/
    /** 当前手机厂商*/
	public static String mAndroidVer, mPhoneCmp, mPhoneMod;
	/**
	 * Shared recorder helper; StartAutoTest calls saveLoop on it once a run finishes without being
	 * quit.
	 */
	public static RecordPCM rpcm = new RecordPCM();
	/**
	 * While false, Start's record loop reads samples but drops them. SendF2FRawDataWithOutConfirm
	 * clears it during its own playback so the phone's own tones are not fed to the decoder, and
	 * sets it again afterwards.
	 */
	static boolean startDecode = true;
	/**
	 * Recomputed from fskPara.makeOneByt() before each audio send and written as byte 2 of the
	 * audio header.
	 */
	public static byte PHZ = 0x02;
	public final int OK = 0;
	public final int FAIL = 1;
	/**
	 * deleParaConfig sets this back to true after clearing the stored audio parameters.
	 */
	public boolean showHintDlg = true;
	public boolean swithCloseBlue = true;
	public static final int NO_INTERNET = 1;
	public boolean testSpeedFlag =true;
	/** 退出自动测试线程*/
	public static boolean quitAutoTest = false;
	/**
	 * 设备插入后是否已收到SnNo回复的标志
	 */
	public static boolean snNoRecved = false;
	
	/**
	 * Read by runnableWaitSNo and runnableWaitSwipeCardAck. When either fires with this set, it
	 * clears the flag and waits one more round instead of acting. ResetRecvStatus and SendReadNo2
	 * also clear it.
	 */
	public static boolean resendFlag = false;
	/**
	 * Holds the text of the last validation failure, set by several Send* methods before they
	 * return -1. It is never cleared on success, so it may describe an earlier call.
	 */
	public static String errMsg = "";
	/**
	 * SendSwipeCard2 clears it before sending; runnableWaitSwipeCardAck sends the saved swipe
	 * command again while it stays false.
	 */
	public static boolean recvedSwipeCardAck = false;
	/**
	 * Set by BigBufStop and reset at the start of BigBufSend and UpdatePBOCPara. waitRecv and the
	 * big-buffer thread return as soon as they see it, without posting any finish message.
	 */
	private static boolean stopSendBigBuf = false;
	/**
	 * Bluetooth frame counter, written by makeBlueToothPak as a 4-byte big-endian number. It
	 * advances for every frame whose command byte is not 1, and getSendSeqNo and
	 * SendPakWithOutConfirm report it minus one.
	 */
	static int sendPakSeq = 0;
	
	static int recvSeqNo2;
	
	public final byte USER_INPUT_CELLPHONE = 0x01;
	public final byte USER_INPUT_BANKCARD = 0x00;

	public final int ERR_BLUETOOTH_NOT_CONNECTED = 1;
	public final int ERR_DEVICE_NOT_PLUGIN = 2;

	// 选择解码模式
	public static final int	MODE_VOC					= 0;										// 纯音频模式
	/**
	 * Start accepts these MODE_* values and maps MODE_VOC to COMM_VOC and MODE_BLUE to COMM_BLUE.
	 * The two families share numbers but feed different methods.
	 */
	public static final int	MODE_BLUE					= 1;										// 混合模式，发送蓝牙，接收音频

	// 选择连接音频模式还是蓝牙模式
	public static final int	COMM_VOC					= 0;
	/**
	 * Values for commMode; SendPakWithOutConfirm, SendTestData, DataReceived, getReceivedData and
	 * getRecvSeqNo all branch on it.
	 */
	public static final int	COMM_BLUE					= 1;

	/**
	 * Application listener. setWnd and onStart fill it by casting the Context to PosEvent, init2
	 * takes it as an argument, and mHnd checks it for null before each call.
	 */
	public static PosEvent mFskEvent;
	/**
	 * Listener for big-buffer progress and completion, stored by UploadPBOCPara and called only
	 * from mHnd.
	 */
	private static BigDataListener mbigDataEvent;
	/**
	 * Listener stored by UpdatePBOCPara and called from mHnd with the result code posted by
	 * pbocSendMsg.
	 */
	private static OnUpdatePBOCParaListener mUpdatePBOCCertListener;
	private static String deviceNo;
	/**
	 * Matches the 512-byte buffers that the Send* builders allocate. Parameters that push a write
	 * past 512 bytes throw ArrayIndexOutOfBoundsException rather than being cut.
	 */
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

	/**
	 * Result codes. The big-buffer and PBOC-update threads post ERR_TIME_OUT, ERR_BIG_DATA_CRC and
	 * ERR_NO_CERT_DATA through mHnd, and SendZuHe returns 10, this list's
	 * ERR_CMD_NOT_SURPPORT_IN_ZUHE, for an unsupported step.
	 */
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
	/**
	 * Equals 0x16, the result byte for which Parse reads a length-prefixed error block in place of
	 * fields.
	 */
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
	/**
	 * Passed to SendSwipeCard2 as desmode; SendSwipeCard always uses DES_TRACK_ALL.
	 */
	public static final byte	DES_TRACK_LAST8_BYTES			= 0x01;
	public static final byte	DES_TRACK_ALL					= 0x02;

	// IC磁 卡的来源。
	public static final int	IC_SRC_LKT						= 0;
	/**
	 * icsrc values. SendReadTermAndMerchNo and SendSaveMerchAndTermNo send them as a whole byte,
	 * while makeKeyIndex and SendUpdateKey shift them left by six into one byte.
	 */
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
	/**
	 * The CMD_* codes here and above go in byte 1 of each command frame, after the class byte 0. A
	 * command byte of 1 (CMD_TEST_BLUETOOTH_ALIVE) is the one case where makeBlueToothPak does not
	 * advance sendPakSeq.
	 */
	public static final byte	CMD_BLUETOOTH_CONNECTD			= 0x2;
	public static final byte	CMD_TEST_BLUETOOTH_ALIVE_ACK	= 0x20;
	/**
	 * SendZuHe accepts only CMD_SWIPECARD, CMD_INPUTPASS, CMD_INPUTMONEY, CMD_SHOWMONEY,
	 * CMD_USER_INPUT and CMD_CAL_MAC as steps.
	 */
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
	 * CMD_TEST_PAK and CMD_TEST_DOG share the value 0x6B, so a command byte alone cannot tell them
	 * apart.
	 */
	public static final byte  CMD_TEST_PAK = (byte)0x6B;
	public static final byte  CMD_TEST_DOG = (byte)0x6B;
	public static final byte  CMD_READ_NO = (byte)0x0E;
	/**
	 * SendZuHe checks steps against this value, 19, while SendCalMac sends CMD_CAL_MAC2, which is
	 * 22.
	 */
	public static final byte  CMD_CAL_MAC =(byte) 19;//0x13
	
	/**
	 * Differs from CMD_SHOWMONEY (10), which is the value SendZuHe accepts as a step.
	 */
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
	 * FIELD_* values are the tags Parse switches on. Each reply field is a tag byte, a length and
	 * the value, and a tag Parse has no case for makes the whole parse return null.
	 */
	public static final int FIELD_PAN						= 22;
	public static final int FIELD_TRADE_TYPE                 = 23;
	public static final int FIELD_TRADE_CARD_TYPE            = 24;
	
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
	/**
	 * The only tag whose length Parse reads as two big-endian bytes; every other field has a
	 * one-byte length.
	 */
	public static final byte FIELD_POS_PARA               = 0x1b;
	
	/**
	 * Parse needs at least four bytes in this field and reads the first four as a little-endian
	 * size, as PosData.showRes also does.
	 */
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
	/**
	 * Set by openPlayDev from AudioTrack.getMinBufferSize and used as the write chunk size in
	 * every play loop.
	 */
	private static int mOutBufSize = 0;
	
	/**
	 * Keyed by maker and model joined with an underscore, the same key that
	 * isPhoneInProgramTestList looks up.
	 */
	private static HashMap<String, fskPara> Mobiles = new HashMap<String, fskPara>();
	/** 主Activity指针*/
	public Context mCurActivity;
	
	public static final byte FIELD_BIGDATA 					= 0x21;
	public static final byte FIELD_BIGDATA_ID 				= 0x23;
	public static final byte FIELD_BIGDATA_CRC 				= 0x24;
	public static final byte FIELD_BAT_LEFT 				= 0x25;
    public static final byte FIELD_USER_PDNO	= 0x26;
	/**
	 * Set by a send just before its play thread starts and read by that thread afterwards, so a
	 * second send begun in between changes the first one's delay.
	 */
	int sendDelayMs;
	
	 public static final byte FIELD_MISS_PAK                         = (byte)0x22;
	    
	   /**
	    * Record buffer allocated by OpenRecDev, with PRE_BUF_SIZE spare shorts ahead of the
	    * samples.
	    */
	   private short[]	 mRecvFskBuf	;   
	/**
	 * Message codes handled by mHnd; FSK_LOG carries log text for PosEvent.OnLogInfo.
	 */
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
	
	/**
	 * Success codes. SUCC_SAVE_CERT_PARA and SUCC_SAVE_BANK_PARA go out through pbocSendMsg, and
	 * SUCC_SAVE_BIG_DATA goes out through sendFinish.
	 */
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
    /**
     * Headset-plug receiver shared by hookMicPlugDetext and hookMicPlugDetext2; its static
     * registed flag keeps it registered at most once.
     */
    static HeadPhoneService mHeadPhoneService = null;
    /**
     * Singleton created by init or init2. getObj returns it and is null before either runs, so the
     * static helpers that call getObj need one of them first.
     */
    private static HXPos _self = null;
    private AudioRecord mDevRec = null;
	private AudioTrack mDevTrk = null;
    
    /**
     * Posted when the terminal is plugged in or pulled out, and forwarded by mHnd as
     * OnPosConnect(true) or OnPosConnect(false).
     */
    public static final int MSG_POS_PLUGGED = 20;
    public static final int MSG_POS_UNPLUGGED = 21;
	
	/** 显示对话框*/
    public ProgressDialog mpDialog;
    
	/**
	 * F2F_AUTOTEST_MSG carries auto-test text from logAutoTest to the progress dialog; the texts
	 * close and fail dismiss the dialog instead.
	 */
	public static final int F2F_AUTOTEST_OK				= 1;
	public static final int F2F_AUTOTEST_FAIL				= 3;
	public static final int F2F_AUTOTEST_MSG				= 4;
	public static final int F2F_ERROR					    = 5;

	/**
	 * Start has no branch for this value, so it skips setting commMode and goes on to open the
	 * audio devices.
	 */
	public static final int MODE_BLUE_CLEARCONNECITON_THEN_CONNECT 	= 2;
	/**
	 * For this value Start launches BlueConnService and returns true at once.
	 */
	public static final int MODE_BLUE_RUN_IN_SERVICE 									= 3;	
	
	
	/**
	 * Static, so the mode is shared by every path that calls getCommMode or reads commMode
	 * directly.
	 */
	private static int commMode=COMM_VOC;
	/**
	 * While true, mHnd drops MSG_RECV_STATUS_OK. SendReadNo sets it during each parameter attempt
	 * and clears it before posting a reply.
	 */
	public static boolean blockRecv = false;
	// 解码用的长度
	private int	mRecBufSize	;

    // 定义一些变量
    public ISO8583 req, ret;
	public String TradeMoney;
	public String TradeCardNo;
	
	/**
	 * Keeps Start's record loop running; close and closeRec clear it, and the loop then calls
	 * CloseDev. SendReadNo also checks it to decide whether to keep trying parameter sets.
	 */
	private boolean mMainThreadRunning = false;
	
	
	
	/**
	 * Volume read by MaxVolumn before it raises the stream, and put back by restoreVolum.
	 */
	private int mLastVol;
	/**
	 * Single encoder shared by all sends. Its sdata and bufpos, read live by every play loop here,
	 * hold the most recently encoded frame.
	 */
	public F2fEncoder mFskEncode = new F2fEncoder();
    //接收音频命令的FSK解码器
	public F2fDecoder mFskDecode = new  F2fDecoder();
	
	/**
	 * Gates SendF2FRawDataWithOutConfirm, waitRecv and the big-buffer thread, which refuse to send
	 * or stop while it is false.
	 */
	public boolean headPhonePluged = false;
	
	public static final byte[] gVocDataMacKey ={0, 0, 0, 0, 0, 0, 0, 0};
	
	// 读取序列号的等待与重发
	Handler hndReadNo = new Handler();
	/**
	 * Waits for a serial-number reply. If none has arrived and resendFlag is set, it clears the
	 * flag and checks again 5 seconds later; otherwise it starts StartAutoTest3 to try the preset
	 * parameter sets.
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
	/**
	 * Set while SendReadNo's thread runs so that a second call returns -1; every exit path of that
	 * thread clears it.
	 */
	private boolean ThreadSendReadNoRunning = false;
	
	// 刷卡命令的等待应答与重发
	byte[] reSendSwipeCardCmd = new byte[512];
	/**
	 * Length of the command saved in reSendSwipeCardCmd by SendSwipeCard2.
	 */
	int reSendSwipeCardCmdPos = 0;
	Handler hndSwipeCard = new Handler();
	/**
	 * Same pattern as runnableWaitSNo, with a 4-second wait. While no swipe acknowledgement has
	 * come, a set resendFlag buys one more wait; otherwise the saved swipe command is sent again.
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
	/**
	 * Type digits for BigBufSend's request; UploadPBOCPara passes 2, the value of BIGBUF_BANKPARA.
	 */
	public static final int BIGBUF_CERT = 1;
	public static final int BIGBUF_BANKPARA = 2;
	/**
	 * Values of bigBufSendSucc as returned by BigBufGetSendStatus. BigBufSend sets 1 while
	 * running, 0 on success and 2 on failure.
	 */
	public static final int BIG_DATA_SENDOK = 0;
	public static final int BIG_DATA_SENDING = 1;
	public static final int BIG_DATA_SENDFAIL = 2;
	/**
	 * Command byte given to UpdatePBOCPara. 31 selects the certificate request; any other value
	 * selects the bank-parameter request.
	 */
	private byte updatePBOCParaType;
	/**
	 * Entries queued by UpdatePBOCAddPara and UpdatePBOCAddBankPara and packed by UploadPBOCPara;
	 * the list size also sets UpdatePBOCPara's reply timeout.
	 */
	private ArrayList<byte[]> PBOCCertOrAIDList=new ArrayList<byte[]>();
	/**
	 * bigBufPakCnt is the packet count computed by BigBufSend, bigBufPakSeq the index of the last
	 * packet sent, and bigBufSendSucc the status.
	 */
	private int bigBufPakSeq,bigBufPakCnt,bigBufSendSucc;
	/**
	 * bigBuf is the buffer being uploaded. bigDataCRC is the running 8-byte XOR of its packets,
	 * compared with the checksum the device returns.
	 */
	private byte[] bigBuf,bigDataCRC=new byte[8];
	/**
	 * Packet payload size. 304 is 38 times 8, so each packet starts on an 8-byte boundary of
	 * bigBuf and the per-packet XORs in calBigDataCRC add up to the XOR of the whole buffer in
	 * 8-byte columns.
	 */
	final int blockSize = 304;
    public static PBOC pboc=PBOC.getObj();
	int bigBufType;
	
	/** 测试前的音频参数备份*/
	fskPara2 vpBak = new fskPara2();
	
	
	/**
	 * Creates the recording and debug directories and the fskPara config directory; init and init2
	 * construct the singleton through it once.
	 */
	public HXPos(){
		
		RecordPCM.createDir("//mnt//sdcard//hxerrpcm");
		RecordPCM.createDir("//mnt//sdcard//hxdebug");
		RecordPCM.createDir(fskPara.getCfgDir());
	}
    
    
 
    
    /**
     * Clears every key in the hxfskpara preferences and sets showHintDlg; needs mCurActivity.
     * haveVocCommParaConfigFile reads the same preferences.
     */
    public void deleParaConfig()
    {
    	SharedPreferences settings= mCurActivity.getSharedPreferences("hxfskpara", 0);  
   	 SharedPreferences.Editor editor = settings.edit();
   	 editor.clear().commit();
   	 showHintDlg=true;
    }
    
    /**
     * Writes the current fskPara values through fskPara.saveCfgFile; the auto-tests and
     * saveVocPara call it once parameters are accepted.
     */
    public void saveParaToIni()
    {
    	fskPara.saveCfgFile();
    	
    }
    
/**
 * Reports whether hxfskpara holds a phoneBit entry, using 99999 as the not-found default. A stored
 * value of exactly 99999 is also read as missing.
 */
public boolean haveVocCommParaConfigFile()
{
	 SharedPreferences settings= mCurActivity.getSharedPreferences("hxfskpara", 0);  
     int res=settings.getInt("phoneBit", 99999);
     if(res==99999)
    	 return false;
     else return true;
	
}
    
   /**
    * Loads the fskPara values through fskPara.readCfgFile.
    */
   public void readParaFromIni()
   {
	   fskPara.readCfgFile();
	   
   }
   
   
   /**
    * Static handler that turns messages posted from worker threads into listener calls. The
    * no-argument Handler binds to the Looper of the thread that first initialises this class, so
    * listener callbacks run there.
    */
   public static final Handler mHnd = new Handler() 
   {
   @Override
	public void handleMessage(Message msg)
	{
   	 switch (msg.what) 
       {
       	case MSG_RECV_STATUS_OK://交易系统状态返回
       		// Terminal data reaches onRecvData(0, data) only when neither parameter adaptation
       		// (blockRecv) nor an auto-test (testFlag) is running.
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
       	case F2F_AUTOTEST_MSG:
       	{
       		String info = (String) msg.obj;
       		// Uses _self.mpDialog, so this message needs a dialog made by StartAutoTest or
       		// StartAutoTest2. close and fail dismiss the dialog; any other text becomes its
       		// message.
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
       		// Exceptions from building the dialog, such as a Context that cannot show windows, are
       		// dropped.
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
       		// A receive error reaches the listener as onRecvData with code 1 and no data.
       		if(mFskEvent!=null)
       			mFskEvent.onRecvData(1,null);
       		break;
       	case MSG_CLOSE_VOC_DEVICE:
       		// Releases both audio devices on the handler thread; a later send or Start reopens
       		// them.
       		getObj().CloseDev();
       		break;
       	case MSG_UPDATE_PBOC_CERT:
       		if(mUpdatePBOCCertListener!=null)
       			mUpdatePBOCCertListener.onFinish(msg.arg1);
       		break;
       	case MSG_BIG_DATA_FINSIH:
       		if(mbigDataEvent!=null)
       			mbigDataEvent.OnFinish(msg.arg1);
       		break;
       	case MSG_BIG_DATA_PROGRESS:
       		if(mbigDataEvent!=null)
       			mbigDataEvent.OnProgress(msg.arg1, msg.arg2);
       		break;
       	default:
       		break;
       }
   }
};



  /**
   * Asks the server at the paraUrl setting for audio parameters for this phone, sending maker and
   * model URL-encoded as user and pass. Returns 0 on a SUCC reply, 2 on any other first line, and
   * 1 on an exception, including a null maker or model when getPhoneType was not called.
   */
  public int readParaFromInternet()
  {
    HttpClient httpClient = new DefaultHttpClient();
    HttpGet httpget = new HttpGet();
    URI uri;
    BufferedReader breader;
    HttpResponse response;
    int ret=0;
  	try
    {
  		String urlFormat="%sLogIn?user=%s&pass=%s";
  		// 参数服务器地址取自设置 "hxsetting" 的 "paraUrl"，按手机厂商与型号登录
  		uri = new URI(String.format(urlFormat, mCurActivity.getSharedPreferences("hxsetting", 0).getString("paraUrl", ""), URLEncoder.encode(mPhoneCmp, "UTF-8"), URLEncoder.encode(mPhoneMod, "UTF-8")));
  		httpget.setURI(uri);
      response = httpClient.execute(httpget);
      breader = 
                  new BufferedReader(new InputStreamReader(response
                      .getEntity().getContent()));
      System.getProperty("line.seperator");//取得系统的换行符
      
      String str=breader.readLine();
      if(str!=null&&str.equals("SUCC")) //登陆成功
      {
        // After SUCC, each parameter assignment is preceded by a readLine that must return
        // non-null. A line that is not an integer throws and the method returns 1, possibly after
        // some fields were already set.
        if(breader.readLine()!=null) fskPara.recHZ=Integer.parseInt(breader.readLine());
        if(breader.readLine()!=null) fskPara.playHZ=Integer.parseInt(breader.readLine());
        if(breader.readLine()!=null) fskPara.DevSendBit0Cnt=Integer.parseInt(breader.readLine());
        if(breader.readLine()!=null) fskPara.PhoneSendBit0Cnt=Integer.parseInt(breader.readLine());
        if(breader.readLine()!=null) fskPara.QdmLen=Integer.parseInt(breader.readLine());
        breader.readLine();//allPrb 先跳过
        breader.close();
      }
      else
      {
        breader.close();
        ret=2;
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      ret=1;
    }
		return ret;

	}
	/**
	 * Reports the current nine audio parameters for this phone to the same server. Returns 0 only
	 * when the first reply line is SUCC, otherwise 1.
	 */
	public int saveParaToInternet()
	{
		HttpClient httpClient = new DefaultHttpClient();
	    HttpGet httpget = new HttpGet();
	    URI uri;
	    BufferedReader breader;
	    HttpResponse response;
	    int ret=0;
		try
	    {
			String urlFormat="%sLogIn?user=%s&pass=%s&para=%s";
			// The para value joins nine fields with '-' in the order saveVocPara splits them back:
			// PhoneSendBit0Cnt, DevSendBit0Cnt, QdmLen, wmLen, posQDMLen, posWMLen, LBCnt,
			// MaxMinCnt, volumn.
			uri = new URI(String.format(urlFormat, mCurActivity.getSharedPreferences("hxsetting", 0).getString("paraUrl", ""), URLEncoder.encode(mPhoneCmp, "UTF-8"), URLEncoder.encode(mPhoneMod, "UTF-8"),
					fskPara.PhoneSendBit0Cnt + "-" + fskPara.DevSendBit0Cnt + "-" + fskPara.QdmLen + "-" + fskPara.wmLen + "-" + fskPara.posQDMLen + "-" + fskPara.posWMLen + "-" + fskPara.LBCnt + "-" + fskPara.MaxMinCnt + "-" + fskPara.volumn));
			httpget.setURI(uri);
			response = httpClient.execute(httpget);
			breader = 
	                    new BufferedReader(new InputStreamReader(response
	                        .getEntity().getContent()));
	        System.getProperty("line.seperator");//取得系统的换行符
	        
	        String str=breader.readLine();
	        if(str!=null&&str.equals("SUCC")) 
	        {
	           breader.close();
	        }
	        else
	        {
	          breader.close();
	          ret=1;
	        }
	    }
	    catch(Exception e)
	    {
	      e.printStackTrace();
	      ret=1;
	    }
		return ret;
		
	}
	/**
	 * True when Mobiles has an entry for maker_model. mPhoneCmp and mPhoneMod must already be set
	 * by getPhoneType or setTestedPhoneVocPara, otherwise the key contains null.
	 */
	public boolean isPhoneInProgramTestList()
	{
		if(Mobiles.get(mPhoneCmp+"_"+mPhoneMod)!=null)
			return true;
		return false;
	}
	/**
	 * Posts the text as F2F_AUTOTEST_MSG so that mHnd updates the auto-test dialog on its own
	 * thread rather than on the test thread.
	 */
	private void logAutoTest(String txt)
	{
    	Message msg=new  Message();
    	msg.what=F2F_AUTOTEST_MSG;msg.obj=txt;
    	mHnd.sendMessage(msg);
	}
	/**
	 * Caches the upper-cased maker and model and the release string in the static fields, and
	 * returns them joined by '~', as MAKER~MODEL~release.
	 */
	public static  String getPhoneType()
	{
		mPhoneCmp=android.os.Build.MANUFACTURER.toUpperCase();
		mPhoneMod=android.os.Build.MODEL.toUpperCase();
		mAndroidVer=android.os.Build.VERSION.RELEASE;
		return mPhoneCmp+"~"+mPhoneMod+"~"+mAndroidVer;
	}
	/**
	 * Parses exactly nine '-'-separated values in the order saveParaToInternet writes them, stores
	 * them in fskPara and saves. For example, 16-16-1200-400-800-400-2-3-0.8 sets PhoneSendBit0Cnt
	 * to 16 and volumn to 0.8. Any other field count returns false with no change. A non-numeric
	 * field throws NumberFormatException out of the method after the earlier fields were assigned.
	 */
	public boolean saveVocPara(String spara)
	{
		boolean ok=false;
		String []param=spara.split("-");
		if(param.length==9)
		{
			fskPara.PhoneSendBit0Cnt=Integer.parseInt(param[0]);
			fskPara.DevSendBit0Cnt=Integer.parseInt(param[1]);
			fskPara.QdmLen=Integer.parseInt(param[2]);
			fskPara.wmLen=Integer.parseInt(param[3]);
			fskPara.posQDMLen=Integer.parseInt(param[4]);
			fskPara.posWMLen=Integer.parseInt(param[5]);
			fskPara.LBCnt=Integer.parseInt(param[6]);
			fskPara.MaxMinCnt=Integer.parseInt(param[7]);
			fskPara.volumn=(float) Double.parseDouble(param[8]);
			saveParaToIni();
			ok=true;
		}
		return ok;
	}
	//设置已经测试过的型号的发送参数
	public boolean setTestedPhoneVocPara()
	{
		// Applies a built-in table of audio settings keyed by the upper-cased build maker and
		// model, overwriting only the fields an entry lists, and returns true when an entry
		// matched. init reads the saved config only when this returns false.
		mAndroidVer=android.os.Build.VERSION.RELEASE;
		dlog("voc", "android ver="+mAndroidVer);
		mPhoneCmp=android.os.Build.MANUFACTURER.toUpperCase();
		mPhoneMod=android.os.Build.MODEL.toUpperCase();
		dlog("voc", mPhoneCmp+"_"+mPhoneMod);
		boolean ok=true;
		// Prefix matches check that the model is strictly longer than the prefix before taking the
		// substring, so a model equal to the bare prefix does not match.
		if(mPhoneCmp.equals("MEIZU"))
		{
			if(mPhoneMod.equals("M030"))
			{
				fskPara.PhoneSendBit0Cnt=24;
				fskPara.DevSendBit0Cnt=8;
				fskPara.posQDMLen=1600;
			}
			else ok=false;
		}
		else if(mPhoneCmp.equals("GIONEE"))
		{
			if(mPhoneMod.equals("GN709L"))
			{
				fskPara.PhoneSendBit0Cnt=12;
				fskPara.DevSendBit0Cnt=24;
			}
			else ok=false;
		}
		else if(mPhoneCmp.equals("SAMSUNG"))
		{
			if(mPhoneMod.equals("SM-N9100"))
			{
				fskPara.QdmLen=800;
			}
			else if(mPhoneMod.length()>8&&mPhoneMod.substring(0, 8).equals("GT-I9082"))
			{
				fskPara.DevSendBit0Cnt=8;
			}
			else if(mPhoneMod.equals("SM-G7108"))
			{
				fskPara.PhoneSendBit0Cnt=24;
				fskPara.DevSendBit0Cnt=8;
			}
			else if(mPhoneMod.equals("SM-G9200"))
			{
				fskPara.PhoneSendBit0Cnt=16;
				fskPara.QdmLen=1600;
				fskPara.DevSendBit0Cnt=16;
				fskPara.posQDMLen=1200;
			}
			else if(mPhoneMod.length()>6&&mPhoneMod.substring(0, 6).equals("GT-N71"))
			{
				fskPara.QdmLen=1600;
				fskPara.DevSendBit0Cnt=12;
			}
			else if(mPhoneMod.length()>6&&mPhoneMod.substring(0, 6).equals("GT-I95"))
			{
				fskPara.QdmLen=1600;
				fskPara.PhoneSendBit0Cnt=24;
				fskPara.DevSendBit0Cnt=24;
			}
			else ok=false;
		}
		else if(mPhoneCmp.equals("XIAOMI"))
		{
			// This maker's DevSendBit0Cnt is set before the model checks, so it stays 16 even when
			// no model matches and the method returns false.
			fskPara.DevSendBit0Cnt=16;
			if(mPhoneMod.equals("MI 3"))
			{
				fskPara.DevSendBit0Cnt=16;
				fskPara.PhoneSendBit0Cnt=16;
			}
			else if(mPhoneMod.equals("MI 3W"))
			{
				fskPara.DevSendBit0Cnt=16;
			}
			else if(mPhoneMod.length()>5&&mPhoneMod.substring(0, 5).equals("HM 1S"))
			{
				fskPara.DevSendBit0Cnt=24;
			}
			else if(mPhoneMod.equals("2014811")||mPhoneMod.equals("2014812")||mPhoneMod.equals("2014813"))
			{
				fskPara.DevSendBit0Cnt=24;
				fskPara.PhoneSendBit0Cnt=24;
				fskPara.QdmLen=1200;
				fskPara.posQDMLen=800;
			}
			else ok=false;
		}
		else if(mPhoneCmp.equals("LENOVO"))
		{
			if(mPhoneMod.equals("LENOVO A560"))
			{
				fskPara.DevSendBit0Cnt=24;
			}
			else if(mPhoneMod.equals("LNV-LENOVO A780E"))
			{
				fskPara.PhoneSendBit0Cnt=12;
				fskPara.boxing=1;
			}
			else if(mPhoneMod.equals("LENOVO S650"))
			{
				fskPara.DevSendBit0Cnt=24;
			}
			else if(mPhoneMod.equals("LENOVO A770E"))
			{
				fskPara.DevSendBit0Cnt=24;
			}
			else if(mPhoneMod.length()>11)
			{
				mPhoneMod.substring(0,11).equals("LENOVO K30");
				ok=false;
			}
			else ok=false;
		}
		else if(mPhoneCmp.equals("HTC"))
		{
			if(mPhoneMod.equals("HTC D516T"))
			{
				fskPara.QdmLen=300;
			}
			else if(mPhoneMod.equals("HTC T327T"))
			{
				fskPara.PhoneSendBit0Cnt=12;
			}
			else if(mPhoneMod.equals("HTC DESIRE CDMA"))
			{
				fskPara.DevSendBit0Cnt=8;
			}
			else if(mPhoneMod.equals("HTC M8SD")||mPhoneMod.equals("HTC M8W")||mPhoneMod.equals("HTC D816T"))
			{
				fskPara.QdmLen=1600;
				fskPara.posQDMLen=1200;
				fskPara.PhoneSendBit0Cnt=24;
				fskPara.DevSendBit0Cnt=24;
			}
			else if(mPhoneMod.equals("HTC M8ST"))
			{
				fskPara.QdmLen=800;
				fskPara.posQDMLen=800;
				fskPara.PhoneSendBit0Cnt=24;
				fskPara.DevSendBit0Cnt=24;
			}
			else //其余HTC型号
			{
				fskPara.QdmLen=1600;
				fskPara.posQDMLen=1200;
				fskPara.PhoneSendBit0Cnt=24;
				fskPara.DevSendBit0Cnt=24;
			}
		}
		else if(mPhoneCmp.equals("HUAWEI"))
		{
			if(mPhoneMod.equals("HUAWEI C8826D"))
			{
				fskPara.DevSendBit0Cnt=8;
				fskPara.posQDMLen=800;
			}
			else if(mPhoneMod.equals("HUAWEI G510-0010"))
			{
				fskPara.DevSendBit0Cnt=12;
				fskPara.PhoneSendBit0Cnt=6;
			}
			else if( mPhoneMod.length()>11&& mPhoneMod.substring(0,11).equals("HUAWEI P7-L"))
			{
				fskPara.PhoneSendBit0Cnt=16;
			}
			else if(mPhoneMod.equals("G620-L75")||mPhoneMod.equals("HUAWEI Y516-T00")||mPhoneMod.equals("HUAWEI C8816"))
			{
				fskPara.DevSendBit0Cnt=24;
			}
			else if(mPhoneMod.equals("HUAWEI HN3-U01"))
			{
				fskPara.PhoneSendBit0Cnt=12;
			}
			else ok=false;
		}
		else if(mPhoneCmp.equals("YULONG"))
		{
			// Some makers match on the maker alone: any model gets these values and the method
			// returns true.
			fskPara.DevSendBit0Cnt=16;
		}
		else if(mPhoneCmp.equals("COOLPAD"))
		{
			if(mPhoneMod.equals("COOLPAD 9976A"))
			{
				fskPara.DevSendBit0Cnt=16;
				fskPara.PhoneSendBit0Cnt=12;
				fskPara.volumn=(float) 0.8;
			}
			else if(mPhoneMod.equals("COOLPAD 8297"))
			{
				fskPara.DevSendBit0Cnt=16;
			}
			else if(mPhoneMod.equals("COOLPAD 8675-FHD"))
			{
				fskPara.DevSendBit0Cnt=24;
			}
			else ok=false;
		}
		else if(mPhoneCmp.equals("ZTE"))
		{
			if(mPhoneMod.equals("ZTE N799D"))
			{
				fskPara.DevSendBit0Cnt=12;
				fskPara.PhoneSendBit0Cnt=6;
				fskPara.volumn=0.6666667F;
			}
			else if(mPhoneMod.equals("ZTE Q705U"))
			{
				fskPara.DevSendBit0Cnt=16;
				fskPara.PhoneSendBit0Cnt=12;
				fskPara.volumn=0.6666667F;
			}
			else ok=false;
		}
		else if(mPhoneCmp.equals("NUBIA"))
		{
			if(mPhoneMod.equals("NX40X"))
			{
				fskPara.DevSendBit0Cnt=12;
			}
			else ok=false;
		}
		else if(mPhoneCmp.equals("OPPO"))
		{
			if(mPhoneMod.equals("R809T"))
			{
				fskPara.DevSendBit0Cnt=16;
			}
			else ok=false;
		}
		else if(mPhoneCmp.equals("BBK"))
		{
			fskPara.DevSendBit0Cnt=16;
			fskPara.posQDMLen=800;
		}
		else if(mPhoneCmp.equals("ALPS"))
		{
			fskPara.DevSendBit0Cnt=16;
			fskPara.posQDMLen=800;
		}
		else if(mPhoneCmp.equals("OPPO"))//OPPO已在上面处理，此分支不会执行
		{
			if(mPhoneMod.equals("R830"))
			{
				fskPara.DevSendBit0Cnt=8;
				fskPara.posQDMLen=300;
			}
		}
		else
		{
			ok=false;
		}
		return ok;
	}
	/**
	 * Writes to the Android log under the tag hxpos when debug is on; unlike dlog, it posts
	 * nothing to mHnd.
	 */
	public static void logcat(String what)
	{
		if(!debug)return;
		Log.i("hxpos",what);
		String tmp=System.currentTimeMillis()+what;
	}
	/**
	 * Logs the text, then posts it to mHnd as FSK_LOG. A millisecond timestamp is prefixed, its
	 * first six characters are dropped and the result is capped at 40 characters. With a 13-digit
	 * time, the listener sees the last 7 digits followed by at most 33 characters of what. The
	 * where argument is not used.
	 */
	public static void dlog(String where,String what)
	{
		if(!debug)return;
		Log.i("hxpos",what);
		String tmp=System.currentTimeMillis()+what;
    	Message msg=new  Message();
    	msg.what=FSK_LOG;msg.obj=tmp.substring(6,tmp.length()>=46?46:tmp.length());
    	mHnd.sendMessage(msg);
	}

	/**
	 * Logs under the caller's tag and posts at most the first 80 characters to the listener as
	 * FSK_LOG.
	 */
	public static void Log3(String where,String what)
	{
		if(!debug)return;
		Log.i(where,what);
    	Message msg=new  Message();
    	msg.what=FSK_LOG;msg.obj=what.substring(0,what.length()>=80?80:what.length());
    	mHnd.sendMessage(msg);
	}
	/**
	 * Posts the text unchanged as FSK_LOG, even with debug off.
	 */
	public static void info(String txt) {
    	Message msg=new  Message();
    	msg.what=FSK_LOG;msg.obj=txt;
    	mHnd.sendMessage(msg);
		
	}

	/**
	 * Sets the music stream to the maximum volume times fskPara.volumn, truncated; a maximum of 15
	 * with volumn 0.8 gives 12. The auto-tests call it after each volume step. It returns early
	 * when no Context is set and needs getObj to be non-null.
	 */
	public void AdjustVolumn()
	{
    	if(!(getObj().mCurActivity!=null))
    		return;
		AudioManager mAudioManager = (AudioManager) getObj().mCurActivity.getSystemService(Context.AUDIO_SERVICE);
    	int vol=mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	
		vol*=fskPara.volumn;
    	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
	}
    /**
     * Saves the current music volume in mLastVol for restoreVolum, then applies the same scaled
     * volume as AdjustVolumn. With a maximum of 15 and volumn 0.6666667, the product truncates to
     * 10.
     */
    public void MaxVolumn(Context ctx)
    {
		AudioManager mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		mLastVol=mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		dlog("voc", "phone's vol is "+mLastVol);
    	int vol=mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    	dlog("voc", "phone's max vol is "+vol);
    	vol*=fskPara.volumn;
    	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
    }
	
	/**
	 * Rebinds the singleton to a new Context, which must implement PosEvent or the cast throws
	 * ClassCastException. In audio mode it hooks headset-plug events; otherwise it hands the
	 * Context to BlueConn. It uses _self, so init or init2 must have run.
	 */
	public void setWnd(Context ctx)
	{
		_self.mCurActivity=ctx;
		mFskEvent=(PosEvent)ctx;
		TPos.getObj().mCtx=ctx;
		if(getCommMode()==COMM_VOC)
		{
			hookMicPlugDetext(ctx);
		}
		else
		{
			BlueConn.getObj().setWnd(ctx);
		}
		
	}
	/**
	 * Returns the singleton, which is null until init or init2 has run.
	 */
	public static HXPos getObj()
	{

		return _self;
	}
    
	/**
	 * Registers the shared headset-plug receiver on the application context once; the PosEvent
	 * argument is not used. Unlike hookMicPlugDetext, it does not re-post MSG_POS_PLUGGED when
	 * already registered.
	 */
	private void hookMicPlugDetext2(Context ctx,PosEvent ev) {
		if(mHeadPhoneService==null)
			mHeadPhoneService=new HeadPhoneService();
		if(!mHeadPhoneService.registed)
		{
	        IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
	        ctx.getApplicationContext().registerReceiver(mHeadPhoneService,  intentFilter);
			mHeadPhoneService.registed=true;
		}
		
	}
	/**
	 * Sets up the singleton with an explicit listener. It applies the built-in phone table, scales
	 * the volume from it, records the mode, binds BlueConn in Bluetooth mode and hooks
	 * headset-plug events. Unlike init, it never reads the saved config file.
	 */
	public static HXPos init2(PosEvent ev,Context ctx,int mode) {
		if(_self==null)
		{
			_self=new HXPos();
			PBOC_DownPara.getObj().ReadDefaultPara();
		}
		_self.mCurActivity=ctx;
		_self.setTestedPhoneVocPara();
		_self.MaxVolumn(ctx);
		commMode=mode;
		if(commMode==COMM_BLUE)
			BlueConn.getObj().setWnd(ctx);
		
		getPhoneType();
        mFskEvent=ev;
        _self.hookMicPlugDetext2(ctx,ev);
        return _self;
	}
	
	/**
	 * Sets up the singleton. It binds the Context through setWnd before commMode takes mode, so
	 * setWnd branches on the mode from an earlier call (COMM_VOC at first). The saved config is
	 * read only when the built-in table has no entry for this phone and the file exists. MaxVolumn
	 * then uses whichever volumn results.
	 */
	public static HXPos init(Context ctx,int mode) {
		logcat("init called");
		if(_self==null)
		{
			_self=new HXPos();
			PBOC_DownPara.getObj().ReadDefaultPara();
			TPos.getObj().mCtx=ctx;
		}
		_self.setWnd(ctx);
		if(!_self.setTestedPhoneVocPara()&&fskPara.isCfgFileExists())
			fskPara.readCfgFile();//先看是不是有测试试参数，没有则采用保存的缺省参数
		_self.MaxVolumn(ctx);
		
		getPhoneType();
		commMode=mode;
		if(commMode==COMM_BLUE)
			BlueConn.getObj().setWnd(ctx);
		
        return _self;
	}

	/**
	 * recvData 1 means nothing received, while DataReceived treats 0 as a complete frame. Audio
	 * sends call this first so that a reply to an earlier command is not taken for the new one.
	 */
	public void ResetRecvStatus()
	{
		mFskDecode.recvData=1;
		
		resendFlag=false;
	}
    /**
     * Raw receive status from the decoder: 0 after a frame has arrived, 1 after ResetRecvStatus.
     */
    public int GetRecvStatus()
    {
    	return mFskDecode.recvData;
    }


    /**
     * Registers the headset-plug receiver on the application context when the static flag says it
     * is not registered. Creating a new receiver resets that flag first.
     */
    public void hookMicPlugDetext(Context ctx) {
		if(mHeadPhoneService==null)
		{
			mHeadPhoneService=new HeadPhoneService();
			mHeadPhoneService.registed=false;
		}
		if(!mHeadPhoneService.registed)
		{
	        IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
	        
	        ctx.getApplicationContext().registerReceiver(mHeadPhoneService,  intentFilter);
			mHeadPhoneService.registed=true;
		}
		else
		{
            // When already registered, a second hook only re-sends MSG_POS_PLUGGED if a headset is
            // plugged.
            if(getObj().headPhonePluged)
            	mHnd.sendEmptyMessage(MSG_POS_PLUGGED);	
		}
		
	}
	/**
	 * Unregisters from the application context, matching how the hooks registered, then drops the
	 * receiver and clears the static flag so that a later hook registers again; needs
	 * mCurActivity.
	 */
	public void unHookMicPlugDetect() {
		if(mHeadPhoneService!=null)
		{
			if(mHeadPhoneService.registed)
			{
		        mCurActivity.getApplicationContext().unregisterReceiver(mHeadPhoneService);  
			}
			mHeadPhoneService=null;
			HeadPhoneService.registed=false;
		}
	}
	/**
	 * Tries 44100 Hz, then 32000 Hz, mono 16-bit streaming playback, and keeps the first
	 * AudioTrack that initialises, recording its rate in fskPara.playHZ. Returns false when
	 * neither rate works. mOutBufSize ends as the minimum size for the last rate tried.
	 */
	private boolean openPlayDev()
	{
		boolean ok=true;
		
		int[] try_lst=new int[]{44100,32000};
		int i=0;
		for(i=0;i<try_lst.length;i++)
		{
			{
				mOutBufSize=AudioTrack.getMinBufferSize(try_lst[i], AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
				dlog("voc", "FSK SEND BUF="+mOutBufSize);
				mDevTrk=new AudioTrack(AudioManager.STREAM_MUSIC,try_lst[i],AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT,mOutBufSize,AudioTrack.MODE_STREAM);
			
				if(mDevTrk.getState()==AudioTrack.STATE_INITIALIZED)
				{
					fskPara.playHZ=try_lst[i];
					dlog("voc", "init play dev succ at "+try_lst[i]+" hz");
					break;
				}
			}
		}
		// i reaches the list length only when the loop ran out without a break, meaning no rate
		// initialised.
		if(i==try_lst.length)
		{
			return false;
		}
		return ok;
	}
	/**
	 * Creates the microphone recorder at fskPara.recHZ with twice the platform minimum buffer and
	 * allocates mRecvFskBuf to match. Returns false if the recorder did not initialise.
	 */
	private boolean OpenRecDev()
    {
		boolean ok=true;
		mRecBufSize=AudioRecord.getMinBufferSize(fskPara.recHZ, AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
		mRecBufSize=mRecBufSize*2;
		Log.d("FSK","Recorder buf size="+mRecBufSize);
		dlog("voc", "start init rec object");
		mDevRec=new AudioRecord(MediaRecorder.AudioSource.MIC,fskPara.recHZ,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,mRecBufSize);
		mRecvFskBuf=new short[mRecBufSize+PRE_BUF_SIZE];
		if(mDevRec.getState()==AudioRecord.STATE_INITIALIZED)
		{
			dlog("voc", "init rec succ at "+fskPara.recHZ+" hz");
		}
		else ok=false;
		return ok;
    }

    
    /**
     * Stops, releases and nulls both recorder and player, so the next send reopens the player
     * through openPlayDev and Start reopens the recorder. Exceptions from the platform calls are
     * swallowed.
     */
    public void CloseDev()
    {
    	try
    	{
	        if (null != mDevRec) {
	            if (mDevRec.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
	            {
	            	mDevRec.stop();
	            }
	            mDevRec.release();
	            mDevRec = null;
	        }
	        
	        if (null != mDevTrk) {
	            if (mDevTrk.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
	                mDevTrk.stop();
	            mDevTrk.release();
	            mDevTrk = null;
	             
	        }	   
    	}
    	catch(Exception e)
    	{
    		
    	}

    }
    
    /**
     * Plays one buffer made by MakeBit(100, 1) on a new thread, opening the player if needed and
     * stopping any earlier playback first. ContPlay55Flag is set, but this thread does not check
     * it and ends after one pass. Errors are swallowed.
     */
    public void warmUpPlay()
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
                fdata[i] = 0x55;
            }
            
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
                        // The last chunk is whatever remains: with bufpos 10000 and mOutBufSize
                        // 4096, the writes are 4096, 4096 and 1808 samples.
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


    /**
     * Replays the encoder buffer in a loop until close or closeRec clears ContPlay55Flag. Type 0
     * and 1 fill the buffer with MakeBit(100, Type) and 10 fills it with MakeBit10. Any other Type
     * adds nothing after setPara, so whatever the encoder buffer already holds is played.
     */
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
                fdata[i] = 0x55;
            }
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
                    while (ContPlay55Flag)
                    {
                        // pos restarts at 0 so each pass replays the whole buffer; the flag is
                        // checked only between passes.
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
    
    /**
     * Asks BlueConn whether a paired terminal is known.
     */
    public boolean IsBluePosBonded()
    {
        BlueConn blueObj = BlueConn.getObj();
        return blueObj.findBondedPos();
    }
    
    /**
     * Selects the link. MODE_BLUE stops the audio loop and returns BlueConn.StartConnect3's
     * result, and MODE_BLUE_RUN_IN_SERVICE starts BlueConnService. MODE_VOC, and any other value,
     * opens recorder and player and starts a maximum-priority thread that feeds recorded samples
     * to the decoder. If either device fails to open, both are closed and false is returned.
     */
    public boolean Start(int spMode)
    {
        if (spMode==MODE_VOC)
        {
            setCommMode(COMM_VOC);
        }
        else if (spMode==MODE_BLUE)
        {
            setCommMode(COMM_BLUE);
            closeRec();
            BlueConn blueObj = BlueConn.getObj();
            blueObj.setWnd(mCurActivity);

            return blueObj.StartConnect3();
        }
        else if (spMode==MODE_BLUE_RUN_IN_SERVICE)
        {
            Intent startIntent = new Intent(mCurActivity, BlueConnService.class);
            mCurActivity.startService(startIntent);
            return true;
        }
        // The flag is set before the devices are opened, so a second Start while the loop runs
        // returns true without starting another thread. A device that fails to open clears it.
        if (!mMainThreadRunning)
        {
            mMainThreadRunning= true;
            
            if (!OpenRecDev())
            {
                CloseDev();
                mMainThreadRunning = false;
                return false;
            }
            if (!openPlayDev())
            {
                CloseDev();
                mMainThreadRunning = false;
                return false;
            }
            
            mDevRec.startRecording();
            
            Thread t = new Thread()
            {
                public void run()
                {
                    logcat("开始录音");
                    // Samples are read after the first 20 shorts of mRecvFskBuf, matching
                    // PRE_BUF_SIZE, and findDataWave is given the same offset.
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
                    
                    // The loop ends when mMainThreadRunning is cleared or the recorder is gone.
                    // Both devices are then released, so Start can open them again.
                    CloseDev();
                    
                    dlog("voc","停止解码");
                    mMainThreadRunning = false;
                }
            };
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();

        }
        return true;
    }
    
    /**
     * In Bluetooth mode, closes BlueConn. Otherwise it ends the record loop and any ContPlay loop
     * by clearing their flags, and the record thread releases the audio devices when it notices.
     */
    public void close()
    {
        logcat("close called");
        if (commMode == COMM_BLUE)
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
    
    /**
     * Ends the audio record loop and the continuous-play loop regardless of mode; Start calls it
     * before switching to Bluetooth.
     */
    public void closeRec()
    {
        if (mMainThreadRunning)
        {
            mMainThreadRunning = false;
        }
        
        ContPlay55Flag = false;
        
    }
    
    /**
     * Puts the music stream back to the volume that MaxVolumn saved; needs mCurActivity.
     */
    public void restoreVolum()
    {
        AudioManager mAudioManager = (AudioManager) mCurActivity
            .getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mLastVol*10/10, 0);
    }
    
    /**
     * Copies the ten tunable audio fields into bak. The rates recHZ and playHZ are not included,
     * so restorVocPara leaves them as they are.
     */
    private void backUpVocPara(fskPara2 bak)
    {
        bak.DevSendBit0Cnt = fskPara.DevSendBit0Cnt;
        bak.LBCnt = fskPara.LBCnt;
        bak.MaxMinCnt = fskPara.MaxMinCnt;
        bak.PhoneSendBit0Cnt = fskPara.PhoneSendBit0Cnt;
        bak.posQDMLen = fskPara.posQDMLen;
        bak.posWMLen = fskPara.posWMLen;
        bak.QdmLen = fskPara.QdmLen;
        bak.volumn = fskPara.volumn;
        bak.wmLen = fskPara.wmLen;    
        bak.boxing = fskPara.boxing;
    }
    
    /**
     * Reverse of backUpVocPara; the auto-tests call it when the user exits or a run fails.
     */
    private void restorVocPara(fskPara2 bak)
    {
        fskPara.DevSendBit0Cnt = bak.DevSendBit0Cnt; 
        fskPara.LBCnt = bak.LBCnt;
        fskPara.MaxMinCnt= bak.MaxMinCnt;
        fskPara.PhoneSendBit0Cnt= bak.PhoneSendBit0Cnt;
        fskPara.posQDMLen= bak.posQDMLen;
        fskPara.posWMLen= bak.posWMLen;
        fskPara.QdmLen= bak.QdmLen;
        fskPara.volumn= bak.volumn;
        fskPara.wmLen= bak.wmLen; 
        fskPara.boxing = bak.boxing; 
    }
    
    

    /**
     * Long auto-test. It shows a progress dialog, then on a thread searches phone-to-device
     * settings, then device-to-phone settings, then runs a stability round. Parameters are saved
     * on success and the backup is restored on failure. Progress text reaches the dialog through
     * logAutoTest and mHnd.
     */
    public void StartAutoTest()
    {
        mpDialog = new ProgressDialog(mCurActivity);
        mpDialog.setTitle("音频通信测试");
        mpDialog.setMessage("");
        mpDialog.setCancelable(false);
        mpDialog.setButton(DialogInterface.BUTTON_POSITIVE, "退出",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The exit button restores the backup and clears testFlag before the thread
                    // sees quitAutoTest, so the thread's early returns leave that restored state.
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
            // Sends a test frame, then polls every 100 ms for F2fDecoder.findHead, which was
            // cleared just before. It stops when the flag is seen, quitAutoTest is set or the wait
            // ends. A head detection is enough here; no full frame is needed.
            public boolean testSend(int len) throws InterruptedException
            {
                
                boolean res = false;
                F2fDecoder.findHead = false;
                boolean showwaiterecv = false;
                logAutoTest("发送数据P"+fskPara.PhoneSendBit0Cnt+","+fskPara.QdmLen+","+fskPara.volumn+"bx:"+fskPara.boxing);
                getObj().SendTestData(len, 'T', true);
                getObj().ResetRecvStatus();
                long start = System.currentTimeMillis();
                // The wait is twice the encoded frame's play time plus 1.5 s, so a 400 ms frame
                // gives 2300 ms.
                int wait = getObj().getSendVocMSecDur()*2 + 1500;
                while(true)
                {
                    {
                        if(quitAutoTest)
                            break;
                        long now = System.currentTimeMillis();
                        Thread.sleep(100);
                        if (F2fDecoder.findHead)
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
            // Round-trip check: sends a test frame and waits for a complete reply through
            // DataReceived, for twice the play time plus 1 s. It does not watch quitAutoTest, so a
            // quit waits out the current timeout.
            public boolean RecvSendData(int datalen) throws Exception
            {
                boolean res = false;
                
                boolean showwaiterecv = false;
                logAutoTest("发送数据P"+fskPara.PhoneSendBit0Cnt+",D"+fskPara.DevSendBit0Cnt+","+fskPara.QdmLen+","+fskPara.posQDMLen+","+fskPara.volumn+"bx:"+fskPara.boxing+"\n长度"+datalen+"字节");
                getObj().SendTestData(datalen, 'T', true);
                getObj().ResetRecvStatus();
                long start = System.currentTimeMillis();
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
            
            // Stability round: five pairs of a 1-byte and a 300-byte exchange, 1 s apart, counting
            // successes in short_succ and long_succ (each 0 to 5).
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
                    vpBak= new fskPara2();
                    getObj().backUpVocPara(vpBak);
                    
                    fsk = HXPos._self;
                    quitAutoTest = false;
                    if (fsk != null)
                    {
                        Thread.sleep(500);
                        if (quitAutoTest)
                        {
                            return;
                        }
                        testFlag = true;

                        // Phase 1 walks volList2, qdmTestList2, pbitTestList2 and both boxing
                        // values in nested order. It stops at the first setting where a 1-byte
                        // frame and then a 300-byte frame both produce a head detection.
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
                                        if (quitAutoTest)
                                        {
                                            return;
                                        }
                                        fskPara.boxing = l;
                                        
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

                        
                        // Phase 2 runs only after phase 1 succeeded, keeping its settings. It
                        // walks FilterCnt2, DqdmTestList2 and dbitTestList2 for the first setting
                        // where both the 1-byte and the 300-byte round trips complete.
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
                            
                        // testRes 0 means success, 1 unstable and 2 failure; it stays 2 when
                        // either phase found nothing.
                        int testRes = 2;
                        if(sendok && recvok && !quitAutoTest)
                        {
                            
                            Thread.sleep(1000);
                            if (quitAutoTest)
                            {
                                return;
                            }
                            testSL();
                            if(short_succ==5 && long_succ==5)
                            {
                                testRes = 0;
                            }
                            else if(short_succ<4 && long_succ==5)
                            {
                                if (quitAutoTest)
                                {
                                    return;
                                }
                                // Fewer than four short successes with all five long ones leads to
                                // a retry with posQDMLen 1200. After the retry, 5/5 gives success,
                                // 4/4 unstable, and anything else stays a failure.
                                fskPara.posQDMLen = 1200;
                                
                                testSL();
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
                                if (quitAutoTest)
                                {
                                    return;
                                }
                                // Any other first result raises DevSendBit0Cnt by 4 and, while it
                                // is under 16, PhoneSendBit0Cnt by 4, then classifies the retry
                                // the same way. For example, PhoneSendBit0Cnt 12 becomes 16, and
                                // 16 stays 16.
                                fskPara.DevSendBit0Cnt = fskPara.DevSendBit0Cnt + 4;
                                if(fskPara.PhoneSendBit0Cnt<16)
                                    fskPara.PhoneSendBit0Cnt = fskPara.PhoneSendBit0Cnt + 4;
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
                        
                        if (quitAutoTest)
                        {
                            logAutoTest("close");
                        }
                        else
                        {
                            if(testRes==0)
                            {
                                // Success and unstable results both save the parameters and
                                // refresh the backup, so a later press of the exit button keeps
                                // them.
                                getObj().saveParaToIni();
                                getObj().backUpVocPara(vpBak);
                                logAutoTest("通信成功\n"+fskPara.PhoneSendBit0Cnt+",D"+fskPara.DevSendBit0Cnt+","+fskPara.QdmLen+","+fskPara.posQDMLen+","+fskPara.volumn+"参数已保存\n短数据收到:"+short_succ+"个,长数据收到:"+long_succ+"个");
                            }
                            else if(testRes==1)
                            {
                                getObj().saveParaToIni();
                                getObj().backUpVocPara(vpBak);
                                logAutoTest("通信不稳定\n参数已保存\n短数据收到:"+short_succ+"个,长数据收到:"+long_succ+"个");
                            }
                            else
                            {
                                logAutoTest("通信不成功\n"+fskPara.PhoneSendBit0Cnt+",D"+fskPara.DevSendBit0Cnt+","+fskPara.QdmLen+","+fskPara.posQDMLen+","+fskPara.volumn+"\n短数据收到:"+short_succ+"个,长数据收到:"+long_succ+"个"+"\n您的手机厂家是:"+mPhoneCmp+"\n您的手机型号是:"+mPhoneMod+"\n请联系QQ:00000000");
                                // On failure the backup taken at the start of the run is restored.
                                getObj().restorVocPara(vpBak);
                            }
                            
                            // Reached only when the run was not quit.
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

    /**
     * Sends a test payload of paklen bytes, each set to its index (wrapping at 256) when
     * randomData is true and to 0x55 otherwise. Audio frames are 'P', pakType, PHZ, posQDMLen/50,
     * posWMLen/50 and the payload, played after 50 ms; Bluetooth frames use head AT and type PT.
     * Returns the audio send result, 0 after a Bluetooth write, or 1 when Bluetooth is not
     * connected.
     */
    public int SendTestData(int paklen, char pakType, boolean randomData)
    {
        byte[] pak = new byte[paklen];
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

        int res = 1;
        if(getCommMode()==COMM_VOC)
        {
            if (mDevTrk == null)
            {
                openPlayDev();
            }
            PHZ = fskPara.makeOneByt();
            byte[] np = new byte[pak.length + 3+2];
            np[0] = (byte) 'P';
            np[1] = (byte) pakType;
            np[2] = PHZ;
            // The device receives these lengths in units of 50, with any fraction dropped:
            // posQDMLen 800 is sent as 16 and 1200 as 24.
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
                // paklen is the full payload length, so the Bluetooth length field counts the
                // whole test payload.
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
     * Returns -1 for null data, a failed encode or a failed start of playback. Otherwise it returns
     * 0 as soon as the sending thread starts, so the result does not tell whether a confirmation
     * arrived.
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
                
                sendDelayMs = delayms;

                
                // Needs an opened player. With mDevTrk null this call throws, the catch returns -1
                // and nothing is sent.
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
                            Thread.sleep(sendDelayMs);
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
                            ResetRecvStatus();
                            while (true)
                            {
                              
                               long now = System.currentTimeMillis();
                               // Each attempt waits up to 200 ms (50 * 4), polling every 20 ms,
                               // for a received frame of type 'C'; only then does playback stop
                               // and the thread end early.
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
            	return res;
            }
            
            res = 0;
        }
        return res;
    }
    
    /**
     * Delegates to PBOC_DownPara to read IC parameters stored on the phone and returns its result.
     */
    public boolean ReadICParam(Context ctx)
    {
        
        return  PBOC_DownPara.getObj().ReadParaFromPhone(ctx);
    }
    /**
     * Starts PBOC_DownPara's download; the outcome is handled by that class and not returned here.
     */
    public void DownLoadICParaFromPOSP(Context ctx)
    {
         PBOC_DownPara.getObj().Start(ctx);
    }
    
    /**
     * Copies len bytes starting at start into a new array and sends it. A range outside cmd throws
     * ArrayIndexOutOfBoundsException.
     */
    public int  SendRawCmd2(byte[] cmd, int start,int len)
    {
    	byte[] t= new byte[len];
    	System.arraycopy(cmd, start, t, 0, len);
    	return SendRawCmd(t);
    }
    /**
     * Sends an already built command unchanged. It is copied into a 512-byte buffer, so a command
     * longer than 512 bytes throws before anything is sent.
     */
    public int SendRawCmd(byte[] cmd)
    {
        byte[] cmdbuf = new byte[512];
        int pos = 0;
        System.arraycopy(cmd, 0, cmdbuf, pos, cmd.length);
        pos += cmd.length;
        return SendPakWithOutConfirm(cmdbuf, pos);
    }
	
	
	
	/**
	 * Frame: 0, CMD_UPDATE_MAIN_INTERFACE, 1 or 0 for showBG, a length byte, then the GB2312 text.
	 */
	public int SendUpdateMainInterface(boolean showBG,String mstr)
	{
		byte[] cmdbuf = new byte[512];
		int cmdptr = 0;
		cmdbuf[cmdptr++] = 0;
		cmdbuf[cmdptr++] = CMD_UPDATE_MAIN_INTERFACE;
		cmdbuf[cmdptr++] = (byte) (showBG?1:0);
		byte[] hz;
		try {
			hz = mstr.getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
		// Text is sent as GB2312 with a one-byte length, so at most 64 bytes are accepted.
		// Encoding failure or longer text returns -1 without sending.
		if(hz.length>64){
			HXPos.dlog("voc", "最多显示32个汉字,64个英文");
			return -1;
		}
		cmdbuf[cmdptr++] = (byte) hz.length;
		System.arraycopy(hz, 0, cmdbuf, cmdptr, hz.length);
		cmdptr+=hz.length;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	/**
	 * Sends the 8583 buffer straight after the two-byte header with no length field, and ignores
	 * the send result. SendPak8583, by contrast, adds a two-byte length.
	 */
	public void Send8583Result(ISO8583 pak)
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=CMD_POS_8583_RES;
		byte[] buf=pak.GetBuf();
		System.arraycopy(buf, 0, cmdbuf, cmdptr, buf.length);
		cmdptr+=buf.length;
		SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	/**
	 * Frame: header, a two-byte big-endian length, then the 8583 buffer; a 300-byte buffer gives
	 * length bytes 0x01 and 0x2C. A buffer over 508 bytes does not fit the 512-byte command.
	 */
	public int SendPak8583(ISO8583 pak)
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=CMD_POS_8583_PAK;
		byte[] buf=pak.GetBuf();
		cmdbuf[cmdptr++]=(byte) (buf.length/256);
		cmdbuf[cmdptr++]=(byte) (buf.length%256);
		System.arraycopy(buf, 0, cmdbuf, cmdptr, buf.length);
		cmdptr+=buf.length;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	/**
	 * Sends a bare two-byte command, class 0 and cmdType, and discards the result; the three
	 * Bluetooth helpers below are fixed cases of the same frame.
	 */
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
		cmdbuf[cmdptr++]=CMD_BLUETOOTH_CONNECTD;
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
		cmdbuf[cmdptr++]=CMD_TEST_BLUETOOTH_ALIVE_ACK;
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
		cmdbuf[cmdptr++]=CMD_TEST_BLUETOOTH_ALIVE;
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
		// Frame: header, a field55 length byte and its bytes (a single 0 when null), then field39.
		// A given field39 contributes exactly its first two bytes and must have at least two. A
		// null field39 adds a single 0 byte, so the frame is one byte shorter. field55 lengths
		// over 255 wrap in the length byte.
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=CMD_PBOC_END_DEAL;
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
		cmdbuf[cmdptr++]=CMD_SAVE_TMK_IN_CPU;
		cmdbuf[cmdptr++]=(byte) tmkIndex;
		// The length byte leaves out the 4-byte check value, but the whole array, check value
		// included, is copied: a 20-byte tmk gives length 16 and 20 copied bytes. An array under 4
		// bytes gives a wrapped length byte.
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
		cmdbuf[cmdptr++]=CMD_UPDATE_HARDNO;
		// The serial-number string goes through Util.HexToBin, and the resulting bytes are sent
		// after a one-byte count.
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
		cmdbuf[cmdptr++]=CMD_READ_GENERAL_DATA;
		// Frame: header, a count of names, then one byte per name, so up to 255 names can be
		// requested in one command.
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
		cmdbuf[cmdptr++]=CMD_READ_GENERAL_DATA;
		// Uses the same command code as SendReadData but sends the single name directly, with no
		// count byte before it.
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
		cmdbuf[cmdptr++]=CMD_SAVE_GENERAL_DATA;
		cmdbuf[cmdptr++]=dataName;
		// 38: 用户设备编号
		if(dataName==FIELD_USER_PDNO&&data.length>20)
		{
			logcat("用户设备编号长度不能超过20个数字");
			return -1;
		}	
		// The data length goes out as two big-endian bytes. After the three leading bytes and this
		// length, at most 507 data bytes fit the 512-byte buffer.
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
		// After validation, the frame is header, tmkIndex, keyIndex, random length (0 or 8) and
		// the random bytes, then data length and data. 16 data bytes with a random make a 30-byte
		// frame.
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=CMD_DES;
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
		cmdbuf[cmdptr++]=CMD_SAVE_POS_PARA;
		byte[] bdata=pm.GetBuf();
		// PosParams.GetBuf supplies the bytes, which are sent after a two-byte big-endian length.
		cmdbuf[cmdptr++]=(byte) (bdata.length/256);
		cmdbuf[cmdptr++]=(byte) (bdata.length%256);
		System.arraycopy(bdata, 0, cmdbuf, cmdptr, bdata.length);
		cmdptr+=bdata.length;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	

	/**
	 * Frame: header, a key-index byte from makeKeyIndex(icsrc, adf, 0), a length byte and cmd.
	 * SendUpdateTMK_GetRandom sends the same key-index byte on its own.
	 */
	public int SendUpdateTMK(int icsrc,int adf,byte[] cmd)
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=CMD_UPDATE_TMK;
		cmdbuf[cmdptr++]=makeKeyIndex(icsrc, adf, 0);
		cmdbuf[cmdptr++]=(byte) (cmd.length);
		System.arraycopy(cmd, 0, cmdbuf, cmdptr, cmd.length);
		cmdptr+=cmd.length;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	/**
	 * Sends only the key-index byte, built as in SendUpdateTMK. Parse stores a
	 * FIELD_UPDATE_TMK_RANDOM field of the reply in PosData.updateTMK_Random.
	 */
	public int SendUpdateTMK_GetRandom(int icsrc,int adf)
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=CMD_UPDATE_TMK_GETRANDOM;
		cmdbuf[cmdptr++]=makeKeyIndex(icsrc, adf, 0);
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	/**
	 * Sends CMD_CAL_MAC2. Data longer than 255 bytes wraps in its one-byte length.
	 */
	public int SendCalMac(int keyPara,byte[] data)
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=CMD_CAL_MAC2;
		// Only the low 8 bits of keyPara are sent. The send's result is returned.
		cmdbuf[cmdptr++]=(byte) (keyPara&0xff);
		cmdbuf[cmdptr++]=(byte) (data.length);
		System.arraycopy(data, 0, cmdbuf, cmdptr, data.length);
		cmdptr+=data.length;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	/**
	 * Frame: header, timeout, cmdpara, a length byte and the command; timeoutSec and cmdpara keep
	 * only their low 8 bits.
	 */
	public int SendICCmd(int timeoutSec,int cmdpara,byte[] cmd)
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=CMD_IC_CMD;
		cmdbuf[cmdptr++]=(byte) (timeoutSec);
		cmdbuf[cmdptr++]=(byte) (cmdpara);
		cmdbuf[cmdptr++]=(byte) (cmd.length);
		System.arraycopy(cmd, 0, cmdbuf, cmdptr, cmd.length);
		cmdptr+=cmd.length;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	/**
	 * Writes len as the length and copies cmd only when it is non-null, but len bytes are counted
	 * either way: with cmd null and len 4, four zero bytes are sent.
	 */
	public int SendGenerateAC(byte[] cmd,int len)
	{	
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=CMD_GENERATE_AC;
		cmdbuf[cmdptr++]=(byte) (len);
		if(cmd!=null)
			System.arraycopy(cmd, 0, cmdbuf, cmdptr, len);
		cmdptr+=len;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}


	/**
	 * Sends the reset command with a fixed parameter byte of 1.
	 */
	public int SendICReset()
	{	
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=CMD_IC_RESET;
		cmdbuf[cmdptr++]=1;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}
	/**
	 * Sends icsrc and the two file identifiers as single bytes. Parse reads FIELD_TERMNO and
	 * FIELD_MERCHNO in replies as fixed 8 and 15 bytes.
	 */
	public int SendReadTermAndMerchNo(int icsrc,int termsfi,int merchsfi)
	{
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=CMD_READ_MECH_TERM_NO;
		cmdbuf[cmdptr++]=(byte) icsrc;
		cmdbuf[cmdptr++]=(byte) termsfi;
		cmdbuf[cmdptr++]=(byte) merchsfi;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
	}

	/**
	 * Requires character lengths of exactly 8 and 15, otherwise it sets errMsg and returns -1. The
	 * numbers are then placed into two fixed card-command templates, and both are sent after
	 * icsrc, each with a length byte.
	 */
	public int SendSaveMerchAndTermNo(String MerchNo,String termNo,int icsrc)
	{	
		if(termNo.length()!=8||MerchNo.length()!=15)
		{
			errMsg="终端号码必须是8位，商户号码必须是15位";
			dlog("voc", "终端号码必须是8位，商户号码必须是15位");
			return -1;
		}
		
		byte[] cmdbuf=new byte[512];
		int cmdptr=0;
		// 写商户号与终端号的卡片指令模板，号码部分从第6字节起被替换
		byte[] merchCmd=Util.HexToBin("00D69800100F313233343536373839303132333435");
		byte[] termCmd=Util.HexToBin("00D699000d0c313034303132333435343333");
		// getBytes uses the platform charset; the copies need at least 15 and 8 bytes, which the
		// character-count check gives for single-byte characters.
		System.arraycopy(MerchNo.getBytes(), 0, merchCmd, 6, 15);
		System.arraycopy(termNo.getBytes(), 0, termCmd, 6, 8);
		cmdbuf[cmdptr++]=0;
		cmdbuf[cmdptr++]=CMD_SAVE_MECH_TERM_NO;
		cmdbuf[cmdptr++]=(byte) icsrc;
		cmdbuf[cmdptr++]=(byte) merchCmd.length;
		System.arraycopy(merchCmd, 0, cmdbuf, cmdptr, merchCmd.length);
		cmdptr+=merchCmd.length;
		cmdbuf[cmdptr++]=(byte) termCmd.length;
		System.arraycopy(termCmd, 0, cmdbuf, cmdptr, termCmd.length);
		cmdptr+=termCmd.length;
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
		cmdbuf[cmdptr++]=CMD_UPDATE_KEY;
		// The key-index byte is built inline the same way as makeKeyIndex. Keys follows keyType
		// with no length byte in front.
		cmdbuf[cmdptr++]=(byte) ((icsrc<<6)|(adf<<4)|startKeyIndex);
		cmdbuf[cmdptr++]=(byte) (keyType);
		System.arraycopy(Keys, 0, cmdbuf, cmdptr, Keys.length);
		cmdptr+=Keys.length;
		return SendPakWithOutConfirm(cmdbuf, cmdptr);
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
		cmdbuf[cmdptr++]=CMD_USER_INPUT;
		cmdbuf[cmdptr++]=timeoutSecond;
		cmdbuf[cmdptr++]=inputType;
		cmdbuf[cmdptr++]=LenLimit;
		cmdbuf[cmdptr++]=(byte) (NeedReInput?1:0);//是否需要重复输入，0:不需要重新输入,1:需要重新输入
		cmdbuf[cmdptr++]=(byte) (gdLen?1:0);//是否固定输入长度
		// A null hint sends a zero length. A hint over 16 GB2312 bytes sets errMsg and returns -1
		// without sending.
		if(inputHint!=null)
		{
			byte[] hz;
			try {
				hz = inputHint.getBytes("gb2312");
			} catch (UnsupportedEncodingException e) {
				errMsg=e.getMessage();
				return -1;
			}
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
		cmdbuf[cmdptr++]=CMD_READ_NO;
		cmdbuf[cmdptr++]=0;
		// The send result is ignored and 0 is always returned; snNoRecved and resendFlag are then
		// cleared for runnableWaitSNo.
		getObj().SendPakWithOutConfirm(cmdbuf, cmdptr);
		// 重置序列号接收状态
		snNoRecved = false;
		resendFlag = false;
		return 0;
	}


    /**
     * Reads the terminal serial number on a thread, trying the current audio settings first and
     * then fskPara.loadParam(0), (1) and (2), 4.5 s each. A reply is posted as MSG_RECV_STATUS_OK
     * and the working settings are saved. Returns -1 only while a thread from an earlier call is
     * still running; otherwise it returns 0 at once.
     */
    public int SendReadNo() {
        if (ThreadSendReadNoRunning) {
            logcat("读取序号线程还未退出");
            return -1;
        }
        new Thread() {
            public void run() {

                ThreadSendReadNoRunning = true;
                byte OPT = CMD_READ_NO;
                byte CLASS = 0x00;

                byte[] cmdbuf = new byte[512];
                int pos = 0;
                cmdbuf[pos++] = CLASS;
                cmdbuf[pos++] = OPT;
                cmdbuf[pos++] = 0;

                // 依次尝试默认参数及各组备用参数
                for (int paramcnt = 0; paramcnt < 4; paramcnt++) {
                    // Attempt 0 keeps the current settings and attempts 1 to 3 load preset sets 0
                    // to 2, so after four failures fskPara holds preset 2.
                    if (paramcnt > 0)
                        fskPara.loadParam(paramcnt - 1);
                    // The flag stays set while waiting and is cleared on reply, when adaptation
                    // stops or after the last attempt.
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

                                // blockRecv is cleared before posting so that mHnd forwards this
                                // reply to the listener.
                                blockRecv = false;

                                Message msg = new Message();
                                msg.what = MSG_RECV_STATUS_OK;
                                msg.obj = recvbuf;
                                mHnd.sendMessage(msg);
                                // The settings that produced a reply are written through
                                // fskPara.saveCfgFile.
                                fskPara.saveCfgFile();
                                ThreadSendReadNoRunning = false;
                                return;
                            }

                            long end = System.currentTimeMillis();

                            // Each attempt gives the device 4500 ms (1500 * 3), so four attempts
                            // can take about 18 s.
                            long tm = 1500 * 3;

                            if ((end - start) > tm) {
                                // A timeout while the record loop is stopped ends adaptation at
                                // once, since nothing could be decoded; otherwise the next set is
                                // tried.
                                if (!mMainThreadRunning) {
                                    logcat("停止参数适配");
                                    blockRecv = false;
                                    ThreadSendReadNoRunning = false;
                                    return;
                                } else {
                                    break;
                                }

                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // All four sets timed out. The flags are cleared, and the last loaded preset stays
                // in fskPara without being saved.
                blockRecv = false;
                ThreadSendReadNoRunning = false;


            }
        }.start();

        return 0;
    }

    /**
     * PrintTemplate.toBytes supplies the body, which is sent after a two-byte big-endian length; a
     * null body returns -1.
     */
    public int SendSavePrintTemplate(PrintTemplate pt) {

        byte OPT = CMD_SAVE_PRINT_TEMPLATE;
        byte CLASS = 0x00;

        byte[] ptbuf = pt.toBytes();
        if (ptbuf == null)
            return -1;

        byte[] cmdbuf = new byte[512];
        int pos = 0;
        cmdbuf[pos++] = CLASS;
        cmdbuf[pos++] = OPT;
        cmdbuf[pos++] = (byte) (ptbuf.length / 256);
        cmdbuf[pos++] = (byte) (ptbuf.length % 256);
        System.arraycopy(ptbuf, 0, cmdbuf, pos, ptbuf.length);
        pos += ptbuf.length;

        return SendPakWithOutConfirm(cmdbuf, pos);
    }


    /**
     * Returns -1 for a null line buffer or more than 2 pages. The frame is header, page count, a
     * two-byte length, then the lines.
     */
    public int SendPrint(PrintLines pl, int pagecnt) {
        byte OPT = CMD_PRINT;
        byte CLASS = 0x00;

        byte[] plbuf = pl.toBytes();

        if (plbuf == null) {

            return -1;
        }

        if (pagecnt > 2) {
            errMsg = "打印页数不能超过2页";


            return -1;
        }
        byte[] cmdbuf = new byte[512];

        int pos = 0;

        cmdbuf[pos++] = CLASS;
        cmdbuf[pos++] = OPT;
        cmdbuf[pos++] = (byte) pagecnt;//打印页数
        cmdbuf[pos++] = (byte) (plbuf.length / 256);
        cmdbuf[pos++] = (byte) (plbuf.length % 256);
        System.arraycopy(plbuf, 0, cmdbuf, pos, plbuf.length);
        pos += plbuf.length;

        return SendPakWithOutConfirm(cmdbuf, pos);
    }

    /**
     * Encodes in GB2312 and accepts at most 63 bytes, one fewer than SendUpdateMainInterface;
     * showtype 5 also needs a non-zero timeout. An unsupported encoding returns 2 and a failed
     * check returns -1.
     */
    public int SendShowInfo(byte timeoutsec, byte showtype, String str) {
        byte[] HZ;
        try {
            HZ = str.getBytes("gb2312");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();

            // This return value differs from the -1 used by the other checks below.
            return 2;
        }


        if (HZ.length >= 64) {
            errMsg = ("最多显示32个汉字,64个英文");

            dlog("voc", errMsg);
            return -1;
        }

        if (showtype == 5) {

            if (timeoutsec == 0) {
                errMsg = ("倒计时关闭时，时间不能为0");
                dlog("voc", errMsg);

                return -1;
            }
        }
        byte OPT = CMD_SHOWINFO;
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


        return SendPakWithOutConfirm(cmdbuf, pos);
    }

    /**
     * Combined command: header, a step count, then each step's type byte followed by its mParam
     * bytes, copied with no length field. More than five steps returns -1, a null mParam for a
     * supported type returns -1, and any other type returns 10, each before anything is sent.
     */
    public int SendZuHe(OpPara[] p) {

        byte[] cmdbuf = new byte[512];
        int i;
        int pos = 0;
        byte OPT = CMD_ZUHE;
        byte CLASS = 0x00;

        if (p.length > 5)
            return -1;

        cmdbuf[pos++] = CLASS;
        cmdbuf[pos++] = OPT;
        cmdbuf[pos++] = (byte) p.length;
        for (i = 0; i < p.length; i++) {
            cmdbuf[pos++] = (byte) p[i].mType;

            if (p[i].mType == CMD_SWIPECARD || p[i].mType == CMD_INPUTPASS || p[i].mType == CMD_INPUTMONEY
                    || p[i].mType == CMD_SHOWMONEY || p[i].mType == CMD_USER_INPUT || p[i].mType == CMD_CAL_MAC) {
                if (p[i].mParam == null) {
                    errMsg = String.format("指令%d参数错误", p[i].mType);
                    dlog("voc", errMsg);

                    return -1;
                }
                System.arraycopy(p[i].mParam, 0, cmdbuf, pos, p[i].mParam.length);
                pos += p[i].mParam.length;

            } else {
                return 10;
            }
        }

        return SendPakWithOutConfirm(cmdbuf, pos);
    }

    /**
     * Packs icsrc into bits 6-7, adf into bits 4-5 and keyindex into bits 0-3; (2, 1, 3) gives
     * 0x93. Because the parts are ORed, larger values spill into the neighbouring bits.
     */
    public static byte makeKeyIndex(int icsrc, int adf, int keyindex) {
        return (byte) (icsrc << 6 | adf << 4 | keyindex);
    }

    //刷卡
    public int SendSwipeCard(int timeoutsec, int pinKeyIndex, byte[] amount, String addstr) {
        // Makes 8 random bytes from SecureRandom; nextInt(255) gives each byte a value from 0 to
        // 254.
        SecureRandom random = new SecureRandom();
        byte[] rand = new byte[8];
        for (int i = 0; i < 8; i++) {
            rand[i] = (byte) random.nextInt(255);
        }


        // makeKeyIndex(0, 0, pinKeyIndex) leaves the index in the low four bits with icsrc and adf
        // zero. The call then passes needMKSI and needValidDate as true, needDispPara as false,
        // and DES_TRACK_ALL.
        byte keyPara = makeKeyIndex(0, 0, pinKeyIndex);

        return SendSwipeCard2((byte) timeoutsec, keyPara, rand, true, true, false, amount, DES_TRACK_ALL, addstr);
    }



    /**
     * Builds the swipe parameters through OpPara.NewSwipeCardOpParam and returns -1 when that
     * gives null. Otherwise it sends the frame, keeps a copy for runnableWaitSwipeCardAck and
     * returns SendPakWithOutConfirm's result.
     */
    public int SendSwipeCard2(final byte timeoutsec, byte workkeyflag,
                              final byte[] rand, boolean needMKSI,
                              boolean needValidDate, boolean needDispPara,
                              final byte[] TopLimitAmount, byte desmode, String addinfo) {
        byte OPT = CMD_SWIPECARD;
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

        // Cleared before sending so that an acknowledgement for an earlier swipe is not counted
        // for this one.
        recvedSwipeCardAck = false;

        int sesionid = SendPakWithOutConfirm(cmdbuf, pos);

        // 保存指令以便重发
        System.arraycopy(cmdbuf, 0, reSendSwipeCardCmd, 0, pos);
        reSendSwipeCardCmdPos = pos;

        return sesionid;
    }

    /**
     * Parameters come from OpPara.NewInputMeonyParam; a null result returns -1 without sending.
     */
    public int SendInputMoney(byte timeoutsec, byte wx) {
        byte OPT = CMD_INPUTMONEY;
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

        return SendPakWithOutConfirm(cmdbuf, pos);
    }


    /**
     * Checks before building: rand must be null or 3 or 8 bytes, amount at most 12 bytes, and PAN
     * null or exactly 8 bytes. Any failure logs and returns -1.
     */
    public int SendInputPass(byte timeoutsec, byte workkeyflag, byte[] rand,
                             byte needPAN, byte[] amount, byte[] PAN) {

        if (rand != null) {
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
            if (PAN.length != 8) {
                dlog("voc", "Pan长度不是8字节");
                return -1;
            }
        }

        byte OPT = CMD_INPUTPASS;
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
        return SendPakWithOutConfirm(cmdbuf, pos);
    }

    /**
     * Sends one option byte; only the low 8 bits of opt survive the cast.
     */
    public int SendClearFlashData(int opt) {
        byte OPT = CMD_CLEAR_FLASH_DATA;
        byte CLASS = 0x00;

        byte[] cmdbuf = new byte[512];
        int pos = 0;
        cmdbuf[pos++] = CLASS;
        cmdbuf[pos++] = OPT;

        cmdbuf[pos++] = (byte) opt;

        return SendPakWithOutConfirm(cmdbuf, pos);
    }


    /**
     * Frame: header, slot, type, a two-byte big-endian length, then para. A para over 506 bytes
     * overflows the 512-byte buffer.
     */
    public int SendUpdatePBOCPara(int slotno, int type, byte[] para) {
        byte OPT = CMD_UPDATE_PBOC_PARA;
        byte CLASS = 0x00;

        byte[] cmdbuf = new byte[512];
        int pos = 0;
        cmdbuf[pos++] = CLASS;
        cmdbuf[pos++] = OPT;
        cmdbuf[pos++] = (byte) slotno;
        cmdbuf[pos++] = (byte) type;
        cmdbuf[pos++] = (byte) (para.length / 256);
        cmdbuf[pos++] = (byte) (para.length % 256);

        System.arraycopy(para, 0, cmdbuf, pos, para.length);
        pos += para.length;

        return SendPakWithOutConfirm(cmdbuf, pos);

    }

    /**
     * Polls every 10 ms for a complete reply while the headset stays plugged. Returns true on a
     * reply and false on timeout, BigBufStop or unplugging, including when nothing is plugged at
     * entry.
     */
    private static boolean waitRecv(int timeoutmsec) {
        boolean recv = false;

        long start = System.currentTimeMillis();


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

    /**
     * Posts MSG_BIG_DATA_FINSIH with the code in arg1 so that mHnd calls BigDataListener.OnFinish.
     */
    private static void sendFinish(int errcode) {


        Message msg = new Message();

        msg.what = MSG_BIG_DATA_FINSIH;
        msg.arg1 = errcode;

        getObj().mHnd.sendMessage(msg);
    }

    /**
     * Posts MSG_UPDATE_PBOC_CERT with the code in arg1 for OnUpdatePBOCParaListener.onFinish.
     */
    private static void pbocSendMsg(int errcode) {


        Message msg = new Message();

        msg.what = MSG_UPDATE_PBOC_CERT;
        msg.arg1 = errcode;

        getObj().mHnd.sendMessage(msg);
    }


    /**
     * Wraps a V-protocol payload as class 0, command 0x31 and the payload, and sends it raw. The
     * returned send number is later compared with getRecvSeqNo to match the reply.
     */
    private static int sendVCmd(byte[] param) {
        byte[] cmdbuf = new byte[param.length + 2];

        cmdbuf[1] = 0x31;

        System.arraycopy(param, 0, cmdbuf, 2, param.length);

        return getObj().SendRawCmd(cmdbuf);

    }

    //清空更新证书列表
    public void UpdatePBOCClear() {
        // Empties the queued certificates and parameters; entries stay queued after an upload
        // until this is called.
        PBOCCertOrAIDList.clear();
    }

    //添加更新证书
    public void UpdatePBOCAddPara(byte[] cert) {
        // ArrayList.add stores the array itself, so later changes to cert change what is sent.
        PBOCCertOrAIDList.add(cert);
    }


    /**
     * Asks the device to save the queued data and reports the outcome through evt. An empty list
     * posts ERR_NO_CERT_DATA at once. Otherwise a thread makes up to two requests and posts a
     * success code, the device's error code, or ERR_TIME_OUT.
     */
    public void UpdatePBOCPara(byte cmd, OnUpdatePBOCParaListener evt) {

        mUpdatePBOCCertListener = evt;

        if (PBOCCertOrAIDList == null) {
            pbocSendMsg(ERR_NO_CERT_DATA);
            return;
        }
        if (PBOCCertOrAIDList.size() == 0) {
            pbocSendMsg(ERR_NO_CERT_DATA);
            return;
        }

        updatePBOCParaType = cmd;
        stopSendBigBuf = false;

        new Thread() {
            public void run() {
                final int timeout = 2000;
                for (int i = 0; i < 2; i++) {
                    dlog("BIGDATA", "发送保存证书指令，等待" + (PBOCCertOrAIDList.size() * 300 + timeout + 1000) + "毫秒");
                    int seq = 0;
                    // Type 31 sends the V payload 4 and other types send 5; both expect a 0x31
                    // reply carrying the same send number.
                    if (updatePBOCParaType == 31)
                        seq = sendVCmd("4".getBytes());
                    else
                        seq = sendVCmd("5".getBytes());


                    // The wait grows with the queue, 300 ms per entry plus 3000 ms, so 10 entries
                    // give 6000 ms.
                    if (waitRecv(PBOCCertOrAIDList.size() * 300 + timeout + 1000)) {
                        byte[] recvdata = getObj().getReceivedData();

                        PosData pos = Parse(recvdata);
                        if (pos.cmdType == 0x31) {
                            // A reply with another command or send number is ignored, and the next
                            // attempt starts.
                            if (seq == getObj().getRecvSeqNo()) {

                                if (pos.result == 0) {
                                    if (updatePBOCParaType == 31) {
                                        dlog("BIGDATA", "更新证书成功");
                                        pbocSendMsg(SUCC_SAVE_CERT_PARA);
                                    } else {
                                        dlog("BIGDATA", "更新银行参数成功");
                                        pbocSendMsg(SUCC_SAVE_BANK_PARA);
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
                // After both attempts fail, the timeout is reported to the listener.
                pbocSendMsg(ERR_TIME_OUT);
            }
        }.start();
    }


    /**
     * Packs every queued entry as a two-byte big-endian length followed by its bytes, and uploads
     * the result with BigBufSend type 2. Entries of 3 and 5 bytes make a 12-byte buffer.
     */
    public void UploadPBOCPara(BigDataListener event) {
        mbigDataEvent = event;
        int size = 0;
        for (byte[] data : PBOCCertOrAIDList) {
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

        // Bank parameters are queued with a leading 0x02 byte, so their length fields in
        // UploadPBOCPara include it.
        byte[] data = new byte[para.length + 1];
        data[0] = 0x02;
        System.arraycopy(para, 0, data, 1, para.length);
        PBOCCertOrAIDList.add(data);

    }

    //大块数据发送

    public int BigBufGetTotaoPakCnt() {
        // Packet count set by the latest BigBufSend.
        return bigBufPakCnt;
    }

    /**
     * Index of the last packet handed to sendPak. It is 0-based, so it ends at the count minus
     * one.
     */
    public int BigBufGetProgress() {
        return bigBufPakSeq;
    }

    /**
     * 1 while sending, 0 after success, 2 after failure, matching the BIG_DATA_* values.
     */
    public int BigBufGetSendStatus() {
        return bigBufSendSucc;
    }


    /**
     * Stops the upload and waitRecv loops at their next check; no finish message is posted.
     */
    public void BigBufStop() {
        stopSendBigBuf = true;
    }



    /**
     * Uploads buf on a thread: it requests the transfer, sends all packets, then asks the device
     * for missing packets, resends them and compares the XOR checksum. Results go to
     * BigDataListener through mHnd, and the method itself always returns 0 at once. Needs a
     * non-null buf.
     */
    public int BigBufSend(byte[] buf, int type) {
        bigBuf = buf;
        bigBufType = type;
        // The packet count is the length divided by 304, rounded up: 1000 bytes make 4 packets,
        // the last one 88 bytes.
        if (bigBuf.length % blockSize == 0)
            bigBufPakCnt = bigBuf.length / blockSize;
        else
            bigBufPakCnt = bigBuf.length / blockSize + 1;
        stopSendBigBuf = false;

        bigBufSendSucc = 1;
        bigBufPakSeq = 0;

        new Thread() {
            public void run() {
                Random rad = new Random();
                // The transfer id is a random number from 0 to 99999998 written as 8 ASCII digits,
                // used in the request and kept in id to check the device's reply.
                int temp = rad.nextInt(99999999);

                byte[] id = String.format("%08d", temp).getBytes();
                int i, j;
                int bpCnt;
                PosData res;
                boolean confirmSend = false;

                byte[] rdata;
                int sno;
                // Up to three requests, 5 s each, before giving up with ERR_TIME_OUT.
                for (i = 0; i < 3; i++) {

                    // An unplugged headset ends the thread silently, leaving bigBufSendSucc at 1
                    // and posting nothing.
                    if (!getObj().headPhonePluged) return;

                    Log3("BIGDATA", "请求大数据发送");
                    // Request payload: 1, the length in 6 digits, the id in 8, the block size in 3
                    // and the type in 1. 1000 bytes with id 42 and type 2 give
                    // 1001000000000423042.
                    sno = sendVCmd(String.format("1%06d%08d%03d%01d", bigBuf.length, temp, blockSize, bigBufType).getBytes());
                    if (waitRecv(5000)) {
                        rdata = getObj().getReceivedData();
                        res = Parse(rdata);

                        if (res != null && res.cmdType == 0x31 && sno == getObj().getRecvSeqNo()) {
                            // Result 1 accepts the transfer. Any other result on a matching reply
                            // is a refusal, reported as code 4 with status 2.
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
                    // The checksum starts from zero for every transfer and accumulates only on
                    // first sends.
                    for (i = 0; i < 8; i++) bigDataCRC[i] = 0;

                    if (bigBuf.length % blockSize == 0)
                        bpCnt = bigBuf.length / blockSize;
                    else
                        bpCnt = bigBuf.length / blockSize + 1;
                    // Each sendPak call waits for its frame to play out before returning, so
                    // progress messages arrive about once per packet.
                    for (i = 0; i < bpCnt; i++) {
                        if (!getObj().headPhonePluged) return;
                        sendPak(i, false);
                        sendProgress(i, bpCnt);
                        bigBufPakSeq = i;

                        if (stopSendBigBuf) {
                            return;
                        }
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                    // Up to three missing-packet rounds; a round that had to resend packets goes
                    // on to ask again.
                    for (j = 0; j < 3; j++) {
                        if (!getObj().headPhonePluged) return;
                        sno = sendVCmd(Util.HexToBin("33"));                   //请求POS端是否有丢包情况
                        if (waitRecv(5000)) {
                            // A stop during the wait ends the thread silently.
                            if (stopSendBigBuf) {
                                return;
                            }
                            rdata = getObj().getReceivedData();
                            res = Parse(rdata);
                            int rsno = getObj().getRecvSeqNo();

                            if (res != null && res.cmdType == 0x31 && sno == rsno) {
                                if (res.result == 0 &&
                                        Arrays.equals(res.bigDataId, id)        //id校验
                                        ) {
                                    // The bitmap needs one bit per packet, (bpCnt + 7) / 8 bytes:
                                    // 4 packets need 1 byte and 9 packets need 2.
                                    if (res.MissPakNo != null && res.MissPakNo.length >= (bpCnt + 7) / 8) {
                                        int pcno = 0;
                                        for (i = 0; i < bpCnt; i++) {
                                            if (!getObj().headPhonePluged) return;
                                            // Packet i is bit 7 - i % 8 of byte i / 8, most
                                            // significant bit first, and 0 means missing. With 4
                                            // packets and byte 0xD0 (1101 0000), only packet 2 is
                                            // resent.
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
                                                // Success needs no missing packets and a device
                                                // checksum equal to bigDataCRC.
                                                bigBufSendSucc = 0;
                                                sendFinish(SUCC_SAVE_BIG_DATA);
                                                Log3("BIGDATA", "大数据发送成功");
                                                return;
                                            } else {//2.2CRC校验错误发送失败
                                                Log3("BIGDATA", "CRC错误失败");
                                                sendFinish(ERR_BIG_DATA_CRC);
                                                bigBufSendSucc = 2;
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Three rounds ended without a clean report, so the upload fails with
                    // ERR_TIME_OUT.
                    bigBufSendSucc = 2;
                    Log3("BIGDATA", "重发3次失败");
                    sendFinish(ERR_TIME_OUT);
                } else {
                    Log3("BIGDATA", "没有收到发送确认");
                    sendFinish(ERR_TIME_OUT);
                    bigBufSendSucc = 2;
                }
            }

            // Same framing as the static sendVCmd.
            int sendVCmd(byte[] cmd) {
                byte[] cmdbuf = new byte[cmd.length + 2];
                cmdbuf[1] = 0x31;               //0x31标识此命令为v协议命令
                System.arraycopy(cmd, 0, cmdbuf, 2, cmd.length);

                return getObj().SendRawCmd(cmdbuf);
            }

            // XORs len bytes from start into crc in 8-byte columns: the byte at distance k from
            // start goes to crc[k % 8], and bytes past the end count as 0. For 10 bytes, all 8
            // columns are updated once and columns 0 and 1 a second time.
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

            // Frame: 0x32, a two-byte packet number, a two-byte size and the slice. The last
            // packet carries only the remainder; packet 3 of 1000 bytes carries 88. Resends skip
            // the checksum so that each byte is counted once.
            void sendPak(int pakNo, boolean resend) {
                int tosendSize = blockSize;
                byte[] tosendbuf;

                if ((pakNo + 1) * blockSize > bigBuf.length) {
                    tosendSize = bigBuf.length - pakNo * blockSize;
                }

                tosendbuf = new byte[tosendSize + 5];
                tosendbuf[0] = 0x32;
                tosendbuf[1] = (byte) (pakNo / 256);
                tosendbuf[2] = (byte) (pakNo % 256);
                tosendbuf[3] = (byte) (tosendSize / 256);
                tosendbuf[4] = (byte) (tosendSize % 256);
                System.arraycopy(bigBuf, pakNo * blockSize, tosendbuf, 5, tosendSize);

                if (!resend) calBigDataCRC(bigDataCRC, bigBuf, pakNo * blockSize, tosendSize);

                sendVCmd(tosendbuf);
                try {
                    // Waits after each frame so the next one does not overlap it: play time plus 1
                    // s on audio, 600 ms on Bluetooth.
                    long waitMSec = getObj().getSendVocMSecDur();
                    if (commMode == COMM_VOC) {//音频通讯的延时稍长
                        Thread.sleep(1000 + waitMSec);
                    } else {
                        Thread.sleep(600);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // MSG_BIG_DATA_PROGRESS: arg1 is the zero-based packet index and arg2 the total. With 3
            // packets arg1 goes 0, 1, 2, so it never reaches arg2.
            void sendProgress(int cno, int tcnt) {
                Message msg = new Message();
                msg.what = MSG_BIG_DATA_PROGRESS;
                msg.arg1 = cno;
                msg.arg2 = tcnt;
                getObj();
                mHnd.sendMessage(msg);
            }
        }.start();

        return 0;
    }

    /**
     * Splits a reply into PosData. Byte 1 is the command and byte 2 the result. A result of 0x16
     * is followed by a length byte and error bytes; otherwise byte 3 is a field count and the
     * fields follow as tag, length and value. Returns null for null, short or malformed data and
     * for any unknown tag.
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

        // The error info is logged to file as hex, and no fields are parsed.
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

            // The count byte is signed, so a value of 0x80 or more reads as negative and no fields
            // are parsed.
            fcnt = data[3];
            for (i = 0; i < fcnt; i++) {
                // Each field needs its tag and at least one length byte before the end. A field
                // whose length byte is the frame's last byte, such as an empty final field,
                // therefore fails the parse.
                if (pos + 1 >= data.length) return null;
                ftype = data[pos++];
                if (ftype == FIELD_POS_PARA) {
                    if (pos + 2 >= data.length) return null;
                    flen = Util.UnB(data[pos++]) * 256 + Util.UnB(data[pos++]);
                } else {
                    if (pos + 1 >= data.length) return null;
                    flen = Util.UnB(data[pos++]);
                }
                // Example: 00 0E 00 01 08 02 AB CD holds one field with tag 8 (FIELD_HARDNO) and
                // length 2, so hardNo becomes AB CD and pos ends at 8, the frame length.
                if (pos + flen > data.length) return null;

                switch (ftype) {
                    case FIELD_CARD_MINGWEN:
                        pd.cardMingWen = new byte[flen];
                        System.arraycopy(data, pos, pd.cardMingWen, 0, flen);
                        dlog("voc", "PosData.cardMingWen:" + pd.cardMingWen.length + " bytes");
                        break;
                    case FIELD_PASS_ENCRYPT:
                        if (flen > 0) {
                            pd.pin = new byte[flen];
                            System.arraycopy(data, pos, pd.pin, 0, flen);
                            dlog("voc", "PosData.pin:" + pd.pin.length + " bytes");
                        }
                        break;
                    case FIELD_MONEY:
                        pd.money = new byte[flen];
                        System.arraycopy(data, pos, pd.money, 0, flen);
                        dlog("voc", "PosData.money:" + Util.BytesToString(pd.money));
                        break;
                    case FIELD_CD2:
                        pd.cd2 = new byte[flen];
                        System.arraycopy(data, pos, pd.cd2, 0, flen);
                        dlog("voc", "PosData.cd2:" + pd.cd2.length + " bytes");
                        break;
                    case FIELD_CD3:
                        pd.cd3 = new byte[flen];
                        System.arraycopy(data, pos, pd.cd3, 0, flen);
                        dlog("voc", "PosData.cd3:" + pd.cd3.length + " bytes");
                        break;
                    case FIELD_RANDOM:
                        pd.random = new byte[flen];
                        System.arraycopy(data, pos, pd.random, 0, flen);
                        dlog("voc", "PosData.random:" + Util.B2Hex(pd.random));
                        break;
                    case FIELD_HARDNO:
                        pd.hardNo = new byte[flen];
                        System.arraycopy(data, pos, pd.hardNo, 0, flen);
                        dlog("voc", "PosData.hardNo:" + Util.B2Hex(pd.hardNo));
                        break;
                    case FIELD_PSAMNO:
                        // Fixed-size fields copy their fixed length after checking that those
                        // bytes fit, but still advance by the declared length.
                        if (pos + 8 > data.length) return null;
                        pd.psamNo = new byte[8];
                        System.arraycopy(data, pos, pd.psamNo, 0, 8);
                        dlog("voc", "PosData.psamNo:" + Util.B2Hex(pd.psamNo));
                        break;
                    case FIELD_USER_INPUT:
                        pd.userInput = new byte[flen];
                        System.arraycopy(data, pos, pd.userInput, 0, flen);
                        dlog("voc", "PosData.userInput:" + Util.BytesToString(pd.userInput));
                        break;
                    case FIELD_CARD_VALID_DATE:
                        pd.cardValidDate = new byte[flen];
                        System.arraycopy(data, pos, pd.cardValidDate, 0, flen);
                        dlog("voc", "PosData.cardValidDate:" + Util.BytesToString(pd.cardValidDate));
                        break;
                    // This field is always one byte: flen is forced to 1, so the declared length
                    // is ignored.
                    case FIELD_FKEY:
                        if (pos >= data.length) return null;
                        flen = 1;
                        pd.fkey = new byte[1];
                        pd.fkey[0] = data[pos];
                        dlog("voc", "PosData.fkey:" + Util.B2Hex(pd.fkey));
                        break;
                    case FIELD_MAC:
                        pd.mac = new byte[flen];
                        System.arraycopy(data, pos, pd.mac, 0, flen);
                        dlog("voc", "PosData.mac:" + Util.B2Hex(pd.mac));
                        break;
                    case FIELD_TERMNO:
                        if (pos + 8 > data.length) return null;
                        pd.TermNo = new byte[8];
                        System.arraycopy(data, pos, pd.TermNo, 0, 8);
                        dlog("voc", "PosData.TermNo:" + Util.BytesToString(pd.TermNo));
                        break;
                    case FIELD_MERCHNO:
                        if (pos + 15 > data.length) return null;
                        pd.MerchNo = new byte[15];
                        System.arraycopy(data, pos, pd.MerchNo, 0, 15);
                        dlog("voc", "PosData.MerchNo:" + Util.BytesToString(pd.MerchNo));
                        break;
                    case FILED_IC_RETURN_DATA:
                        pd.icReturnData = new byte[flen];
                        System.arraycopy(data, pos, pd.icReturnData, 0, flen);
                        dlog("voc", "PosData.icReturnData:" + Util.B2Hex(pd.icReturnData));
                        break;
                    case FIELD_MAC2:
                        pd.mac2 = new byte[flen];
                        System.arraycopy(data, pos, pd.mac2, 0, flen);
                        dlog("voc", "PosData.mac2:" + Util.B2Hex(pd.mac2));
                        break;
                    case FIELD_UPDATE_TMK_RANDOM:
                        pd.updateTMK_Random = new byte[flen];
                        System.arraycopy(data, pos, pd.updateTMK_Random, 0, flen);
                        dlog("voc", "PosData.updateTMK_Random:" + Util.B2Hex(pd.updateTMK_Random));
                        break;
                    // Besides storing the data, this hands it to PBOC and rebuilds field55 from
                    // it; a later FIELD_8583_55 in the same reply replaces that field55.
                    case FIELD_GENERATEAC_RET:
                        pd.generateAcRetData = new byte[flen];
                        System.arraycopy(data, pos, pd.generateAcRetData, 0, flen);
                        dlog("voc", "PosData.generateAcRetData:" + Util.B2Hex(pd.generateAcRetData));
                        PBOC.getObj().AddGenACReturnData(pd.generateAcRetData);
                        pd.field55 = PBOC.getObj().makePBOC8583Field55();
                        break;
                    case FIELD_8583_55:
                        pd.field55 = new byte[flen];
                        System.arraycopy(data, pos, pd.field55, 0, flen);
                        dlog("voc", "PosData.field55:" + Util.B2Hex(pd.field55));
                        break;
                    case FIELD_GEN_AC2_RET:
                        pd.gen_ac2_retData = new byte[flen];
                        System.arraycopy(data, pos, pd.gen_ac2_retData, 0, flen);
                        dlog("voc", "PosData.gen_ac2_retData:" + Util.B2Hex(pd.gen_ac2_retData));
                        break;
                    case FIELD_PAN:
                        pd.pan = new byte[flen];
                        System.arraycopy(data, pos, pd.pan, 0, flen);
                        dlog("voc", "PosData.pan:" + pd.pan.length + " bytes");
                        break;
                    case FIELD_TRADE_TYPE:
                        if (pos >= data.length) return null;
                        pd.tradeType = new byte[1];
                        pd.tradeType[0] = data[pos];
                        dlog("voc", "PosData.tradeType:" + Util.B2Hex(pd.tradeType));
                        break;
                    case FIELD_TRADE_CARD_TYPE:
                        if (pos >= data.length) return null;
                        pd.cardType = new byte[1];
                        pd.cardType[0] = data[pos];
                        dlog("voc", "PosData.cardType:" + Util.B2Hex(pd.cardType));
                        break;
                    case FIELD_8583_PAK:
                        pd.pak8583 = new byte[flen];
                        System.arraycopy(data, pos, pd.pak8583, 0, flen);
                        dlog("voc", "PosData.pak8583:" + Util.B2Hex(pd.pak8583));
                        break;
                    case FIELD_8583_MAC:
                        pd.mac8583 = new byte[flen];
                        System.arraycopy(data, pos, pd.mac8583, 0, flen);
                        dlog("voc", "PosData.mac8583:" + Util.B2Hex(pd.mac8583));
                        break;
                    case FIELD_POS_PARA:
                        pd.posPara = new byte[flen];
                        System.arraycopy(data, pos, pd.posPara, 0, flen);
                        dlog("voc", "PosData.posPara:" + Util.B2Hex(pd.posPara));
                        break;
                    // Needs at least 4 bytes. The log shows the first four read as little-endian,
                    // so 00 10 00 00 is 4096.
                    case FIELD_MEMORY: {
                        if (flen < 4) return null;
                        pd.memory = new byte[flen];
                        System.arraycopy(data, pos, pd.memory, 0, flen);
                        int msize = Util.UnB(pd.memory[0]) + Util.UnB(pd.memory[1]) * 256 + Util.UnB(pd.memory[2]) * 256 * 256 + Util.UnB(pd.memory[3]) * 256 * 256 * 256;
                        dlog("voc", "PosData.memory:" + msize + " bytes");
                    }
                    break;
                    case FIELD_TERMNO2:
                        if (pos + 8 > data.length) return null;
                        pd.TermNo2 = new byte[8];
                        System.arraycopy(data, pos, pd.TermNo2, 0, 8);
                        dlog("voc", "PosData.TermNo2:" + Util.BytesToString(pd.TermNo2));
                        break;
                    case FIELD_MERCHNO2:
                        if (pos + 15 > data.length) return null;
                        pd.MerchNo2 = new byte[15];
                        System.arraycopy(data, pos, pd.MerchNo2, 0, 15);
                        dlog("voc", "PosData.MerchNo2:" + Util.BytesToString(pd.MerchNo2));
                        break;
                    case FIELD_MISS_PAK:
                        pd.MissPakNo = new byte[flen];
                        System.arraycopy(data, pos, pd.MissPakNo, 0, flen);
                        dlog("BIGDATA", "MISS PAK:" + Util.B2Hex(pd.MissPakNo));
                        dlog("voc", "PosData.MissPakNo:" + Util.B2Hex(pd.MissPakNo));
                        break;
                    case FIELD_BIGDATA_ID:
                        pd.bigDataId = new byte[flen];
                        System.arraycopy(data, pos, pd.bigDataId, 0, flen);
                        dlog("voc", "PosData.bigDataId:" + Util.BytesToString(pd.bigDataId));
                        break;
                    case FIELD_BIGDATA_CRC:
                        pd.bigDataCRC = new byte[flen];
                        System.arraycopy(data, pos, pd.bigDataCRC, 0, flen);
                        dlog("voc", "PosData.bigDataCRC:" + Util.B2Hex(pd.bigDataCRC));
                        break;
                    case FIELD_BAT_LEFT:          //电池剩余电量
                        pd.batLeft = new byte[flen];
                        System.arraycopy(data, pos, pd.batLeft, 0, flen);
                        dlog("batLeft", "PosData.batLeft:" + Util.B2Hex(pd.batLeft));
                        break;
                    case FIELD_USER_PDNO:
                        pd.userPDNo = new byte[flen];
                        System.arraycopy(data, pos, pd.userPDNo, 0, flen);
                        dlog("userPDNo", "PosData.userPDNo:" + Util.B2Hex(pd.userPDNo));
                        break;
                    case FIELD_9F1E_DEVICE_NO:
                        pd.pboc_9f1e = new byte[flen];
                        System.arraycopy(data, pos, pd.pboc_9f1e, 0, flen);
                        dlog("pboc_9f1e", "PosData.pboc_9f1e:" + Util.B2Hex(pd.pboc_9f1e));
                        break;
                    case FIELD_9F4E_MERCH_NO:
                        pd.pboc_9f4e = new byte[flen];
                        System.arraycopy(data, pos, pd.pboc_9f4e, 0, flen);
                        dlog("pboc_9f4e", "PosData.pboc_9f4e:" + Util.B2Hex(pd.pboc_9f4e));
                        break;
                    case FIELD_AID:
                        pd.aids = new byte[flen];
                        System.arraycopy(data, pos, pd.aids, 0, flen);
                        dlog("aids", "PosData.aids:" + Util.BytesToString(pd.aids));
                        break;
                    case FIELD_T5F34:
                        pd.t5f34 = new byte[flen];
                        System.arraycopy(data, pos, pd.t5f34, 0, flen);
                        dlog("t5f34", "PosData.t5f34:" + Util.B2Hex(pd.t5f34));
                        break;
                    case FIELD_RANDOM_PIN:
                        pd.pinRandom = new byte[flen];
                        System.arraycopy(data, pos, pd.pinRandom, 0, flen);
                        dlog("pinRandom", "PosData.pinRandom:" + Util.B2Hex(pd.pinRandom));
                        break;
                    case FIELD_DES_DATA:
                        pd.desData = new byte[flen];
                        System.arraycopy(data, pos, pd.desData, 0, flen);
                        dlog("desData", "PosData.desData:" + Util.B2Hex(pd.desData));
                        break;
                    // A tag with no case makes the whole reply unusable: null is returned.
                    default:
                        dlog("voc", "无法识别的字段类型");
                        return null;
                }

                pos += flen;
                if (pos > data.length) return null;
            }
        }
        // A 3-byte reply, with no count byte, returns a PosData holding only cmdType and result.
        return pd;
    }

    /**
     * Returns sendPakSeq minus one, the number of the last Bluetooth frame that advanced the
     * counter.
     */
    public int getSendSeqNo() {
        return (sendPakSeq - 1);
    }

    /**
     * Sequence number of the last received frame, from the decoder or BlueConn depending on
     * commMode.
     */
    public int getRecvSeqNo() {
        if (commMode == COMM_VOC)
            return mFskDecode.getRecvSeqNo();
        else
            return BlueConn.getObj().getRecvSeqNo();
    }


    /**
     * Bluetooth packet: 2 head bytes, a 2-byte little-endian length of len + 6, 2 type bytes, the
     * payload, a 4-byte big-endian sequence, an XOR checksum, then 0x1f 0x45; len + 13 bytes in
     * all. The checksum covers everything from the length field to the sequence.
     */
    public byte[] makeBlueToothPak(byte[] head, byte[] validData, int len, byte[] type2) {
        byte[] res = new byte[6 + len + 4 + 1 + 2];
        res[0] = head[0];
        res[1] = head[1];
        // For len 2, the length field is 8 (0x08, 0x00) and the packet is 15 bytes.
        res[2] = (byte) ((len + 2 + 4) % 256);
        res[3] = (byte) ((len + 2 + 4) / 256);
        res[4] = type2[0];
        res[5] = type2[1];
        byte crc = (byte) (res[2] ^ res[3] ^ res[4] ^ res[5]);
        if (validData != null) {
            for (int i = 0; i < len; i++) {
                crc ^= validData[i];
            }
            System.arraycopy(validData, 0, res, 6, len);
        }
        // validData[1] is the command byte of a Send* frame. A value of 1 reuses the current
        // sequence without advancing it. Needs validData of at least 2 bytes.
        if (validData != null && validData[1] == 1) {
            //是流水号帧，不递增流水号
            System.arraycopy(Util.HexToBin(String.format("%08x", sendPakSeq)), 0, res, 6 + len, 4);
        } else {
            //其他帧，需要生成流水号
            System.arraycopy(Util.HexToBin(String.format("%08x", sendPakSeq++)), 0, res, 6 + len, 4);
        }
        // The checksum is finished over the four sequence bytes after the header and payload.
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
        // Audio frames are 'P', 'F', PHZ, posQDMLen/50, posWMLen/50 and the command, sent after
        // resetting the receive status; the return is the play result, -1 on failure. Bluetooth
        // frames use head 0x1f 0x53 and type PD, and return the send number, or 1 when not
        // connected.
        int ret = 1;
        if (getCommMode() == COMM_VOC) {
            //-----------FSK
            if (mDevTrk == null)
                openPlayDev();
            PHZ = fskPara.makeOneByt();
            byte[] np = new byte[5 + len];
            np[0] = 'P';
            np[1] = 'F';
            np[2] = PHZ;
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
                ret = sendPakSeq - 1;
            }
        }
        return ret;
    }

    /**
     * 获取发送缓冲器中的有效发送时间
     */
    public int getSendVocMSecDur() {
        // Play time in ms of the last encoded frame, from the encoder; the waits and timeouts
        // above are scaled by it.
        return mFskEncode.getSendBufMSecond();
    }


    /**
     * 发送一帧数据，不进行确认
     */
    int SendF2FRawDataWithOutConfirm(byte[] data, int delayms) {
        // do/while(false) lets each check break to the single return. The return value reports
        // encoding and the start of playback; playback runs on its own thread and finishes later.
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
            Start(MODE_VOC);
            // The Start(MODE_VOC) call just before makes sure the record loop is running and
            // commMode is audio, so the reply can be decoded.
            ret = mFskEncode.MakeFskBufSampleBuf(data);
            if (ret < 0) {
                dlog("voc", "MakeFskBufSampleBuf error");
                ret = -1;
                break;
            }
            try {
                sendDelayMs = delayms;
                if (mDevTrk.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
                    mDevTrk.stop();
                mDevTrk.play();
                Thread pt = new Thread() {
                    @Override
                    public void run() {
                        //刷卡器刚插入时先等待，避免放音受插入动作干扰
                        long nowt = System.currentTimeMillis();
                        // If the terminal was plugged in less than 800 ms ago, playback waits 800
                        // ms first.
                        if (nowt - HeadPhoneService.PosInsertTime < 800) {
                            try {
                                Thread.sleep(800);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            logcat("wait 500 msec");
                        }
                        // From here to the end of the thread, the phone's own tones are not
                        // decoded and askForResend stays false.
                        askForResend = false;
                        startDecode = false;
                        dlog("VCOMM", "开始放音" + String.format("D%d,P%d,QDM%d,PQDM%d", fskPara.DevSendBit0Cnt, fskPara.PhoneSendBit0Cnt, fskPara.QdmLen, fskPara.posQDMLen));
                        try {
                            Thread.sleep(sendDelayMs);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        long start = System.currentTimeMillis();
                        int len;
                        for (int pos = 0; pos < mFskEncode.bufpos; pos += len) {
                            if (pos + mOutBufSize >= mFskEncode.bufpos)
                                len = mFskEncode.bufpos - pos;
                            else
                                len = mOutBufSize;
                            // Writing stops early if the track was stopped or released meanwhile,
                            // for example by CloseDev.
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
                        // FSK_SEND_OK is posted unless byte 1 of the sent frame is 0x43.
                        if (mFskEncode.senddata != null && mFskEncode.senddata[1] != 0x43) { //非读卡器暂停
                            Message msg = new Message();
                            msg.what = FSK_SEND_OK;
                            mHnd.sendMessage(msg);
                        }
                        long end = System.currentTimeMillis();
                        // Decoding stays off until the frame's length at 44100 samples per second
                        // plus 200 ms has passed since writing began; 88200 samples give 2200 ms.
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
                        // Decoding and resend requests are turned back on only here.
                        startDecode = true;
                        askForResend = true;

                    }
                };
                pt.setPriority(Thread.MAX_PRIORITY);
                pt.start();

            } catch (Exception e) {
                ret = -1;
            }
        } while (false);


        return ret;
    }


    /**
     * Ignores both arguments and starts TPos's sign-in.
     */
    public void singIn(String topen, String tnet) {
        TPos.getObj().SingIn();
    }

    /**
     * Stores both numbers in PosPara's static fields.
     */
    public void setTermAndMerchNo(String tn, String mn) {
        PosPara.TermNo = tn;
        PosPara.MerchNo = mn;
    }

    public void setPosP(String addr, int port) {
        PosPara.BankIP = addr;
        PosPara.BankPort = port;
    }

    /**
     * Passes the TPDU to ISO8583.setHead.
     */
    public void setTPDU(String tpdu) {
        ISO8583.setHead(tpdu);
    }


    public String getCardNo() {
        return TradeCardNo;
    }

    public String getMoney() {
        return TradeMoney;
    }


    public ISO8583 getRequest8583() {
        return req;
    }

    public ISO8583 getReturn8583() {
        return ret;
    }



    /**
     * Sets blockRecv; while it is true, mHnd does not forward received data to the listener.
     */
    public void setBlockRecv(boolean isBlock) {
        blockRecv = isBlock;
    }

    public boolean DataReceived() {
        // For Bluetooth, true once dataReceived is set. For FSK, true when recvData is 0.
        return (commMode == COMM_BLUE) ? BlueConn.getObj().dataReceived : mFskDecode.recvData == 0;
    }

    /**
     * Returns the received frame from BlueConn or the decoder, depending on commMode; Parse turns
     * it into PosData.
     */
    public byte[] getReceivedData() {
        byte[] gd;
        if (commMode == COMM_BLUE) {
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


    /**
     * True while the receive loop for the current mode runs: mMainThreadRunning for audio,
     * mainThreadRun equal to 1 for Bluetooth.
     */
    public boolean isVocOrBlueRecvThreadStillRun() {
        boolean ret;
        if (commMode == COMM_VOC)
            ret = mMainThreadRunning;
        else
            ret = BlueConn.getObj().mainThreadRun == 1;
        return ret;
    }

    /**
     * Restarts the receive loop for the current mode if it has stopped, passing the COMM_* value,
     * which equals the MODE_* of the same link. It then rebinds the Context, which must implement
     * PosEvent, and in audio mode saves and raises the volume. onStop restores the volume saved
     * here.
     */
    public void onStart(Context ctx) {
        if (!getObj().isVocOrBlueRecvThreadStillRun()) {
            getObj().Start(getObj().getCommMode());
        }
        mCurActivity = ctx;
        mFskEvent = (PosEvent) ctx;
        if (getObj().getCommMode() == COMM_VOC) {
            getObj().MaxVolumn(ctx);
        }
    }

    /**
     * Closes the link and puts the saved volume back; needs mCurActivity.
     */
    public void onStop() {
        getObj().close();
        getObj().restoreVolum();
    }


    /**
     * Second-attempt prompt: OK runs the long StartAutoTest, and the middle button opens the
     * system sound settings.
     */
    public void showAutoTestHintDlg2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCurActivity);
        builder.setTitle("IC刷卡器通信测试");
        builder.setMessage("您的手机第一次自动通信测试没有找到合适的参数，需要进行第二次测试，第二次测试可能需要3-5分钟的时间。\n"
                + "1.请确认您拔下了充电线。\n"
                + "2.请确认您关闭了手机的音效设定。\n"
                + "请按 <确定>进行。");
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

    /**
     * First-attempt prompt, shown by MSG_SHOW_TEST_VOC_DLG; OK runs StartAutoTest2.
     */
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


	
	/**
	 * <ul>
	 *  音频通信自动测试(Android)
	 * </ul>
	 */		
	public void StartAutoTest2()
	{
		// Shorter auto-test with the same three phases as StartAutoTest. It uses the volList,
		// qdmTestList, pbitTestList, FilterCnt, DqdmTestList and dbitTestList lists, only 1-byte
		// frames and a stability round of three. A failure posts fail, which closes the dialog.
		this.mpDialog=new ProgressDialog(mCurActivity);
        mpDialog.setTitle("音频通信测试");
        mpDialog.setMessage("");
        mpDialog.setCancelable(false);
        DialogInterface.OnClickListener oc=new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which==DialogInterface.BUTTON_POSITIVE)
			{
				HXPos.getObj().restorVocPara(vpBak);
				HXPos.getObj().testFlag=false;
			}
			HXPos.getObj().mpDialog.dismiss();
			HXPos.quitAutoTest=true;
		}
		};
        mpDialog.setButton(DialogInterface.BUTTON_POSITIVE, "退出",oc);        		
        mpDialog.show();
		
		new Thread()
		{
			fskPara para;
			HXPos fsk;
			PosEvent oldvalue=null;
			int short_succ=0,long_succ=0;
			// Number of exchanges in the stability round, and the target for both counters.
			final static int TESTCNT=3;
	        // Like StartAutoTest's testSend, except that the loop condition also stops on
	        // quitAutoTest.
	        public boolean testSend(int len) throws InterruptedException
	        {
	        	boolean ret=false;
				F2fDecoder.findHead=false;
				logAutoTest("发送数据P"+fskPara.PhoneSendBit0Cnt+","+fskPara.QdmLen+","+fskPara.volumn+"bx:"+fskPara.boxing);
				HXPos.getObj().SendTestData(len,'T',true);
				
				HXPos.getObj().ResetRecvStatus();
				long largetime,lasttime,wait;
				largetime=lasttime=System.currentTimeMillis();
				boolean showwaiterecv=false;
				wait=HXPos.getObj().getSendVocMSecDur()*2+1500;
				while (true && !HXPos.quitAutoTest)
				{
					long curtime=System.currentTimeMillis();	
					Thread.sleep(100);
					if (F2fDecoder.findHead)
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
	        
			// Runs TESTCNT single-byte round trips and counts the completed ones in short_succ.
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
			        HXPos.getObj().backUpVocPara(vpBak);
		    		fsk=_self;
		    		quitAutoTest=false;
					if (fsk!=null)
					{
						testFlag=true;
						
						if (!sendok)
						{
							// Each loop condition carries !sendok, so the search ends at the first
							// setting that passes twice.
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
											if (quitAutoTest==true) return;
											fskPara.boxing=k;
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
											// A device-side setting passes when two 1-byte round
											// trips in a row complete.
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
						
						int testRes=2; //0:通信成功 1:通信不稳定 2:通信失败
						if (sendok && recvok && !quitAutoTest)	
						{
							
							Thread.sleep(1000);
							if (quitAutoTest==true) return;
							testSL();
							if (short_succ==TESTCNT && long_succ==TESTCNT)
							{
								testRes=0;
							}
							else if (short_succ<TESTCNT-1 && long_succ==TESTCNT) 
							{
								// If fewer than 2 of 3 short packets arrive, retry with posQDMLen
								// set to 1200. Any result other than 3 or exactly 2 of 3 stays a
								// failure.
								if (quitAutoTest==true) return;
								fskPara.posQDMLen=1200;	
								testSL();
								if (short_succ==TESTCNT && long_succ==TESTCNT)
								{
									testRes=0;
								}
								else if (short_succ==TESTCNT-1 && long_succ==TESTCNT)	
								{
									testRes=1;
								}
							} 
							else 
							{	
								if (quitAutoTest==true) return;
								fskPara.DevSendBit0Cnt+=4;
								if (fskPara.PhoneSendBit0Cnt<16)
									fskPara.PhoneSendBit0Cnt+=4;	
								testSL();
								if (short_succ==TESTCNT && long_succ==TESTCNT)
								{
									testRes=0;
								}
								else if (short_succ==TESTCNT-1 && long_succ==TESTCNT)	
								{
									testRes=1;
								}
								else 
								{
									testRes=2;
								}
									
							}
						}	
							
						if (quitAutoTest==true)
						{
			                logAutoTest("close");
						}
						else
						{
							if (testRes==0)
							{
								// Success and unstable results both keep the found parameters,
								// and back them up for the exit button, while a failure restores
								// the backup.
								HXPos.getObj().saveParaToIni();
								HXPos.getObj().backUpVocPara(vpBak);
				                logAutoTest("通信成功\n"+fskPara.PhoneSendBit0Cnt+",D"+fskPara.DevSendBit0Cnt+","+fskPara.QdmLen+","+fskPara.posQDMLen+","+fskPara.volumn+"参数已保存\n数据收到:"+short_succ+"/"+TESTCNT+"个");
							}
							else if (testRes==1)	
							{
								HXPos.getObj().saveParaToIni();
								HXPos.getObj().backUpVocPara(vpBak);
								logAutoTest("通信不稳定\n参数已保存\n数据收到:"+short_succ+"/"+TESTCNT+"个");					
							}
							else
							{
				                logAutoTest("通信不成功\n"+fskPara.PhoneSendBit0Cnt+",D"+fskPara.DevSendBit0Cnt+","+fskPara.QdmLen+","+fskPara.posQDMLen+","+fskPara.volumn+"\n数据收到:"+short_succ+"/"+TESTCNT+"个\n您的手机厂家是:"+mPhoneCmp+"\n您的手机型号是:"+mPhoneMod);
				                HXPos.getObj().restorVocPara(vpBak);
				                // fail makes mHnd dismiss the dialog; the success and unstable
				                // messages stay on screen until the exit button is pressed.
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
		// Quiet fallback started by runnableWaitSNo. It backs up the settings and tries preset
		// sets 0 to 2 with one 20-byte round trip each. On the first success it reads the serial
		// number with SendReadNo and saves that set; if all fail, it restores the backup. No
		// dialog or log text is shown to the user.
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
						
						if (RecvSendData(20))
						{
							HXPos.dlog("hxpos","方案"+i+"成功，保存方案,下次发送生效");
							// SendReadNo starts from the current settings, which now hold the
							// preset that worked.
							HXPos.getObj().SendReadNo();
							testFlag=false;
							fskPara.saveCfgFile();
							return;
						}		
					}
					// testFlag is cleared on both the success and failure paths so that mHnd
					// forwards data again.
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
		/**
		 * Filled from FIELD_8583_MAC by Parse.
		 */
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
		 * Builds a multi-line summary of the fields that are set. Binary fields are shown as hex,
		 * and card number, dates, money, input, numbers, battery and product number as GBK-decoded
		 * text. An unsupported charset only skips that line.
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
				res+="快捷键:"+Util.toHex(fkey[0])+"\n";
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
