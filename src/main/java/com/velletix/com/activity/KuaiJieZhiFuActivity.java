/*
 * Collects the card, identity and amount details for a quick payment, checks that none is empty,
 * and posts them to the "placeQuickPay.app?" endpoint. The bank name comes only from
 * KuaiJieBankNameListActivity through onActivityResult, which stores it in selectBankname for the
 * later code lookup. While the request runs, a loading dialog is shown and both callbacks close
 * it. On success, the order and account details from the server are forwarded to
 * KuaiJieEnsureActivity_; otherwise a toast is shown.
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
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_kuai_jie_zhi_fu)
public class KuaiJieZhiFuActivity extends BaseActivity {

	@ViewById EditText et_zhanghu;
	@ViewById TextView tv_yinhang;
	@ViewById EditText et_kahao;
	@ViewById EditText et_jine;
	@ViewById EditText et_shenfenzheng;
	@ViewById EditText et_shouji;
	@ViewById EditText et_cvv;
	@ViewById EditText et_youxiaoqi;
	@ViewById TextView back_text;
	@ViewById TextView tv_title_des;
	
	/**
	 * These fields are refilled from the inputs on every submit, so they always hold the values
	 * that were last validated and sent.
	 */
	private String zhanghu;
	private String yinhang;
	private String kahao;
	private String jine;
	private String shenfenzheng;
	private String shouji;
	private String cvv;
	private String youxiaoqi;
	
	/**
	 * This is set only by a picker result, never by typing. It is used as the key for the bank
	 * code and is also forwarded to the confirm screen as bankName.
	 */
	private String selectBankname;
	
	@AfterViews
	void init(){
		context = this;
		tv_title_des.setText("快捷支付");
		back_text.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		tv_yinhang.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The request code 1 is not checked on return, because onActivityResult branches
				// only on the result code.
				startActivityForResult(new Intent(context,KuaiJieBankNameListActivity.class),1);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK result is treated as a bank pick and overwrites both the stored name and
		// the label. Cancelled results leave the previous choice in place.
		switch (resultCode) {
		case RESULT_OK:
			selectBankname = data.getStringExtra("selectBankname");
			tv_yinhang.setText(selectBankname);
			break;

		default:
			break;
		}
	}
	
	@Click({R.id.bt_tijiao})
	void click(View v){
		switch (v.getId()) {
		case R.id.bt_tijiao:
			tijiao();
			break;

		default:
			break;
		}
	}
	
	private void tijiao() {
		zhanghu = et_zhanghu.getText().toString();
		yinhang = tv_yinhang.getText().toString();
		kahao = et_kahao.getText().toString();
		jine = et_jine.getText().toString();
		shenfenzheng = et_shenfenzheng.getText().toString();
		shouji = et_shouji.getText().toString();
		cvv = et_cvv.getText().toString();
		youxiaoqi = et_youxiaoqi.getText().toString();
		// The checks run in form order, and only the first empty field gets a toast. For example,
		// with both the card number and the amount blank, only the card number message appears and
		// nothing is sent.
		if (TextUtils.isEmpty(zhanghu)) {
			ViewUtils.makeToast(context, "银行账户名称不能为空", 1000);
		} else if(TextUtils.isEmpty(yinhang)){
			ViewUtils.makeToast(context, "银行名称不能为空", 1000);
		} else if(TextUtils.isEmpty(kahao)){
			ViewUtils.makeToast(context, "银行卡号不能为空", 1000);
		} else if(TextUtils.isEmpty(jine)){
			ViewUtils.makeToast(context, "交易金额不能为空", 1000);
		} else if(TextUtils.isEmpty(shenfenzheng)){
			ViewUtils.makeToast(context, "身份证号不能为空", 1000);
		} else if(TextUtils.isEmpty(shouji)){
			ViewUtils.makeToast(context, "手机号不能为空", 1000);
		} else if(TextUtils.isEmpty(cvv)){
			ViewUtils.makeToast(context, "cvv码不能为空", 1000);
		} else if(TextUtils.isEmpty(youxiaoqi)){
			ViewUtils.makeToast(context, "有效期不能为空", 1000);
		} else {
			//加载loading对话框
			final Dialog loadingDialog = ViewUtils.createLoadingDialog(context, "加载中...", true);
			
			HashMap<String, String> requestData = new HashMap<String, String>();
			String idCode = "placeQuickPay.app?";
			String phone = StorageCustomerInfo02Util.getInfo("phone", context);
			// The bank code is looked up by the picked display name, not by the label text that
			// was validated above.
			String kuaiJieBankCode = MyApplication.kuaiJieBankNameList.get(selectBankname);
			requestData.put("tranAmt", jine);
			requestData.put("bankCode", kuaiJieBankCode);
			requestData.put("bankCardNo", kahao);
			requestData.put("idNo", shenfenzheng);
			requestData.put("bankAcctName", zhanghu);
			requestData.put("mobileNo", shouji);
			requestData.put("cvv", cvv);
			requestData.put("expireDate", youxiaoqi);
			requestData.put("version", Constant.VERSION);
			requestData.put("phone", phone);
			// Constant.getUrlDetail builds the final address from the request map and idCode.
			String url = Constant.getUrlDetail(requestData, idCode);
			loadingDialog.show();
			// OkHttp封装后的post请求：卡号、cvv、身份证号、有效期放在 body 里，不出现在地址中
			OkHttpUtils.postAsyn(context, url, false, new OkHttpUtils.ResultCallback<String>()
			{
				@Override
				public void onError(Request request, Exception e)
				{
					// A failure whose message is "Canceled" gets no toast, but the dialog is still
					// closed so it never stays on screen.
					if (!"Canceled".equals(e.getMessage()))
						ViewUtils.makeToast(context, context.getString(R.string.server_error), 1500);

					loadingDialog.dismiss();
				}

				@Override
				public void onResponse(String response)
				{
					// The dialog is closed before parsing, so a parse failure below cannot leave
					// it open.
					loadingDialog.dismiss();
					L.d("", "response==" + response);
					if (TextUtils.isEmpty(response))
					{
						ViewUtils.makeToast(context, "服务连接异常，正在重试，请稍后", 1500);
					}
					else
					{
						try
						{
							JSONObject json = new JSONObject(response);
							String result = json.getString("retCode");
							// Only an exact "0000" retCode opens the confirm screen. If any of the
							// four fields read with getString is missing, a JSONException is
							// thrown and nothing opens.
							if ("0000".equals(result)){
								String bankAcctName = json.getString("bankAcctName");
								String idNo = json.getString("idNo");
								String bankCardNo = json.getString("bankCardNo");
								String merOrderId = json.getString("merOrderId");
								Intent intent = new Intent();
								intent.setClass(context, KuaiJieEnsureActivity_.class);
								intent.putExtra("bankAcctName", bankAcctName);
								intent.putExtra("idNo", idNo);
								intent.putExtra("bankCardNo", bankCardNo);
								intent.putExtra("merOrderId", merOrderId);
								intent.putExtra("bankName", selectBankname);
								startActivity(intent);
							} else {
								// The server's retMsg is shown when present; otherwise the raw
								// retCode is shown.
								ViewUtils.makeToast(context, json.optString("retMsg", result), 1500);
							}
								
						}
						catch (JSONException e)
						{
							// A malformed or incomplete reply is only logged here, and the user
							// sees no message.
							e.printStackTrace();
						}

					}
				}
			});
		}
	}
	
}
