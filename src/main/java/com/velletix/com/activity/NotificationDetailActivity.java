/*
 * Shows one notification passed in through extras and marks its stored record as read, which the
 * list screen picks up on resume.
 */
package com.velletix.com.activity;

import android.widget.TextView;

import com.velletix.com.R;
import com.velletix.com.db.NotificationData;
import com.velletix.com.utils.ViewUtils;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.litepal.crud.DataSupport;

/**
 * 通知详情：显示标题与内容，并将该通知标记为已读。
 */
@EActivity(R.layout.activity_notification_detail)
public class NotificationDetailActivity extends BaseActivity {
	@ViewById
	TextView tv_title_des, tv_notification_title, tv_notification_content;
	@Extra
	String title;
	@Extra
	String id;
	@Extra
	String content;

	@AfterViews
	void init() {
		context = this;
		tv_title_des.setText("通知详情");
		// Title and content come from the extras, not the database, so the screen shows whatever
		// the caller passed.
		tv_notification_title.setText(title);
		tv_notification_content.setText(content);
		// Every stored row with this notificationId is marked and saved one by one; if none match,
		// nothing changes.
		List<NotificationData> notificationDatas = DataSupport.where("notificationId = ?", id).find(NotificationData.class);
		for (NotificationData notificationData : notificationDatas) {
			notificationData.setNotificationIsRead(true);
			notificationData.save();
		}
	}

	@Click(R.id.ll_back)
	void back() {
		ViewUtils.overridePendingTransitionBack(this);
	}
}
