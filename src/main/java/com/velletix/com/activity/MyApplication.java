/*
 * Holds process-wide setup and lookup tables. The static maps are filled once when the class
 * loads. onCreate records the instance and initializes LitePal and the image loader. getErrorHint
 * turns a response code into the text the screens show.
 */
package com.velletix.com.activity;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.litepal.LitePal;

import java.util.HashMap;
import java.util.Map;

public class MyApplication extends Application {
	/**
	 * Set in onCreate; getInstance returns null before the Application has been created.
	 */
	private static MyApplication instance;

	/** 返回码（域 39）对应的提示 */
	public static Map<String, String> responseCodeMap = new HashMap<String, String>();
	/** 快捷支付银行名称对应的银行编码 */
	public static Map<String, String> kuaiJieBankNameList = new HashMap<String, String>();

	static {
		// Keys are the exact two-character codes from the response, and several codes can share
		// the same text, as "33" and "54" do.
		responseCodeMap.put("01", "请持卡人与发卡银行联系");
		responseCodeMap.put("03", "无效商户");
		responseCodeMap.put("04", "此卡被没收");
		responseCodeMap.put("05", "持卡人认证失败");
		responseCodeMap.put("12", "无效交易");
		responseCodeMap.put("13", "无效金额");
		responseCodeMap.put("14", "无效卡号");
		responseCodeMap.put("15", "此卡无对应发卡方");
		responseCodeMap.put("25", "未能找到原始交易");
		responseCodeMap.put("30", "报文格式错误");
		responseCodeMap.put("33", "过期的卡");
		responseCodeMap.put("40", "发卡方不支持的交易");
		responseCodeMap.put("41", "挂失卡");
		responseCodeMap.put("43", "被窃卡");
		responseCodeMap.put("51", "余额不足");
		responseCodeMap.put("54", "过期的卡");
		responseCodeMap.put("55", "密码错误");
		responseCodeMap.put("57", "不允许持卡人进行的交易");
		responseCodeMap.put("58", "不允许终端进行的交易");
		responseCodeMap.put("61", "超出金额限制");
		responseCodeMap.put("62", "受限制的卡");
		responseCodeMap.put("65", "超出取款次数限制");
		responseCodeMap.put("68", "交易超时，请重试");
		responseCodeMap.put("75", "密码错误次数超限");
		responseCodeMap.put("90", "系统日切处理中，请稍后");
		responseCodeMap.put("91", "发卡方状态不正常，请稍后重试");
		responseCodeMap.put("94", "重复交易");
		responseCodeMap.put("96", "系统故障");
		responseCodeMap.put("97", "终端未登记");
		responseCodeMap.put("98", "发卡方超时");
		responseCodeMap.put("99", "PIN格式错误");
		responseCodeMap.put("A0", "校验错误，请重试");

		// Lookups need the bank name exactly as written here; an unlisted name gives null from
		// get.
		kuaiJieBankNameList.put("北京银行", "BOB");
		kuaiJieBankNameList.put("光大银行", "CEB");
		kuaiJieBankNameList.put("广发银行", "CGB");
		kuaiJieBankNameList.put("建设银行", "CCB");
		kuaiJieBankNameList.put("平安银行", "PAB");
		kuaiJieBankNameList.put("浦发银行", "SPDB");
		kuaiJieBankNameList.put("邮政储蓄银行", "PSBC");
		kuaiJieBankNameList.put("招商银行", "CMB");
		kuaiJieBankNameList.put("中国工商银行", "ICBC");
		kuaiJieBankNameList.put("中国银行", "BOC");
		kuaiJieBankNameList.put("中信银行", "CITIC");
		kuaiJieBankNameList.put("上海银行", "BOS");
		kuaiJieBankNameList.put("杭州银行", "HZB");
		kuaiJieBankNameList.put("中国农业银行", "ABC");
		kuaiJieBankNameList.put("兴业银行", "CIB");
		kuaiJieBankNameList.put("中国民生银行", "CMBC");
		kuaiJieBankNameList.put("华夏银行", "HXB");
		kuaiJieBankNameList.put("宁波银行", "NBCB");
		kuaiJieBankNameList.put("包商银行", "BSB");
		kuaiJieBankNameList.put("盛京银行", "SJB");
		kuaiJieBankNameList.put("南京银行", "NJCB");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Must run before any DataSupport query, such as those in the notification screens.
		LitePal.initialize(this);
		// Initializes the shared ImageLoader singleton with default settings once per process.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static MyApplication getInstance() {
		return instance;
	}

	/**
	 * 返回码对应的提示，没有时为 ""
	 */
	public static String getErrorHint(String code) {
		String hint = responseCodeMap.get(code);
		// Returning "" instead of null lets callers test with TextUtils.isEmpty and fall back to
		// "系统异常" plus the code.
		return hint == null ? "" : hint;
	}
}
