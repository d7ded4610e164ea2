package com.renlario.minipos.pub;

//----------------------------------------------------------------------------
// IC卡Tag数据
//----------------------------------------------------------------------------
public class EmvTagDef {
	// IC卡的Tag
	public static byte[] EMV_TAG_9F26_IC_AC    			= {(byte) 0x9F, (byte) 0x26};	// 9F26 1 0 0 8 IC application cryptogram：应用密文，例如：ARQC，TC，AAC
	public static byte[] EMV_TAG_9F42_IC_APPCURCODE   	= {(byte) 0x9F, (byte) 0x42};	// 9F42 1 0 0 3 IC application currency code.
	public static byte[] EMV_TAG_9F44_IC_APPCUREXP    	= {(byte) 0x9F, (byte) 0x44};	// 9F44 1 0 0 1 IC application currency exponent.
	public static byte[] EMV_TAG_9F05_IC_APPDISCDATA   	= {(byte) 0x9F, (byte) 0x05};	// 9F05 0 0 0 1~32 IC application discretionary data.
	/**
	 * Both this and 5F24 are three BCD bytes in YYMMDD order, with one byte per pair of digits.
	 */
	public static byte[] EMV_TAG_5F25_IC_APPEFFECTDATE  = {(byte) 0x5F, (byte) 0x25};	// 5F25 1 0 0 3 IC application effect date: 2bytes.
	public static byte[] EMV_TAG_5F24_IC_APPEXPIREDATE  = {(byte) 0x5F, (byte) 0x24};	// 5F24 1 1 0 3 IC application express date: 2bytes.
	/**
	 * Each AFL entry is 4 bytes: the SFI shifted left by three, the first record, the last record,
	 * and how many records feed offline data authentication. Example: 08 01 03 01 reads as SFI 1,
	 * records 1 to 3, with one record authenticated.
	 */
	public static byte[] EMV_TAG_94_IC_AFL   			= {(byte) 0x94};				// 94 1 1 0 n*4 IC application file location
	/**
	 * The first five bytes of an AID are the RID, which together with the key index in 8F or 9F22
	 * picks the CA public key.
	 */
	public static byte[] EMV_TAG_4F_IC_AID   			= {(byte) 0x4F};				// 4F 1 1 0 5~16 IC application ID: n,6-16.
	public static byte[] EMV_TAG_82_IC_AIP   			= {(byte) 0x82};				// 82 1 1 0 2 IC application interchange profile.
	public static byte[] EMV_TAG_50_IC_APPLABEL   		= {(byte) 0x50};				// 50 0 1 0 1~16 IC application label: ans,1-16.
	public static byte[] EMV_TAG_9F12_IC_APNAME   		= {(byte) 0x9F, (byte) 0x12};	// 9F12 0 1 0 1~16 IC application name.
	public static byte[] EMV_TAG_5A_IC_PAN   			= {(byte) 0x5A};				// 5A 1 0 0 ≤ 10 IC PAN (no padding if PAN length < 10)
	public static byte[] EMV_TAG_5F34_IC_PANSN   		= {(byte) 0x5F, (byte) 0x34};	// 5F34 1 0 0 1 IC PAN S/N.
	public static byte[] EMV_TAG_87_IC_APID   			= {(byte) 0x87};				// 87 0 1 0 1 IC application priority indicator: 1byte.DOL
	public static byte[] EMV_TAG_9F3B_IC_APCUR   		= {(byte) 0x9F, (byte) 0x3B};	// 9F3B 0 1 0 1 IC application reference currency
	public static byte[] EMV_TAG_9F43_IC_APCUREXP   	= {(byte) 0x9F, (byte) 0x43};	// 9F43 0 1 0 1 IC application reference currency exponent
	public static byte[] EMV_TAG_61_IC_APPTEMP   		= {(byte) 0x61};				// 61 0 1 0 n+5 IC application template:n-VAR.,?5-32.
	public static byte[] EMV_TAG_9F36_IC_ATC   			= {(byte) 0x9F, (byte) 0x36};	// 9F36 1 0 0 2 IC Application transaction counter
	public static byte[] EMV_TAG_9F07_IC_AUC   			= {(byte) 0x9F, (byte) 0x07};	// 9F07 1 0 0 2 IC Application usage control
	public static byte[] EMV_TAG_9F08_IC_APPVERNO   	= {(byte) 0x9F, (byte) 0x08};	// 9F08 0 0 0 2 IC Application version no.: 2bytes.
	public static byte[] EMV_TAG_5F54_IC_BIC   			= {(byte) 0x5F, (byte) 0x54};	// 5F54 0 0 0 11 +IC Bank identifier code/ SWIFT code
	/**
	 * A DOL lists tag and length pairs without values. The terminal concatenates the requested
	 * values in list order, each cut or padded to the listed length, to build the command data.
	 * This applies to 8D, 97, 9F38 and 9F49 as well.
	 */
	public static byte[] EMV_TAG_8C_IC_CDOL1   			= {(byte) 0x8C};				// 8C 1 1 0 n*2 IC Card risk management data object list 1.DOL
	public static byte[] EMV_TAG_8D_IC_CDOL2  			= {(byte) 0x8D};				// 8D 1 1 0 n*2 IC Card risk management data object list 2 DOL
	public static byte[] EMV_TAG_5F20_IC_HOLDERNAME   	= {(byte) 0x5F, (byte) 0x20};	// 5F20 1 0 0 2~26, IC cardholder name
	public static byte[] EMV_TAG_9F0B_IC_HOLDERNAMEEX   = {(byte) 0x9F, (byte) 0x0B};	// 9F0B 0 0 0 27~45 IC cardholder name extended
	public static byte[] EMV_TAG_8E_IC_CVMLIST   		= {(byte) 0x8E};				// 8E 1 1 0 n Cardholder verification method (CVM) list
	public static byte[] EMV_TAG_8F_IC_CAPKINDEX   		= {(byte) 0x8F};				// 8F 1 1 0 1 Certification authority public key index.
	/**
	 * The top two bits of this byte give the cryptogram type: 0x00 is AAC, 0x40 is TC and 0x80 is
	 * ARQC, read after masking with 0xC0.
	 */
	public static byte[] EMV_TAG_9F27_IC_CID   			= {(byte) 0x9F, (byte) 0x27};	// 9F27 1 0 0 1 Cryptogram information data
	public static byte[] EMV_TAG_9F45_IC_DTAUTHCODE   	= {(byte) 0x9F, (byte) 0x45};	// 9F45 0 0 0 2 Data authentication code
	public static byte[] EMV_TAG_84_IC_DFNAME   		= {(byte) 0x84};				// 84 1 1 0 5~16 Dedicated file name.
	public static byte[] EMV_TAG_9D_IC_DDFNAME   		= {(byte) 0x9D};				// 9D 1 0 0 ≤16 Directory definition file (DDF) name
	public static byte[] EMV_TAG_73_IC_DIRDISCTEMP   	= {(byte) 0x73};				// 73 0 0 0 2~n Directory discretionary template
	public static byte[] EMV_TAG_9F49_IC_DDOL   		= {(byte) 0x9F, (byte) 0x49};	// 9F49 0 1 0 3-n Dynamic data authentication data object list(DDOL).
	public static byte[] EMV_TAG_BF0C_IC_FCIDISCDATA   	= {(byte) 0xBF, (byte) 0x0C};	// BF0C 0 1 0 2~222 FCI1 discretionary data.
	public static byte[] EMV_TAG_A5_IC_FCIPROPTEMP   	= {(byte) 0xA5};				// A5 0 1 0 1~255 FCI proprietary template
	/**
	 * 6F, 61, 70, 73, 77, A5 and BF0C have bit 0x20 of the first byte set, so their values are
	 * nested TLV items rather than raw data.
	 */
	public static byte[] EMV_TAG_6F_IC_FCITEMP   		= {(byte) 0x6F};				// 6F 1 1 0 2~255 FCI template
	public static byte[] EMV_TAG_9F4C_IC_ICCDYNNUM   	= {(byte) 0x9F, (byte) 0x4C};	// 9F4C 1 0 0 2-n ICC Dynamic Number
	public static byte[] EMV_TAG_9F2D_IC_PECERT   		= {(byte) 0x9F, (byte) 0x2D};	// 9F2D List of P E certificate,attachment [5F25] [9F32] [9F2E]
	public static byte[] EMV_TAG_9F2E_IC_PEEXP   		= {(byte) 0x9F, (byte) 0x2E};	// 9F2E List of P E exponent,attachment [5F25] [9F47] [9F2F]
	public static byte[] EMV_TAG_9F2F_IC_PERMD   		= {(byte) 0x9F, (byte) 0x2F};	// 9F2F List of P E remainder
	public static byte[] EMV_TAG_9F46_IC_ICCPKCERT   	= {(byte) 0x9F, (byte) 0x46};	// 9F46 1 1 0 nj. ICC Public Key Certificate,attachment RID,90,5A
	public static byte[] EMV_TAG_9F47_IC_ICCPKEXP   	= {(byte) 0x9F, (byte) 0x47};	// 9F47 1 1 0 3 ICC Public Key Exponent, attachment RID,9F32,5A
	public static byte[] EMV_TAG_9F48_IC_ICCPKRMD   	= {(byte) 0x9F, (byte) 0x48};	// 9F48 1 1 0 d ICC Public Key Remainder, attachment RID,9F46
	public static byte[] EMV_TAG_5F53_IC_IBAN   		= {(byte) 0x5F, (byte) 0x53};	// 5F53 0 0 0 34 International bank account number (IBAN)
	public static byte[] EMV_TAG_9F0D_IC_IAC_DEFAULT   	= {(byte) 0x9F, (byte) 0x0D};	// 9F0D 1 1 0 5 Issuer action code –Default
	public static byte[] EMV_TAG_9F0E_IC_IAC_DENIAL   	= {(byte) 0x9F, (byte) 0x0E};	// 9F0E 1 1 0 5 Issuer action code –Denial
	public static byte[] EMV_TAG_9F0F_IC_IAC_ONLINE   	= {(byte) 0x9F, (byte) 0x0F};	// 9F0F 1 1 0 5 Issuer action code –Online
	public static byte[] EMV_TAG_9F10_IC_ISSAPPDATA   	= {(byte) 0x9F, (byte) 0x10};	// 9F10 1 1 0 7-32 Issuer application data
	public static byte[] EMV_TAG_9F11_IC_ISSCTINDEX   	= {(byte) 0x9F, (byte) 0x11};	// 9F11 0 1 0 1 Issuer code table index
	public static byte[] EMV_TAG_5F28_IC_ISSCOUNTRYCODE	= {(byte) 0x5F, (byte) 0x28};	// 5F28 1 0 0 2 Issuer country code
	public static byte[] EMV_TAG_5F55_IC_ALPHA2   		= {(byte) 0x5F, (byte) 0x55};	// 5F55 0 0 0 2 Issuer country Code a2
	public static byte[] EMV_TAG_5F56_IC_ALPHA3   		= {(byte) 0x5F, (byte) 0x56};	// 5F56 0 0 0 3 Issuer country Code a3
	public static byte[] EMV_TAG_42_IC_IIN   			= {(byte) 0x42};				// 42 1 1 0 3 Issuer identification number
	public static byte[] EMV_TAG_90_IC_ISSPKCERT   		= {(byte) 0x90};				// 90 1 1 0 ni Issuer Public Key Certificate,attachment RID,5A
	public static byte[] EMV_TAG_9F32_IC_ISSPKEXP   	= {(byte) 0x9F, (byte) 0x32};	// 9F32 1 1 0 d Issuer Public Key Exponent,attachment RID,5A
	public static byte[] EMV_TAG_92_IC_ISSPKRMD   		= {(byte) 0x92};				// 92 1 1 0 nj-nb+11 Issuer public key remainder: b-VAR.,attachment RID,90,5A
	public static byte[] EMV_TAG_5F50_IC_ISSURL   		= {(byte) 0x5F, (byte) 0x50};	// 5F50 0 1 0 ias Issuer URL URL。
	public static byte[] EMV_TAG_5F2D_IC_LANGPREF   	= {(byte) 0x5F, (byte) 0x2D};	// 5F2D 0 1 0 2-8 Language Preference
	public static byte[] EMV_TAG_9F13_IC_LASTATC   		= {(byte) 0x9F, (byte) 0x13};	// 9F13 0 1 0 2 Application transaction Counter(ATC)register
	public static byte[] EMV_TAG_9F14_IC_LCOL   		= {(byte) 0x9F, (byte) 0x14};	// 9F14 0 1 0 1 Lower consecutive offline limit
	public static byte[] EMV_TAG_9F17_IC_PINTRYCNTR   	= {(byte) 0x9F, (byte) 0x17};	// 9F17 0 1 0 1 Personal Identification Number(PIN)try Counter
	public static byte[] EMV_TAG_9F38_IC_PDOL			= {(byte) 0x9F, (byte) 0x38};	// 9F38 1 0 0 0+ Processing options data object list (PDOL),格式[TLTLT…]
	/**
	 * Format 1 (80) is one primitive value whose fields follow in a fixed order with no tags, for
	 * example AIP then AFL. Format 2 (77) is constructed and carries each field as its own tagged
	 * item.
	 */
	public static byte[] EMV_TAG_80_IC_RMTF1			= {(byte) 0x80};				//response message template
	public static byte[] EMV_TAG_77_IC_RMTF2			= {(byte) 0x77};				//response message template
	public static byte[] EMV_TAG_5F30_IC_SERVICECODE	= {(byte) 0x5F, (byte) 0x30};	// 5F30 1 1 0 2 Service code
	public static byte[] EMV_TAG_88_IC_SFI   			= {(byte) 0x88};				// 88 1 1 0 1 Short file identifier
	public static byte[] EMV_TAG_9F4B_IC_SIGNDYNAPPDT	= {(byte) 0x9F, (byte) 0x4B};	// 9F4B 1 1 0 nj Signed dynamic application data,attachment [9F36][9F26][9F46]? [9F48],(对9F37进行hash,动态认证)
	public static byte[] EMV_TAG_93_IC_SIGNSTAAPPDT		= {(byte) 0x93};				// 93 1 1 0 nj Signed application data,attachment [82][94][57][5F25][5F24]or [5A][5F25][5F24] [9F47] [9F46][9F45], (静态认证)
	public static byte[] EMV_TAG_9F4A_IC_SDATAGLIST   	= {(byte) 0x9F, (byte) 0x4A};	// 9F4A 1 0 0 2-n Static data authentication tag list
	public static byte[] EMV_TAG_9F1F_IC_TRACK1DATA   	= {(byte) 0x9F, (byte) 0x1F};	// 9F1F 0 1 0 19 Track1 Discretionary Data (MSD)
	public static byte[] EMV_TAG_9F20_IC_TRACK2DATA   	= {(byte) 0x9F, (byte) 0x20};	// 9F20 0 1 0 20 Track2 data
	/**
	 * The digits run PAN, separator D, expiry YYMM, service code, then discretionary data.
	 */
	public static byte[] EMV_TAG_57_IC_TRACK2EQUDATA   	= {(byte) 0x57};				// 57	1	0	0	≤19	  Track2 equivalent data: n,(padding with one F if len is odd).
	public static byte[] EMV_TAG_97_IC_TDOL   			= {(byte) 0x97};				// 97	1	1	0	n*2	  Transaction certificate (TC) data object list (TDOL)
	public static byte[] EMV_TAG_9F23_IC_UCOL   		= {(byte) 0x9F, (byte) 0x23};	// 9F23 0 1 0 1 Upper consecutive offline limit
	public static byte[] EMV_TAG_70_TEMP   				= {(byte) 0x70};				// 70	3	0	0	n   EMV Proprietary Template
	public static byte[] EMV_TAG_9F61_IC_CERTNO  		= {(byte) 0x9F, (byte) 0x61};	// 证件号码
	public static byte[] EMV_TAG_9F62_IC_CERTTYPE  		= {(byte) 0x9F, (byte) 0x62};	// 证件类型
	public static byte[] EMV_TAG_9F4D_IC_PBOCLOG  		= {(byte) 0x9F, (byte) 0x4D};	// 日志
	public static byte[] EMV_TAG_9F4F_IC_PBOCLOGFORMAT 	= {(byte) 0x9F, (byte) 0x4F};	// 日志模板
	public static byte[] EMV_TAG_DF4D_IC_UPLOAD_FORMAT  = {(byte) 0xDF, (byte) 0x4D};	// 终端上送日志模板
	public static byte[] EMV_TAG_9F69_IC_CERTIFCATION_DATA     = {(byte) 0x9F, (byte) 0x69};   // 卡片认证相关数据
	public static byte[] EMV_TAG_9F63_IC_IDENTIFY_INFOR  		= {(byte) 0x9F, (byte) 0x63};
	
	// 终端Tag
	public static byte[] EMV_TAG_9F01_TM_ACQID			= {(byte) 0x9F, (byte) 0x01};   	// 收单行标识代码
	public static byte[] EMV_TAG_9F40_TM_CAP_AD			= {(byte) 0x9F, (byte) 0x40};	   	//扩展为特性
	/**
	 * 81 and 9F04 are 4-byte binary, while 9F02 and 9F03 are 6-byte BCD with 12 digits. For
	 * example, 12.34 in a two-decimal currency is 9F02 = 00 00 00 00 12 34.
	 */
	public static byte[] EMV_TAG_81_TM_AUTHAMNTB		= {(byte) 0x81};   	 				// TAG_BIN格式的授权金额
	public static byte[] EMV_TAG_9F02_TM_AUTHAMNTN 		= {(byte) 0x9F, (byte) 0x02};  	// TAG_N格式的授权金额
	public static byte[] EMV_TAG_9F04_TM_OTHERAMNTB 	= {(byte) 0x9F, (byte) 0x04};  	// TAG_BIN格式的其他金额
	public static byte[] EMV_TAG_9F03_TM_OTHERAMNTN		= {(byte) 0x9F, (byte) 0x03};   	// TAG_N格式的其他金额―PBOC要求的TAG
	public static byte[] EMV_TAG_9F3A_TM_REFCURAMNT	 	= {(byte) 0x9F, (byte) 0x3A};   	// 参考货币金额
	public static byte[] EMV_TAG_9F06_TM_AID 			= {(byte) 0x9F, (byte) 0x06};   	// 终端AID
	public static byte[] EMV_TAG_9F09_TM_APPVERNO 		= {(byte) 0x9F, (byte) 0x09};   	// 终端应用版本号
	public static byte[] EMV_TAG_5F57_TM_ACCOUNTTYPE 	= {(byte) 0x5F, (byte) 0x57};   
	/**
	 * Two ASCII characters, so a response of "00" is stored as 30 30.
	 */
	public static byte[] EMV_TAG_8A_TM_ARC 				= {(byte) 0x8A};   					// Authentication Response Code
	/**
	 * Three bytes: the method performed, its condition, and the result.
	 */
	public static byte[] EMV_TAG_9F34_TM_CVMRESULT 		= {(byte) 0x9F, (byte) 0x34};   	// CVM Result
	/**
	 * This index alone does not identify a key; it must be paired with the RID taken from the AID.
	 */
	public static byte[] EMV_TAG_9F22_TM_CAPKINDEX 		= {(byte) 0x9F, (byte) 0x22};   	//终端
	public static byte[] EMV_TAG_9F1E_TM_IFDSN 			= {(byte) 0x9F, (byte) 0x1E};   	// '9F1E IFD SN, ans,8bytes
	public static byte[] EMV_TAG_83_TM_COMTEM 			= {(byte) 0x83};   					// '83 Command Template
	public static byte[] EMV_TAG_86_TM_ISSSCRCMD		= {(byte) 0x86};
	public static byte[] EMV_TAG_9F18_TM_ISSSCRID		= {(byte) 0x9F, (byte) 0x18};
	public static byte[] EMV_TAG_9F15_TM_MCHCATCODE		= {(byte) 0x9F, (byte) 0x15};
	public static byte[] EMV_TAG_9F16_TM_MCHID			= {(byte) 0x9F, (byte) 0x16};
	public static byte[] EMV_TAG_9F39_TM_POSENTMODE		= {(byte) 0x9F, (byte) 0x39};
	public static byte[] EMV_TAG_9F33_TM_CAP 			= {(byte) 0x9F, (byte) 0x33};
	/**
	 * Country and currency codes are three digits in two BCD bytes with a leading zero nibble, so
	 * 123 becomes 01 23. The same applies to 5F2A.
	 */
	public static byte[] EMV_TAG_9F1A_TM_CNTRYCODE 		= {(byte) 0x9F, (byte) 0x1A};
	public static byte[] EMV_TAG_9F1B_TM_FLOORLMT 		= {(byte) 0x9F, (byte) 0x1B};
	public static byte[] EMV_TAG_9F1C_TM_TERMID 		= {(byte) 0x9F, (byte) 0x1C};
	public static byte[] EMV_TAG_9F1D_TM_RMDATA 		= {(byte) 0x9F, (byte) 0x1D};
	public static byte[] EMV_TAG_9F35_TM_TERMTYPE 		= {(byte) 0x9F, (byte) 0x35};
	/**
	 * Five bytes of flags. DF11 to DF13 and 9F0D to 9F0F use this same bit layout, bit for bit.
	 */
	public static byte[] EMV_TAG_95_TM_TVR 				= {(byte) 0x95};
	public static byte[] EMV_TAG_98_TM_TCHASH			= {(byte) 0x98};
	public static byte[] EMV_TAG_5F2A_TM_CURCODE 		= {(byte) 0x5F, (byte) 0x2A};
	public static byte[] EMV_TAG_5F36_TM_CUREXP 		= {(byte) 0x5F, (byte) 0x36};
	/**
	 * 9A is YYMMDD and 9F21 is HHMMSS, each as three BCD bytes.
	 */
	public static byte[] EMV_TAG_9A_TM_TRANSDATE 		= {(byte) 0x9A};
	public static byte[] EMV_TAG_99_TM_PINDATA 		    = {(byte) 0x99};
	public static byte[] EMV_TAG_9F3C_TM_REFCURCODE 	= {(byte) 0x9F, (byte) 0x3C};
	public static byte[] EMV_TAG_9F3D_TM_REFCUREXP 		= {(byte) 0x9F, (byte) 0x3D};
	public static byte[] EMV_TAG_9F41_TM_TRSEQCNTR 		= {(byte) 0x9F, (byte) 0x41};
	/**
	 * Two bytes of flags recording which processing steps were performed.
	 */
	public static byte[] EMV_TAG_9B_TM_TSI 				= {(byte) 0x9B};
	public static byte[] EMV_TAG_9F21_TM_TRANSTIME 		= {(byte) 0x9F, (byte) 0x21};
	public static byte[] EMV_TAG_9C_TM_TRANSTYPE 		= {(byte) 0x9C};
	/**
	 * Four bytes that must be fresh for each transaction, because the card mixes them into its
	 * cryptogram.
	 */
	public static byte[] EMV_TAG_9F37_TM_UNPNUM 		= {(byte) 0x9F, (byte) 0x37};
	public static byte[] EMV_TAG_9F4E_TM_NAMELOC 		= {(byte) 0x9F, (byte) 0x4E};
	//MC
	public static byte[] EMV_TAG_89_TM_AUTHCODE 		= {(byte) 0x89};
	/**
	 * Eight to sixteen bytes, returned by the issuer and passed to the card for issuer
	 * authentication.
	 */
	public static byte[] EMV_TAG_91_TM_ISSAUTHDT 		= {(byte) 0x91};
	//VISA
	public static byte[] EMV_TAG_71_ISS_RMTF 			= {(byte) 0x71};
	public static byte[] EMV_TAG_72_ISS_RMTF 			= {(byte) 0x72};
	
	//脚本TAG，分开为PBOC及AMEX
	public static byte EMV_TAG_71_ISS_SCRIPT			= (byte) 0x3F;
	public static byte EMV_TAG_72_ISS_SCRIPT			= (byte) 0x7F;
	
	// TAG均为PBOC标准中的私有TAG，用于Application Selection, 终端支持的应用标识
	public static byte[] EMV_TAG_DF01_TM_ASI 			= {(byte) 0xDF, (byte) 0x01};
	// TAG均为PBOC标准中的私有TAG，用于Terminal Action Analysis
	public static byte[] EMV_TAG_DF11_TM_DEFAULTTAC 	= {(byte) 0xDF, (byte) 0x11};
	/**
	 * Each action code is 5 bytes in the TVR layout. A bit set in both the code and the TVR
	 * triggers that action.
	 */
	public static byte[] EMV_TAG_DF12_TM_ONLINETAC 		= {(byte) 0xDF, (byte) 0x12};
	public static byte[] EMV_TAG_DF13_TM_REFUSETAC 		= {(byte) 0xDF, (byte) 0x13};
	public static byte[] EMV_TAG_DF14_TM_DDOL 			= {(byte) 0xDF, (byte) 0x14};
	// TAG均为PBOC标准中的私有TAG，用于Action Analysis，随机交易参数
	public static byte[] EMV_TAG_DF15_TM_RANHOLD 		= {(byte) 0xDF, (byte) 0x15};
	public static byte[] EMV_TAG_DF16_TM_RANMAXPER 		= {(byte) 0xDF, (byte) 0x16};
	public static byte[] EMV_TAG_DF17_TM_RANTARPER 		= {(byte) 0xDF, (byte) 0x17};
	// 终端联机PIN能力
	public static byte[] EMV_TAG_DF18_TM_ONLINEPINCAP 	= {(byte) 0xDF, (byte) 0x18};
	// CA公钥参数
	public static byte[] EMV_TAG_DF02_TM_CAPKMOD 		= {(byte) 0xDF,(byte)0x02};
	public static byte[] EMV_TAG_DF03_TM_CAPKCHECKSUM 	= {(byte)0xDF,(byte)0x03};

	/**
	 * The exponent is one or three bytes, usually 03 or 01 00 01.
	 */
	public static byte[] EMV_TAG_DF04_TM_CAPKEXPONENT 	= {(byte)0xDF,(byte)0x04};
	public static byte[] EMV_TAG_DF05_TM_CAPKEXPIRE 	= {(byte)0xDF,(byte)0x05};

	// CA公钥哈希算法标识
	public static byte[] EMV_TAG_DF06_TM_CAPKHASHFLAG 	= {(byte)0xDF,(byte)0x06};
	// 公钥算法标识
	public static byte[] EMV_TAG_DF07_TM_CAPKALGORITHM 	= {(byte)0xDF,(byte)0x07};
	
	// 存储脚本处理结果
	public static byte[] EMV_TAG_DF31_IC_IISSCRIRES = {(byte)0xDF,(byte)0x31};	//存储脚本处理结果
	public static byte[] EMV_TAG_DF69_TM_SM = {(byte)0xDF,(byte)0x69};			//存储是否为国密交易
	
	/**
	 * Same bytes as EMV_TAG_9F63_IC_IDENTIFY_INFOR, so a lookup by value cannot tell the two
	 * apart.
	 */
	public static byte[] EMV_TAG_9F63_TM_BIN 			= {(byte) 0x9F, (byte) 0x63};
	// 终端自定义TAG
	public static byte[] EMV_TAG_B0_TM_PDOL 			= {(byte) 0xB0};
	/**
	 * B0 to BD, BE, BA, BB, C5 and C6 are all single-byte tags, since none has its low five bits
	 * all set.
	 */
	public static byte[] EMV_TAG_B1_TM_DDOL1 			= {(byte) 0xB1};
	public static byte[] EMV_TAG_B2_TM_DDOL2 			= {(byte) 0xB2};
	public static byte[] EMV_TAG_B3_TM_DTDOL 			= {(byte) 0xB3};
	public static byte[] EMV_TAG_B4_TM_ISSPK 			= {(byte) 0xB4};
	public static byte[] EMV_TAG_B8_TM_DYNAMICSIG 		= {(byte) 0xB8};
	public static byte[] EMV_TAG_B9_TM_AUTHDATA 		= {(byte) 0xB9};
	public static byte[] EMV_TAG_BD_TM_ONLINEPIN 		= {(byte) 0xBD};
	// 磁条卡Track2数据，TAG_BE_MSD_TRACK2为非标准第二磁条TAG
	// TAG_BF_IC_TRACK2_EXPIRY用于磁条过程中获取IC卡自定义数据
	public static byte[] EMV_TAG_BE_MSD_TRACK2 			= {(byte) 0xBE};
	public static byte[] EMV_TAG_BF_IC_TRACK2_EXPIRY 	= {(byte) 0xBA};
	// 磁条过程需要用到IC卡的公钥信息，用于在磁条流程中获取IC卡的公钥信息用的
	public static byte[] EMV_TAG_BB_IC_PK 				= {(byte) 0xBB};
	// 发卡行异常文件数据
	public static byte[] EMV_TAG_C5_IC_CTTA 			= {(byte)0xC5};
	public static byte[] EMV_TAG_C6_IC_CTTAL 			= {(byte)0xC6};
	//圈存
	public static byte[] EMV_TAG_DF79_IC_DOUBLE_CUR_EC_BALANCE  = {(byte)0xDF,(byte)0x79};
	public static byte[] EMV_TAG_DF77_IC_DOUBLE_CUR_EC_BALANCELIMIT = {(byte)0xDF,(byte)0x77};
	public static byte[] EMV_TAG_DF78_IC_DOUBLE_CUR_EC_STL = {(byte)0xDF,(byte)0x78};
	public static byte[] EMV_TAG_DF76_IC_DOUBLE_CUR_EC_RESETTHRESHOLD = {(byte)0xDF,(byte)0x76};
	public static byte[] EMV_TAG_DF71_IC_DOUBLE_CUR_EC_CURCODE = {(byte)0xDF,(byte)0x71};
	public static byte[] EMV_TAG_9F79_IC_EC_BALANCE = {(byte) 0x9F,(byte)0x79};
	public static byte[] EMV_TAG_9F77_IC_EC_BALANCELIMIT = {(byte) 0x9F,(byte)0x77};
	public static byte[] EMV_TAG_9F74_IC_EC_IAC = {(byte) 0x9F,(byte)0x74};
	public static byte[] EMV_TAG_9F78_IC_EC_STL = {(byte) 0x9F,(byte)0x78};
	public static byte[] EMV_TAG_9F6D_IC_EC_RESETTHRESHOLD = {(byte) 0x9F,(byte)0x6D};
	public static byte[] EMV_TAG_9F51_IC_EC_CURCODE = {(byte) 0x9F,(byte)0x51};
	public static byte[] EMV_TAG_9F7A_TM_EC_TSI = {(byte) 0x9F,(byte)0x7A};
	public static byte[] EMV_TAG_9F7B_TM_EC_TTL = {(byte) 0x9F,(byte)0x7B};
	
	//圈存明细
	public static byte[] EMV_TAG_DF4F_UPLOAD_FORMAT  = {(byte)0xDF,(byte)0x4F};
	/**
	 * Same bytes as EMV_TAG_DF79_IC_DOUBLE_CUR_EC_BALANCE, so lookups by value match either name.
	 */
	public static byte[] EMV_TAG_DF79_UPLOAG_BALANCE = {(byte)0xDF,(byte)0x79};
	
	//快速读卡
	public static byte[] EMV_TAG_9F66_TM_RF_TRANSPROP = {(byte) 0x9F,(byte)0x66};
	//终端非接限额
	public static byte[] EMV_TAG_DF19_TM_RF_LIMIT = {(byte) 0xDF,(byte)0x19};
	//终端非接脱机限额
	public static byte[] EMV_TAG_DF20_TM_RF_OFFLINELIMIT = {(byte) 0xDF,(byte)0x20};
	//IC读出
	public static byte[] EMV_TAG_9F5D_IC_RF_BALANCE = {(byte) 0x9F,(byte)0x5D};
	//IC读出
	public static byte[] EMV_TAG_9F6C_IC_RF_TRANSPROP = {(byte) 0x9F,(byte)0x6C};
	//CVM送审限额
	public static byte[] EMV_TAG_DF21_TM_CVMLIMIT = {(byte) 0xDF,(byte)0x21};
	
	
	
}
