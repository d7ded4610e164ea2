package com.velletix.com.common;

/***
 * 分享信息
 */

public class ShareInfo {
}
