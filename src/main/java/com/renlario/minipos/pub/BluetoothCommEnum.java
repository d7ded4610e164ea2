/*
 * Groups the enums that name the values used when exchanging commands and results with the POS
 * over Bluetooth. Most constants carry an explicit int code, and their toByte() narrows that code
 * to a byte. The caller should pass toByte() rather than ordinal(), because the codes often differ
 * from declaration order. BLUETOOTHCOMMRET, STARTEMVRESULT, SWIPECARDTYPE, UPDATEERRORCODE and
 * TRANSTYPE carry no code, so apart from their names they are told apart only by declaration
 * position. The class holds no state of its own.
 */
package com.renlario.minipos.pub;

public class BluetoothCommEnum {

    /*
     * ****************************************************************
     * 
     * for Post data to pos *
     * ********************************************************
     */

    /** 蓝牙交互操作执行后返回结果 , 在处理结果中均含有本状态 */
    public static enum BLUETOOTHCOMMRET {
        /** 交互无错误 */
        NOERROR,

        /** 交互被取消 */
        CANCEL,

        /** POS不支持此命令字 */
        CMDNOTSUPPORT,

        /** 参数错误 */
        PARAMSERR,

        /** 数据长度错误 */
        DATALENERR,

        /** 通信超时错误 */
        TIMEOUT,

        /** 蓝牙未连接 */
        CONNFAIL,

        /** 连接断开 */
        CONNDISCONNECT,

        /** 解析数据错误 */
        PARSEDATAERR,

        /** 其它错误 */
        OTHERERR;
    }

    /** POS状态 */
    static public enum POSSTATUS {
        /** 工作密钥已下载 */
        WORKKEYLOAD(0),
        /** 主密钥已下载 */
        MAINKEYLOAD(1),
        /** KEK已下载 */
        KEKLOAD(2),
        /** 默认状态 */
        DEFAULT(255);

        /**
         * Set once by the constructor and never changed afterwards; the same pattern backs every
         * coded enum below.
         */
        private int m_status;

        POSSTATUS(int sta) {
            m_status = sta;
        }

        /**
         * 将本枚举元素强制转换为byte型值
         * 
         * @return 对应的byte型值
         */
        public byte toByte() {
            // The cast keeps 0, 1 and 2 as they are, but DEFAULT's 255 becomes (byte) -1, which is
            // the bit pattern 0xFF. A test such as toByte() == 255 is therefore false, because the
            // byte is promoted to the int -1.
            return (byte) m_status;
        }
    }

    /** POS开始EMV操作命令执行后,后台可能返回的数据结果 */
    static public enum STARTEMVRESULT {
        /** 流程执行成功 */
        SUCC,
        /** 流程被接受 , 此时应当调用GetCardInfo命令获取交易信息,并进入交易数据处理流程 */
        ACCEPT,
        /** 流程被拒绝 */
        REJECT,
        /** 流程要求联机 */
        ONLINE,
        /** 流程执行错误 */
        FAIL,
        /** 流程降级为刷卡流程 */
        FALLBACK;
    }

    /** POS开始读取刷卡信息命令执行后,后台可能返回的数据结果 */
    static public enum SWIPECARDTYPE {
        /** 用户插入IC卡 , 此时应当调用GetCardInfo命令获取IC卡相关信息 */
        ICCARD,
        /** 用户刷取的是磁卡 */
        MAGCARD,
        /** 用户刷取的是射频卡 */
        RFID,
        /** 用户取消了操作 */
        USERCACEL;
    }

    /** POS上传密钥命令要更新密钥的序列号 */
    static public enum KEYINDEX {
        /**
         * There are ten slots, and each code equals its ordinal, for example INDEX7 has code 7. No
         * constant exists above 9, so only indexes 0 to 9 can be expressed.
         */
        INDEX0(0), INDEX1(1), INDEX2(2), INDEX3(3), INDEX4(4), INDEX5(5), INDEX6(6), INDEX7(7), INDEX8(8), INDEX9(9);

        private int m_key;

        KEYINDEX(int key) {
            m_key = key;
        }

        public byte toByte() {
            return (byte) m_key;
        }

    }

    /** 上传主密钥时 , KEK加密明文还是使用密文主密钥加密明文 */
    public static enum MAINKEYENCRYPT {
        /** KEK加密明文 */
        KEK(0),
        /** 使用密文主密钥加密明文 */
        MAINKEY(1);

        private int m_encrypt;

        /**
         * KEK is 0 and MAINKEY is 1, which match the ordinals of these two constants.
         */
        MAINKEYENCRYPT(int encrypt) {
            m_encrypt = encrypt;
        }

        public byte toByte() {
            return (byte) m_encrypt;
        }
    }

    /** 上传KEK时 ,单倍长还是双倍长 */
    static public enum KEKTYPE {
        /** 单倍长 */
        SIGNALE(1),
        /** 双倍长 */
        DOUBLE(2);

        /**
         * SIGNALE is 1 and DOUBLE is 2, which is one more than their ordinals of 0 and 1, so the
         * caller must use toByte() to get the right value.
         */
        private int m_kekType;

        KEKTYPE(int kektype) {
            m_kekType = kektype;
        }

        public byte toByte() {
            return (byte) m_kekType;
        }
    }

    /** 上传主密钥时 ,单倍长还是双倍长 */
    static public enum MAINKEYTYPE {
        /** 单倍长 */
        SIGNALE(1),
        /** 双倍长 */
        DOUBLE(2);

        private int m_mainKeyLen;

        /**
         * MAINKEYTYPE uses the same codes as KEKTYPE but is a separate type, so the compiler keeps
         * a KEK length from being passed where a main-key length is expected.
         */
        MAINKEYTYPE(int mainkeyType) {
            m_mainKeyLen = mainkeyType;
        }

        public byte toByte() {
            return (byte) m_mainKeyLen;
        }
    }

    /** 上传工作密钥时 ,单倍长/双倍长 */
    static public enum WORKKEYTYPE {
        /** 单倍长 */
        SIGNALE(1),
        /** 双倍长 */
        DOUBLE(2),
        /** 双倍长分开加密 */
        DOUBLEMAG(3);

        /**
         * The codes run 1 to 3, and DOUBLEMAG (3) is the only option not shared with KEKTYPE or
         * MAINKEYTYPE.
         */
        private int m_workKeyType;

        WORKKEYTYPE(int workKeyType) {
            m_workKeyType = workKeyType;
        }

        public byte toByte() {
            return (byte) m_workKeyType;
        }
    }

    static public enum MACALG {
        /**
         * UCB, X99 and EBC have the codes 0, 1 and 2, which equal their ordinals.
         */
        UCB(0), X99(1), EBC(2);

        private int m_macAlg;

        MACALG(int macAlg) {
            m_macAlg = macAlg;
        }

        public byte toByte() {
            return (byte) m_macAlg;
        }
    }

    /** POS密钥下载命令,标识下载密钥是否正确的值 */
    public static enum POSKEYTYPE {
        /** 密钥下载正确 */
        OK(0x00),
        /** 密钥下载错误 */
        CANCEL(0x06);

        /**
         * The codes are not adjacent: OK is 0x00 and CANCEL is 0x06, and CANCEL is the value
         * documented for a failed download.
         */
        private int m_key;

        POSKEYTYPE(int key) {
            m_key = key;
        }

        public byte toByte() {
            return (byte) m_key;
        }
    }
    
    /**
     * 升级错误
     */
    public static enum UPDATEERRORCODE {
        /**
         * 升级取消
         */
        CANCEL,
        /**
         * 升级文件未找到
         */
        FILENOTFOUND,
        /**
         * 其他错误
         */
        OTHERERROR;
    }
    
    /**
     * EMV执行动态方式（全部/分步）
     */
    static public enum EMVEXECTYPE {
        /**
         * The codes do not follow declaration order: FULL comes first but has code 6, while PART
         * has code 1.
         */
        FULL(6),
        PART(1);

        private int m_type;

        EMVEXECTYPE(int type) {
            m_type = type;
        }

        public byte toByte() {
            return (byte) m_type;
        }
    }
    
    /**
     * 读卡过程中刷卡方式
     */
    static public enum OPENCARDTYPE {
        /**
         * 磁条卡
         */
        MAGCARD(1),
        /**
         * IC卡
         */
        IC(2),
        /**
         * 混合方式：磁条卡、IC卡、NFC卡都可以
         */
        COMBINED(3);

        /**
         * MAGCARD is 1, IC is 2 and COMBINED is 3, so each code is its ordinal plus one.
         */
        private int m_type;

        OPENCARDTYPE(int type) {
            m_type = type;
        }

        public byte toByte() {
            return (byte) m_type;
        }
    }
    
    /**
     * 读卡时，是否做强制联机
     */
    static public enum FORCEONLINE {
        /**
         * NO is 0 and YES is 1, the same as their ordinals.
         */
        NO(0),
        YES(1);

        private int m_force;

        FORCEONLINE(int type) {
            m_force = type;
        }

        public byte toByte() {
            return (byte) m_force;
        }
    }

    /**
     * 读卡过程中刷卡读取方式
     */
    static public enum READCARDTRACK {
        /**
         * 2磁道
         */
        TRACK2(2),
        /**
         * 3磁道
         */
        TRACK3(4),
        /**
         * 2，3磁道都读取
         */
        COMBINED(6);

        /**
         * TRACK2 is 2 and TRACK3 is 4, and COMBINED's 6 equals 2 | 4, so it has both of the other
         * two bits set.
         */
        private int m_track;

        READCARDTRACK(int track) {
            m_track = track;
        }

        public byte toByte() {
            return (byte) m_track;
        }
    }
    
    /**
     * 读卡时是否屏蔽卡号
     */
    static public enum PANMASK {
        /**
         * 不屏蔽卡号
         */
        NOMASK(0),
        /**
         * 屏蔽卡号
         */
        MASK(1);

        /**
         * NOMASK is 0 and MASK is 1.
         */
        private int m_mask;

        PANMASK(int mask) {
            m_mask = mask;
        }

        public byte toByte() {
            return (byte) m_mask;
        }
    }
 
    /**
     * SUCC is 0x01 and REJECT is 0x04. FAIL's 0xff becomes (byte) -1 through toByte(), so to
     * recognise FAIL, compare bytes with toByte() and not with the int literal 0xff.
     */
    public static enum EMVDEALONLINERSP {
        /** 批准 */
        SUCC(0x01),
        /** 拒绝 */
        REJECT(0x04),
        /** 失败 */
        FAIL(0xff);

        private int m_result;

        EMVDEALONLINERSP(int result) {
            m_result = result;
        }

        public byte toByte() {
            return (byte) m_result;
        }
    }
    
    /**
     * 是否能过磁道是否允许脱机
     */
    static public enum ECASHPERMIT {
        /**
         * 不允许脱机
         */
        FORBIT(0),
        /**
         * 允许脱机
         */
        PERMIT(1);

        /**
         * FORBIT is 0 and PERMIT is 1, the same as their ordinals.
         */
        private int m_permit;

        ECASHPERMIT(int ecpermit) {
            m_permit = ecpermit;
        }

        public byte toByte() {
            return (byte) m_permit;
        }
    }
    
    /**
     * IC卡公钥、IC应用选择，修改操作
     */
    static public enum ICPUBLICKEYACTION {
        /**
         * 清除全部
         */
        CLEAR(1),
        /**
         * 新增
         */
        ADD(2),
        /**
         * 删除
         */
        DELETE(3),
        /**
         * 获取表中记录数
         */
        READLIST(4),
        /**
         * 获取指定位置的公钥
         */
        READAPPOINT(5);

        /**
         * The codes run 1 to 5, which is each ordinal plus one, from CLEAR = 1 to READAPPOINT = 5.
         */
        private int m_action;

        ICPUBLICKEYACTION(int action) {
            m_action = action;
        }

        public byte toByte() {
            return (byte) m_action;
        }
    }
    
    /**
     * Uses the same five codes as ICPUBLICKEYACTION, but as a separate type, so an AID action
     * cannot be passed where a public-key action is expected.
     */
    static public enum ICAIDACTION {
    	/**
         * 清除全部
         */
        CLEAR(1),
        /**
         * 新增
         */
        ADD(2),
        /**
         * 删除
         */
        DELETE(3),
        /**
         * 获取表中记录数
         */
        READLIST(4),
        /**
         * 获取指定位置的AID
         */
        READAPPOINT(5);

        private int m_action;

        ICAIDACTION(int action) {
            m_action = action;
        }

        public byte toByte() {
            return (byte) m_action;
        }
    }
    
    /**
     * POWER MODE
     */
    static public enum POWERACTION {
        /**
         * POWEROFF
         */
        POWEROFF(1),
        /**
         * SUSPEND
         */
        SUSPEND(2);
        /**
         * POWEROFF is 1 and SUSPEND is 2.
         */
        private int m_action;

        POWERACTION(int action) {
            m_action = action;
        }

        public byte toByte() {
            return (byte) m_action;
        }
    }

    /**
     * 是否打印交易失败信息
     */
    static public enum TRADEDISMODE {
        /**
         * TRADEDISTYPE is 1 and TRADEDISMSG is 2.
         */
        TRADEDISTYPE(1), // 交易类型
        TRADEDISMSG(2); // 成功失败信息
        private int m_mode;

        TRADEDISMODE(int action) {
            m_mode = action;
        }

        public byte toByte() {
            return (byte) m_mode;
        }
    }
    
    /**
     * Has no explicit codes. The final constant, COUNTTRANSTYPECOUNT, has an ordinal equal to the
     * number of constants declared before it. New types must therefore be inserted before it, or
     * that count will no longer hold.
     */
    public static enum TRANSTYPE {
        /** 余额查询 */
        FUNC_BALANCE,
        /** 消费 */
        FUNC_SALE,
        /** 预授权*/
        FUNC_PREAUTH,
        /** 消费授权(清算)*/
        FUNC_AUTHSALE,
        /** 离线结算 */
        FUNC_AUTHSALEOFF,
        /** 授权完成(清算)*/
        FUNC_AUTHSETTLE,
        /** 预授权完成（追加预授权）*/
        FUNC_ADDTO_PREAUTH,
        /** 退货 */
        FUNC_REFUND,
        /** 消费撤销*/
        FUNC_VOID_SALE,
        /** 消费授权撤销*/
        FUNC_VOID_AUTHSALE,
        /** 完成撤销*/
        FUNC_VOID_AUTHSETTLE,
        /** 预授权撤销*/
        FUNC_VOID_PREAUTH,
        /** 退货撤销*/
        FUNC_VOID_REFUND,
        /** 离线交易*/
        FUNC_OFFLINE,
        /** 调整*/
        FUNC_ADJUST,
        /** 电子钱包充值*/
        FUNC_EP_LOAD,
        /** 电子钱包消费*/
        FUNC_EP_PURCHASE,
        /** 电子钱包现金充值*/
        FUNC_CASH_EP_LOAD,
        /** 电子钱包脱卡充值*/
        FUNC_NOT_BIND_EP_LOAD,
        /** 分期付款*/
        FUNC_INSTALMENT,
        /** 撤销分期付款*/
        FUNC_VOID_INSTALMENT,
        /** 银联积分*/
        FUNC_BONUS_IIS_SALE,
        /** 撤销银联积分*/
        FUNC_VOID_BONUS_IIS_SALE,
        /** 联盟积分*/
        FUNC_BONUS_ALLIANCE,
        /** 撤销联盟积分*/
        FUNC_VOID_BONUS_ALLIANCE,
        /** 联盟积分查询*/
        FUNC_ALLIANCE_BALANCE,
        
        /** 联盟积分兑换*/
        FUNC_ALLIANCE_REFUND,
        
        /** 联盟会员签到*/
        FUNC_INTEGRALSIGNIN,
        /**
         * 快速支付
         */
        FUNC_QPBOC,
        /** 电子现金消费*/
        FUNC_EC_PURCHASE,
        /** 电子现金账户充值*/
        FUNC_EC_LOAD,
        /** 电子现金现金充值*/
        FUNC_EC_LOAD_CASH,
        /** 电子现金脱卡出金*/
        FUNC_EC_NOT_BIND_OUT,
        /** 电子现金脱卡入金*/
        FUNC_EC_NOT_BIND_IN,
        /** 电子现金脱卡入金冲正*/
        FUNC_EC_VOID_LOAD_CASH,
        /** 电子现金退货*/
        FUNC_EC_REFUND,
        /** 电子现金查询余额*/
        FUNC_EC_BALANCE,
        
        /**
         * This constant and the next one, along with the phone group from FUNC_PHONE_SALE through
         * FUNC_PHONE_BALANCE, carry no doc comment. Like the rest of this enum, they differ only
         * by name and position.
         */
        FUNC_APPOINTMENT_SALE,
        
        FUNC_VOID_APPOINTMENT_SALE,
        /** 人工充值卡充现金*/
        FUNC_MAG_LOAD_CASH,
        /** 人工充值卡充帐户*/
        FUNC_MAG_LOAD_ACCOUNT,
        
        FUNC_PHONE_SALE,
		
		FUNC_VOID_PHONE_SALE,
		
		FUNC_REFUND_PHONE_SALE,
		
		FUNC_PHONE_PREAUTH,
		
		FUNC_VOID_PHONE_PREAUTH,
		
		FUNC_PHONE_AUTHSALE,
		
		FUNC_PHONE_AUTHSALEOFF,
		
		FUNC_VOID_PHONE_AUTHSALE,
		
		FUNC_PHONE_BALANCE,
		
        /** 电子订购消费*/
        FUNC_ORDER_SALE,
        
        /** 电子订购消费撤消*/
        FUNC_VOID_ORDER_SALE,
        
        /** 电子订购预授权*/
        FUNC_ORDER_PREAUTH,
        
        /** 电子订购预授权撤消*/
        FUNC_VOID_ORDER_PREAUTH,
        
        /** 电子订购清算*/
        FUNC_ORDER_AUTHSALE,
        
        /** 电子订购清算撤消*/
        FUNC_VOID_ORDER_AUTHSALE,
        
        /** 电子订购离线结算*/
        FUNC_ORDER_AUTHSALEOFF,
        
        /** 电子订购退货*/
        FUNC_ORDER_REFUND,

        /** EMV脚本操作 */
        FUNC_EMV_SCRIPE,
        
        /** EMV终端退货（重发TC）*/
        FUNC_EMV_REFUND, 
        
        /** 读PBOC日志*/
        FUNC_PBOC_LOG,
        
        /** 读电子钱包日志*/
        FUNC_LOAD_LOG,
        
        /** 冲正*/
        FUNC_REVERSAL,
        
        /** 离线上送*/
        FUNC_TC,
        
        /** 上送清算数据*/
        FUNC_SETTLE,
        
        /** 交易类型总数*/
        COUNTTRANSTYPECOUNT;
    }
}
