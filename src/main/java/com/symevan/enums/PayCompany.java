/*
 * List of acquirer identifiers. The constants carry no data or behaviour of their own.
 */
package com.symevan.enums;

/**
 * 收单机构, 决定签到/PIN/MAC/密钥等指令所用的指令组
 */
public enum PayCompany {
	SLC, DEFAULT, BXS, ZFT, XMPAY, SHFX, NJ, SS, SLC_MAC, SHBF
}
