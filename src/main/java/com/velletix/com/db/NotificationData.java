/*
 * Holds one announcement as a row of a LitePal table. The id, title and content have only getters
 * here, and the read flag is the one value this class lets callers set.
 */
package com.velletix.com.db;

import org.litepal.crud.DataSupport;

/**
 * 公告（LitePal 表）
 */
public class NotificationData extends DataSupport {
	private String notificationId;
	private String notificationTitle;
	private String notificationContent;
	private boolean notificationIsRead;

	public String getNotificationId() {
		return notificationId;
	}

	public String getNotificationTitle() {
		return notificationTitle;
	}

	public String getNotificationContent() {
		return notificationContent;
	}

	public boolean isNotificationIsRead() {
		return notificationIsRead;
	}

	public void setNotificationIsRead(boolean notificationIsRead) {
		this.notificationIsRead = notificationIsRead;
	}
}
