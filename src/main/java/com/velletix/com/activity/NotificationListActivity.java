/*
 * Lists the locally stored notifications. init builds the adapter over the shared list, onResume
 * reloads the list from LitePal each time the screen shows, and a tap opens the detail screen with
 * the item's fields as extras.
 */
package com.velletix.com.activity;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.velletix.com.R;
import com.velletix.com.common.CommonAdapter;
import com.velletix.com.common.CommonViewHolder;
import com.velletix.com.db.NotificationData;
import com.velletix.com.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;
import org.litepal.crud.DataSupport;

/**
 * 消息通知列表：本地保存的通知（标题、未读标记），点击查看详情。
 */
@EActivity(R.layout.activity_notification_list)
public class NotificationListActivity extends BaseActivity {
	@ViewById
	TextView tv_title_des;
	@ViewById
	ListView lv_notification;

	/**
	 * The same instance is given to the adapter, so it must be cleared and refilled in place,
	 * never replaced.
	 */
	List<NotificationData> list = new ArrayList<NotificationData>();
	private CommonAdapter<NotificationData> adapter;

	@AfterViews
	void init() {
		context = this;
		tv_title_des.setText("消息通知");
		adapter = new CommonAdapter<NotificationData>(context, list, R.layout.item_notification) {
			@Override
			public void convert(CommonViewHolder holder, NotificationData t) {
				holder.setText(R.id.tv_notification_title, t.getNotificationTitle());
				// Read rows get an empty string rather than a hidden label.
				holder.setText(R.id.tv_unread, t.isNotificationIsRead() ? "" : "未读");
			}
		};
		lv_notification.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从详情返回后刷新已读状态
		list.clear();
		list.addAll(DataSupport.findAll(NotificationData.class));
		adapter.notifyDataSetChanged();
	}

	@ItemClick(R.id.lv_notification)
	void openDetail(NotificationData notificationData) {
		Intent intent = new Intent(context, NotificationDetailActivity_.class);
		intent.putExtra("title", notificationData.getNotificationTitle());
		intent.putExtra("id", notificationData.getNotificationId());
		intent.putExtra("content", notificationData.getNotificationContent());
		startActivity(intent);
		ViewUtils.overridePendingTransitionCome(this);
	}

	@Click(R.id.ll_back)
	void back() {
		ViewUtils.overridePendingTransitionBack(this);
	}
}
