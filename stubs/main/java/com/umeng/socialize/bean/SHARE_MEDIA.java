// Stand-in for Umeng share (not served by any registry): the platforms the app shares to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	/**
	 * Only four platforms here, while Umeng's enum lists many more, such as SINA.
	 */
	WEIXIN, WEIXIN_CIRCLE, QQ, QZONE
}
