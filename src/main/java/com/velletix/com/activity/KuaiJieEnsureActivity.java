/*
 * Confirms a quick payment. The caller passes the account holder, ID number, bank name, card
 * number and order id as extras. init shows the first four and wires the back text to finish, and
 * tijiao sends the order id with the typed verification code to the confirmPay endpoint. A loading
 * dialog covers the async request; when retCode is "0000" the server message is shown and the home
 * screen opened, otherwise only the message is shown.
 */
package com.velletix.com.activity;

import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nostra13.universalimageloader.utils.L;
import com.squareup.okhttp.Request;
import com.velletix.com.R;
import com.velletix.com.utils.Constant;
import com.velletix.com.utils.OkHttpUtils;
import com.velletix.com.utils.StorageCustomerInfo02Util;
import com.velletix.com.utils.ViewUtils;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_kuai_jie_ensure)
public class KuaiJieEnsureActivity extends BaseActivity {
	@ViewById
	TextView back_text;
	@ViewById
	TextView tv_title_des;
	@ViewById
	TextView tv_shanghu_name;
	@ViewById
	TextView tv_shenfenzheng;
	@ViewById
	TextView tv_yinhangName;
	@ViewById
	TextView tv_yinhangNo;
	@ViewById
	EditText et_yanzhengma;
	@Extra
	String bankAcctName;
	@Extra
	String idNo;
	@Extra
	String bankName;
	@Extra
	String bankCardNo;
	@Extra
	String merOrderId;
	private String zhanghu;
	private String yanzhengma;
	@AfterViews
	void init() {
		// The toasts, dialog and request in tijiao all use context, so it is assigned here before
		// any click.
		context = this;
		tv_title_des.setText("快捷支付");
		back_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KuaiJieEnsureActivity.this.finish();
			}
		});
		tv_shanghu_name.setText(bankAcctName);
		tv_shenfenzheng.setText(idNo);
		tv_yinhangName.setText(bankName);
		tv_yinhangNo.setText(bankCardNo);

	}
	@Click(R.id.tv_tijiao)
	void tijiao(){
		// The name is read back from the label that init filled, so it is empty only when
		// bankAcctName was null or empty.
		zhanghu = tv_shanghu_name.getText().toString();
		yanzhengma = et_yanzhengma.getText().toString();
		// The name is checked before the code, so only the first missing field is reported, and no
		// request is sent until both are filled.
		if (TextUtils.isEmpty(zhanghu)) {
			ViewUtils.makeToast(context, "商户名称不能为空", 1000);
		} else if (TextUtils.isEmpty(yanzhengma)) {
			ViewUtils.makeToast(context, "验证码不能为空", 1000);
		} else {
			final Dialog loadingDialog = ViewUtils.createLoadingDialog(context, "加载中...",true);
			//1、业务参数
			HashMap<String, String> requestData = new HashMap<String, String>();
			String idCode = "confirmPay.app?";
			StorageCustomerInfo02Util.getInfo("phone", context);
			requestData.put("merOrderId", merOrderId);
			requestData.put("verifyCode", yanzhengma);
			//2、请求路径
			final String url = Constant.getUrlDetail(requestData, idCode);
			loadingDialog.show();
			OkHttpUtils.getAsyn(context, url, false, new OkHttpUtils.ResultCallback<String>() {
				@Override
				public void onError(Request request, Exception e) {
					// An error whose message is exactly "Canceled" counts as a cancelled call and
					// gets no toast; every error still dismisses the dialog.
					if(!"Canceled".equals(e.getMessage())){
						ViewUtils.makeToast(context, context.getString(R.string.server_error), 1500);
					}
					loadingDialog.dismiss();
				}
				@Override
				public void onResponse(String response) {
					// The dialog is dismissed before parsing, so it closes even when the JSON
					// below fails.
					loadingDialog.dismiss();
					L.d("", "response==" + response);
					if(TextUtils.isEmpty(response)){
						ViewUtils.makeToast(context, "服务连接异常，正在重试，请稍后", 1500);
					}
					else{
						try {
							JSONObject jsonObject = new JSONObject(response);
							// getString throws when retCode or retMsg is missing; the catch only
							// prints the trace, so in that case the user sees no message.
							String result = jsonObject.getString("retCode");
							String resultVal = jsonObject.getString("retMsg");
							// Only the code "0000" counts as success; it opens ShouYeActivity_
							// without finishing this screen, so this screen stays on the back
							// stack.
							if("0000".equals(result)){
								ViewUtils.makeToast(context, resultVal, 1500);
								Intent intent = new Intent();
								intent.setClass(context,ShouYeActivity_.class);
								startActivity(intent);
							}else{
								ViewUtils.makeToast(context, resultVal, 1500);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}
}
