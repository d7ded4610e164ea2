/*
 * A constants-only holder for EMV and entry-function values. It defines return codes, where 0
 * means success and distinct negatives mark each failure kind. It also defines byte codes for
 * transaction and electronic-cash types, RF mode values, PIN-entry flags, kernel enable bits,
 * amount-entry timing options, maximum lengths, and EMV outcome codes. Several groups reuse the
 * same numbers; for example SUCC, FALSE and EMV_RES_ACCEPT are all 0. A value can therefore only
 * be read correctly by knowing which group the returning code uses.
 */
package com.renlario.minipos.pub;

public class EmvInterface {

    //////////////////////////////////////////////////////////////////////////////////
    //////////////////////       Entry函数返回值      ////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////
    // 以下为标准返回值
    public static final int TRUE = 1;
    /**
     * xn_true and xn_false are aliases with the same values as TRUE and FALSE.
     */
    public static final int xn_true = 1;
    public static final int FALSE = 0;
    public static final int xn_false = 0;

    /**
     * SUCC is 0, the same as FALSE, so a return of 0 means success here but false in the boolean
     * group above.
     */
    public static final int SUCC    = 0;
    public static final int FAIL    = -1;
    public static final int TIMEOUT = -3;
    public static final int UNKNOW  = -5;

    // 以下为自定义返回值
    public static final int QUIT    = -2;
    /**
     * The custom codes -2 and -4 fill the gaps between the standard -1, -3 and -5, and together
     * with -6 to -10 below, no two return codes share a value.
     */
    public static final int GOTO    = -4;


    public static final int UNSUPPORT   = -6;   // 金额超EMV限制或产品需求不支持时

    public static final int TERMINATE   = -7;   // 插拨卡检测

    public static final int GOTOCONTACT = -8;	// 快速支付流程返回值
    public static final int GOTOOTHER   = -9;	// 快速支付流程返回值
    public static final int GOTOUPCARD  = -10;	// 降级卡交易

    public static final byte EMV_TRANFER = 0x40;
    public static final byte EC_TRANS = 0x0;

    /**
     * The cast is needed because 0x99 is larger than the byte maximum of 127, so the stored value
     * is -103.
     */
    public static final byte EMV_SIMPLE_PROC = (byte)0x99;

    /**
     * The seven EC codes are all different, but EC_TRANS above (0x0) has the same value as
     * EMV_SALE and EMV_GOODS_SERVICES.
     */
    public static final byte EC_BINDLOAD   = 0x60; //电子现金绑定圈存
    public static final byte EC_NOBINDLOAD = 0x62; //电子现金非绑定圈存
    public static final byte EC_CASHLOAD   = 0x63; //电子现金现金充值
    public static final byte EC_CASHLOAD_VOID   = 0x17; //电子现金现金充值撤销
    public static final byte EC_UPLOAD     = 0x65;  //电子现金余额上传
    public static final byte EC_AMOUNT     = 0x64; //电子现金余额
    public static final byte EC_INQUIRE    = 0x67; //电子现金余额，查询余额

    /**
     * The RF type values 0, 1, 2 and 4 fit in the low three bits, while MODE_TYPE_EC (0x10) and
     * MODE_TYPE_RF (0x20) use higher bits, so one of each can share a byte without their numbers
     * colliding.
     */
    public static final byte MODE_RF_TYPE_MSD = 0x04; //0x04 EMV_RF RF_MSD
    public static final byte MODE_RF_TYPE_PBOC = 0x01; //0x01 EMV_RF RF_PBOC
    public static final byte MODE_RF_TYPE_UNKNOW = 0x00; //0x00 EMV_RF UNKNOW
    public static final byte MODE_RF_TYPE_QPBOC = 0x02; //0x02 QPBOC_RF

    public static final byte MODE_TYPE_EC = 0x10;
    public static final byte MODE_TYPE_RF = 0x20;

    //pinInputflg PIN输入标志
    public static final byte ONLINE_PIN = 0x00;			//联机PIN
    /**
     * The four PIN flags run 0 to 3; ONLINE_PIN takes 0.
     */
    public static final byte OFFLINE_PIN_LAST = 0x01;	//最后一次输入
    public static final byte OFFLINE_PIN_AGAIN = 0x02;	//再次输入
    public static final byte OFFLINE_PIN_NOMAL = 0x03;	//正常输入

    /**
     * EMV_SALE and EMV_GOODS_SERVICES are both 0x00, and EMV_INQUIRY's 0x31 equals PBOC_EC_BALANCE
     * below.
     */
    public static final byte EMV_CASH = 0x01;			//现金
    public static final byte EMV_GOODS_SERVICES = 0x00;	//货物/服务
    public static final byte EMV_CASHBACK = 0x09;		//返现
    public static final byte EMV_INQUIRY  = 0x31;		//查询
    public static final byte EMV_PAYMENT  = 0x50;		//付款
    public static final byte EMV_ADMIN    = 0x66;		//管理
    public static final byte EMV_CASHDEPOSIT = 0x21;	//现金存款
    public static final byte EMV_SALE     = 0x0;	    //消费
    public static final byte EMV_PREAUTH  = 0x03;	    //预授权

    /**
     * Each ENB value is a different single bit from 0x01 to 0x80, so they combine with OR; for
     * example, ENB_VISA | ENB_MASTER is 0x0C.
     */
    public static final byte ENB_BCTC   = 0x01;		//0x01
    public static final byte ENB_PBOC2  = 0x02;		//0x02 传送所有2域
    public static final byte ENB_MASTER = 0x08;		//0x08
    public static final byte ENB_VISA   = 0x04;		//0x04
    public static final byte ENB_AMEX	= 0x20;		//0x20
    public static final byte ENB_JCB	= 0x10;		//0x10
    public static final byte ENB_QPBOCMSD    = 0x40;		//0x40
    /**
     * Because 0x80 is cast to byte, the stored value is -128. When promoted to int it
     * sign-extends, so mask it with 0xFF to keep only the low byte.
     */
    public static final byte ENB_PBOCLESS    = (byte)0x80;		//0x80


    /**
     * The three amount-entry options are 0, 1 and 2.
     */
    public static final int  AMT_NO          = 0;
    public static final int  AMT_BEFORESEL   = 1;       //增加应用选择前输入金额选项
    public static final int  AMT_AFTERSEL    = 2;

    /**
     * NO and YES are the character codes of '0' and '1', that is 48 and 49, not 0 and 1. Unlike
     * the other constants here they are not final, so they can be reassigned at run time.
     */
    public static int NO = '0';
    public static int YES = '1';


    //参数
    public static final int MAXLEN_AID      = 16;
    /**
     * These are plain length limits, held separately from the return codes.
     */
    public static final int MAXLEN_MODULUS  = 248;
    public static final int MAXLEN_DOL      = 256;
    public static final int MAXLEN_FILENAME = 256;

    public static final byte PBOC_EC_BALANCE	  	= 0x31; //电子现金余额  不产生单号
    public static final byte PBOC_READLOG	  		= 0x0a; //读电子现金交易记录
    public static final byte UPLOAD_READLOG	  		= 0x0b; //读上传卡交易记录

    /**
     * EMV_RES_REFUSE to EMV_RES_2GACAAC run from -1 to 2. EMV_ONLINE_SUCC and EMV_ONLINE_FAIL
     * reuse 0 and -1, so a -1 can mean either refusal or online failure.
     */
    public static final int EMV_RES_REFUSE    = -1;
    public static final int EMV_RES_ACCEPT    = 0;
    public static final int EMV_RES_REQ_ONLINE    = 1;
    public static final int EMV_RES_2GACAAC   = 2;
    public static final int EMV_ONLINE_SUCC   = 0;
    public static final int EMV_ONLINE_FAIL   = -1;
    //需求:当AAC 和AAR时，是否上送冲正
    public static final int EMV_RES_AAR   = -2;
    /**
     * -3 is also the value of TIMEOUT.
     */
    public static final int EMV_RES_UNKNOW   = -3;

}
