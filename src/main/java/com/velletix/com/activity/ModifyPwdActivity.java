/*
 * Changes the login password. onClick checks the three fields locally, then modifyPwd builds a
 * field-numbered request map, adds the mac field and sends it. The asynchronous callback reads the
 * response code in field "39" and either closes the screen or shows a message.
 */
package com.velletix.com.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nostra13.universalimageloader.utils.L;
import com.squareup.okhttp.Request;
import com.velletix.com.R;
import com.velletix.com.utils.CheckOutMessage;
import com.velletix.com.utils.Constant;
import com.velletix.com.utils.OkHttpUtils;
import com.velletix.com.utils.StorageCustomerInfo02Util;
import com.velletix.com.utils.StorageCustomerInfoUtil;
import com.velletix.com.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改登录密码：原密码、新密码、确认新密码（190300），"00" 时返回。
 */
public class ModifyPwdActivity extends BaseActivity implements View.OnClickListener {
	private EditText et_old_pwd, et_new_pwd, et_new_pwd_again;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_pwd);
		((TextView) findViewById(R.id.tv_title_des)).setText("修改密码");
		et_old_pwd = (EditText) findViewById(R.id.et_old_pwd);
		et_new_pwd = (EditText) findViewById(R.id.et_new_pwd);
		et_new_pwd_again = (EditText) findViewById(R.id.et_new_pwd_again);
		findViewById(R.id.ll_back).setOnClickListener(this);
		findViewById(R.id.bt_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			ViewUtils.overridePendingTransitionBack(this);
			break;
		case R.id.bt_confirm:
			String oldPwd = et_old_pwd.getText().toString();
			String newPwd = et_new_pwd.getText().toString();
			String newPwdAgain = et_new_pwd_again.getText().toString();
			// The || chain stops at the first field CheckOutMessage.isEmpty reports, so the later
			// fields are not checked.
			if (CheckOutMessage.isEmpty(context, "原密码", oldPwd) || CheckOutMessage.isEmpty(context, "新密码", newPwd)
					|| CheckOutMessage.isEmpty(context, "确认密码", newPwdAgain)) {
				return;
			}
			// The entries are compared exactly, so trailing spaces make them differ.
			if (!newPwd.equals(newPwdAgain)) {
				ViewUtils.makeToast(context, "两次输入的新密码不一致", 1000);
				return;
			}
			modifyPwd(oldPwd, newPwd);
			break;
		default:
			break;
		}
	}

	private void modifyPwd(String oldPwd, String newPwd) {
		HashMap<Integer, String> requestData = new HashMap<Integer, String>();
		// Phone and customer number come from stored info; the screen does not ask for them.
		requestData.put(1, StorageCustomerInfo02Util.getInfo("phone", context));
		requestData.put(3, "190300");
		requestData.put(8, oldPwd);
		requestData.put(9, newPwd);
		requestData.put(42, StorageCustomerInfoUtil.getInfo("customerNum", context));
		requestData.put(59, Constant.VERSION);
		// Put last because getMacData is given the map as filled so far; any field added after
		// this line is not part of what it receives.
		requestData.put(64, Constant.getMacData(requestData));
		String url = Constant.getUrl(requestData);
		OkHttpUtils.getAsyn(context, url, true, new OkHttpUtils.ResultCallback<String>() {
			@Override
			public void onError(Request request, Exception e) {
				// An error whose message is "Canceled" shows no toast; any other failure shows the
				// server error text.
				if (!"Canceled".equals(e.getMessage())) {
					ViewUtils.makeToast(context, context.getString(R.string.server_error), 1500);
				}
			}

			@Override
			public void onResponse(String response) {
				L.d("", "response==" + response);
				if (TextUtils.isEmpty(response)) {
					ViewUtils.makeToast(context, "服务连接异常，正在重试，请稍后", 1500);
				} else {
					try {
						// A response without "39" throws JSONException, which is only printed, so
						// the user sees nothing.
						String result = new JSONObject(response).getString("39");
						if ("00".equals(result)) {
							ViewUtils.makeToast(context, "密码修改成功", 1000);
							finish();
						} else {
							// getErrorHint returns "" for unknown codes, so a code such as "Z9"
							// shows "系统异常Z9" instead of a hint.
							String resultValue = MyApplication.getErrorHint(result);
							if (TextUtils.isEmpty(resultValue)) {
								ViewUtils.makeToast(context, "系统异常" + result, 1500);
							} else {
								ViewUtils.makeToast(context, resultValue, 1500);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
}
