/*
 * Screen helpers: timed toasts, slide transitions between activities, a loading dialog, two
 * confirm dialogs, a share dialog, reflective resource lookup and the status bar height. All
 * dialogs use the MyProgressDialog style. Only the share dialog closes on an outside touch. The
 * confirm dialogs dismiss themselves before calling back, and they place OK on opposite sides.
 */
package com.velletix.com.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velletix.com.R;
import com.velletix.com.activity.CustomerinfoActivity;

import java.lang.reflect.Field;

public class ViewUtils {

	/**
	 * 选择对话框的回调
	 */
	public interface OnChoseDialogClickCallback {
		void clickOk();

		void clickCancel();
	}

	/**
	 * 分享对话框五个目标的回调
	 */
	public interface DialogFenXiangClickListener {
		void weiXinListener();

		void pengYouQuanListener();

		void qqListener();

		void weiBoListener();

		void kongJianListener();
	}

	/**
	 * 显示 ms 毫秒的提示
	 */
	public static void makeToast(Context context, String msg, int ms) {
		// The toast is created long and cancelled after ms on the main thread, so an ms beyond the
		// long duration adds nothing. For example, 1000 hides it after one second.
		final Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		toast.show();
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				toast.cancel();
			}
		}, ms);
	}

	/**
	 * 进入新页面的动画
	 */
	public static void overridePendingTransitionCome(Activity activity) {
		activity.overridePendingTransition(R.anim.utils_slide_in_right, R.anim.utils_slide_out_left);
	}

	/**
	 * 关闭页面，带返回动画
	 */
	public static void overridePendingTransitionBack(Activity activity) {
		// overridePendingTransition must follow finish() directly to replace the closing
		// animation.
		activity.finish();
		activity.overridePendingTransition(R.anim.utils_slide_in_left, R.anim.utils_slide_out_right);
	}

	/**
	 * 加载对话框（未显示）
	 */
	public static Dialog createLoadingDialog(Context context, String msg, boolean cancelable) {
		Dialog dialog = new Dialog(context, R.style.MyProgressDialog);
		dialog.setContentView(R.layout.dialog_loading);
		((TextView) dialog.findViewById(R.id.dialog_loading_text)).setText(msg);
		dialog.setCancelable(cancelable);
		// Cancelable only controls the back key; a touch outside never closes this dialog.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * 提示对话框（chose_dialog_upload）。type 8：确定进入商户信息页面完善实名信息
	 */
	public static void showChoseDialog(final Activity activity, boolean cancelable, String msg, final int type,
			final OnChoseDialogClickCallback callback) {
		final Dialog dialog = new Dialog(activity, R.style.MyProgressDialog);
		dialog.setContentView(R.layout.chose_dialog_upload);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		((TextView) dialog.findViewById(R.id.title_text)).setText(msg);
		// Here the left button is OK and the right one is cancel, the opposite of
		// showChoseDialog02.
		Button leftBt = (Button) dialog.findViewById(R.id.left_bt);
		Button rightBt = (Button) dialog.findViewById(R.id.right_bt);
		leftBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// For type 8, the customer info screen opens with isInfoComplete false before
				// clickOk runs. Any other type only calls back.
				if (type == 8) {
					Intent intent = new Intent(activity, CustomerinfoActivity.class);
					intent.putExtra("isInfoComplete", false);
					activity.startActivity(intent);
					overridePendingTransitionCome(activity);
				}
				// callback may be null, in which case the buttons only close the dialog.
				if (callback != null) {
					callback.clickOk();
				}
			}
		});
		rightBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (callback != null) {
					callback.clickCancel();
				}
			}
		});
		dialog.show();
	}

	/**
	 * 两个按钮的选择对话框：左边为取消（clickCancel），右边为确定（clickOk）
	 */
	public static void showChoseDialog02(Activity activity, boolean cancelable, String msg, String leftText,
			String rightText, final OnChoseDialogClickCallback callback) {
		final Dialog dialog = new Dialog(activity, R.style.MyProgressDialog);
		dialog.setContentView(R.layout.dialog_chose02);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		((TextView) dialog.findViewById(R.id.dialog_chose02_title)).setText(msg);
		Button leftBt = (Button) dialog.findViewById(R.id.dialog_chose02_left);
		Button rightBt = (Button) dialog.findViewById(R.id.dialog_chose02_right);
		leftBt.setText(leftText);
		rightBt.setText(rightText);
		leftBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (callback != null) {
					callback.clickCancel();
				}
			}
		});
		rightBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (callback != null) {
					callback.clickOk();
				}
			}
		});
		dialog.show();
	}

	/**
	 * R 类中名为 name 的资源 id，没有时为 0
	 */
	public static int getResId(String name, Class<?> c) {
		try {
			Field field = c.getDeclaredField(name);
			// getInt(null) reads a static int field. A missing name, or a non-static or non-int
			// field, ends in the catch and gives 0.
			return field.getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 状态栏高度（像素）
	 */
	public static int getStatusBarHeight(Context context) {
		// status_bar_height is looked up among the platform's dimension resources; 0 means it was
		// not found.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
	}

	/**
	 * 分享对话框（未显示）：微信、朋友圈、QQ、微博、QQ空间，点击后关闭并回调
	 */
	public static Dialog fenXiangDialog(Context context, final DialogFenXiangClickListener listener) {
		final Dialog dialog = new Dialog(context, R.style.MyProgressDialog);
		dialog.setContentView(R.layout.dialog_fenxiang);
		// Unlike the other dialogs, an outside touch closes this one, and then no listener method
		// is called.
		dialog.setCanceledOnTouchOutside(true);
		int[] ids = {R.id.dialog_fenxiang_weixin, R.id.dialog_fenxiang_pengyouquan, R.id.dialog_fenxiang_qq,
				R.id.dialog_fenxiang_weibo, R.id.dialog_fenxiang_kongjian};
		View.OnClickListener onClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before the chosen method runs; listener must not be null.
				dialog.dismiss();
				int id = v.getId();
				if (id == R.id.dialog_fenxiang_weixin) {
					listener.weiXinListener();
				} else if (id == R.id.dialog_fenxiang_pengyouquan) {
					listener.pengYouQuanListener();
				} else if (id == R.id.dialog_fenxiang_qq) {
					listener.qqListener();
				} else if (id == R.id.dialog_fenxiang_weibo) {
					listener.weiBoListener();
				} else if (id == R.id.dialog_fenxiang_kongjian) {
					listener.kongJianListener();
				}
			}
		};
		for (int id : ids) {
			// dialog_fenxiang must contain all five ids, or findViewById returns null and this
			// line throws.
			dialog.findViewById(id).setOnClickListener(onClick);
		}
		return dialog;
	}
}
