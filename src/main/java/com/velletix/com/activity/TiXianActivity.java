/*
 * Shows a customer's per-rank earnings and withdrawable amount, then withdraws that amount. init
 * sets the title and back link and calls initData, which sends a request with "190903" in field 3
 * and fills four text views from the JSON reply; the same method wires bt_tixian to tixian. tixian
 * sends a "190904" request carrying the amount from the last successful load and closes the screen
 * on success. Both requests build a map keyed by field number, compute field 64 from it, fetch
 * asynchronously through OkHttpUtils and treat field 39 equal to "00" as success.
 */
package com.velletix.com.activity;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nostra13.universalimageloader.utils.L;
import com.squareup.okhttp.Request;
import com.velletix.com.R;
import com.velletix.com.utils.Constant;
import com.velletix.com.utils.OkHttpUtils;
import com.velletix.com.utils.StorageCustomerInfoUtil;
import com.velletix.com.utils.ViewUtils;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_ti_xian)
public class TiXianActivity extends BaseActivity {
    @ViewById
    TextView back_text,tv_title_des,tv_shouyi1,tv_shouyi2,tv_shouyi3,tv_tixian_money;
    @ViewById
    Button bt_tixian;
    private String withdrawalAmt;

    @AfterViews
    void init(){
        // context is set before initData, which passes it to the dialog, the toasts and the
        // storage lookups.
        context=this;
        tv_title_des.setText("提现");
        back_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initData();
    }

    private void initData() {
        // This dialog is dismissed in both the error and the response callback.
        final Dialog loadingDialog = ViewUtils.createLoadingDialog(context, "加载中...", true);
        final HashMap<Integer, String> requestData = new HashMap<Integer, String>();
        String customerNum = StorageCustomerInfoUtil.getInfo("customerNum", context);
        requestData.put(3, "190903");
        requestData.put(42, customerNum);//客户编码
        requestData.put(59, Constant.VERSION);
        // 校验码
        requestData.put(64, Constant.getMacData(requestData));
        String url = Constant.getUrl(requestData);
        loadingDialog.show();
        OkHttpUtils.getAsyn(this, url, false, new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                // Errors whose message is "Canceled" skip the toast, so a cancelled request stays
                // silent while other errors show the server error string.
                if (!"Canceled".equals(e.getMessage())) {
                    ViewUtils.makeToast(context, TiXianActivity.this.context.getString(R.string.server_error), 1500);
                }
                loadingDialog.dismiss();
            }

            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                L.d("", "response==" + response);
                // An empty body is treated as a connection problem and leaves the views unchanged.
                if (TextUtils.isEmpty(response)) {
                    ViewUtils.makeToast(context, "服务连接异常，正在重试，请稍后", 1500);
                } else {
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        // getString throws JSONException when a key is missing, and the catch
                        // below only logs. Because the rank profits are read first, a reply
                        // missing any of fields 39, 33, 34, 35 or 7 leaves both the screen and
                        // withdrawalAmt unchanged.
                        String result = responseJson.getString("39");
                        if ("00".equals(result)) {
                            // Fields 33 to 35 and 7 each hold a JSON object as a string, so each
                            // is parsed a second time to reach rankProfit and withdrawalAmt.
                            String rankJson1 = responseJson.getString("33");
                            String rankJson2 = responseJson.getString("34");
                            String rankJson3 = responseJson.getString("35");
                            String withdrawalJson = responseJson.getString("7");
                            JSONObject rankObject1 = new JSONObject(rankJson1);
                            JSONObject rankObject2 = new JSONObject(rankJson2);
                            JSONObject rankObject3 = new JSONObject(rankJson3);
                            JSONObject withdrawalObject = new JSONObject(withdrawalJson);
                            String rankProfit1 = rankObject1.getString("rankProfit");
                            String rankProfit2 = rankObject2.getString("rankProfit");
                            String rankProfit3 = rankObject3.getString("rankProfit");
                            // Null until a load succeeds; tixian sends nothing while it is null.
                            withdrawalAmt = withdrawalObject.getString("withdrawalAmt");
                            tv_shouyi1.setText("收益：¥ "+rankProfit1);
                            tv_shouyi2.setText("收益：¥ "+rankProfit2);
                            tv_shouyi3.setText("收益：¥ "+rankProfit3);
                            tv_tixian_money.setText("¥ "+withdrawalAmt);

                        } else {
                            // A non-"00" code is mapped to a hint through
                            // MyApplication.getErrorHint. When no hint is found the raw code is
                            // appended, e.g. code "51" shows "系统异常51".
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

        // The listener is set at once, before the reply arrives, so a tap during loading reaches
        // tixian's null check.
        bt_tixian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tixian();
            }
        });
    }

    private void tixian() {
        // Catches a tap before initData's reply has set withdrawalAmt, and sends no request in
        // that case.
        if (withdrawalAmt == null) {
            ViewUtils.makeToast(context, "未获取到可提现金额，请稍后重试", 1500);
            return;
        }
        final Dialog loadingDialog = ViewUtils.createLoadingDialog(context, "加载中...", true);
        final HashMap<Integer, String> requestData = new HashMap<Integer, String>();
        String customerNum = StorageCustomerInfoUtil.getInfo("customerNum", context);
        requestData.put(3, "190904");
        requestData.put(42, customerNum);//客户编码
        // Sends the amount shown in tv_tixian_money, as text exactly as the server returned it.
        requestData.put(43, withdrawalAmt);//提现金额
        requestData.put(59, Constant.VERSION);
        // 校验码
        requestData.put(64, Constant.getMacData(requestData));
        String url = Constant.getUrl(requestData);
        loadingDialog.show();
        OkHttpUtils.getAsyn(this, url, false, new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                if (!"Canceled".equals(e.getMessage())) {
                    ViewUtils.makeToast(context, TiXianActivity.this.context.getString(R.string.server_error), 1500);
                }
                loadingDialog.dismiss();
            }

            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                L.d("", "response==" + response);
                if (TextUtils.isEmpty(response)) {
                    ViewUtils.makeToast(context, "服务连接异常，正在重试，请稍后", 1500);
                } else {
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        String result = responseJson.getString("39");
                        if ("00".equals(result)) {
                            ViewUtils.makeToast(context, "提现成功", 1500);
                            // The screen closes right after the toast, so the new balance appears
                            // only when the screen is opened again and initData runs.
                            finish();
                        } else {
                            String resultValue = MyApplication.getErrorHint(result);
                            if (TextUtils.isEmpty(resultValue)) {
                                ViewUtils.makeToast(context, "系统异常" + result, 1500);
                            } else {
                                ViewUtils.makeToast(context, resultValue, 1500);
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed reply is only logged. The dialog is already dismissed, so
                        // the user sees no message.
                        e.printStackTrace();
                    }
                }
            }
        });
    }


}
