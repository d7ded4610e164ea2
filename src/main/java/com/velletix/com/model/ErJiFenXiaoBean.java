/*
 * Receives one list entry parsed by Gson. Merchant name, amount and phone arrive as strings, but
 * the trade time must be a nested object with a long field, not a bare number.
 */
package com.velletix.com.model;

/**
 * 二级分销列表的一条（Gson）
 */
public class ErJiFenXiaoBean {
	private String merchantName;
	private String trxAmt;
	private String linkPhone;
	private TradeTimeBean tradeTime;

	public String getMerchantName() {
		return merchantName;
	}

	public String getTrxAmt() {
		return trxAmt;
	}

	public String getLinkPhone() {
		return linkPhone;
	}

	public TradeTimeBean getTradeTime() {
		return tradeTime;
	}

	public static class TradeTimeBean {
		/** 毫秒 */
		private long time;

		public long getTime() {
			return time;
		}
	}
}
