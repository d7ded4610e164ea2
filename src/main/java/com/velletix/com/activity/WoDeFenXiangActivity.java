/*
 * Shows the merchant's distribution summary and three referral tiers, and reloads them from the
 * server each time the fragment resumes. init stores the host activity in DeviceConfig.context,
 * which the dialogs, toasts, requests and Intents here use, and wires the withdrawal row. initData
 * sends the customer number. When field "39" is "00", it reads the summary from field "7" and the
 * tiers from fields "33" to "35", keeping each tier's rank. Tapping a tier opens
 * ErJiFenXiaoActivity_ with its title and rank, and the share link posts a ShareInfo event.
 */
package com.velletix.com.activity;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.utils.L;
import com.squareup.okhttp.Request;
import com.umeng.socialize.utils.DeviceConfig;
import com.velletix.com.R;
import com.velletix.com.common.ShareInfo;
import com.velletix.com.utils.Constant;
import com.velletix.com.utils.OkHttpUtils;
import com.velletix.com.utils.StorageCustomerInfoUtil;
import com.velletix.com.utils.ViewUtils;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.activity_wo_de_fen_xiang)
public class WoDeFenXiangActivity extends Fragment {
	@ViewById
	TextView tv_title_des;
	@ViewById
	TextView back_text;
	@ViewById
	TextView tv_name;
	@ViewById
	TextView tv_tuijianren;
	@ViewById
	TextView tv_jiaoyi;
	@ViewById
	TextView tv_tixian;
	@ViewById
	TextView tv_lirun;
	@ViewById TextView tv_shouyi1;
	@ViewById TextView tv_shouyi2;
	@ViewById TextView tv_shouyi3;
	@ViewById TextView tv_count1;
	@ViewById TextView tv_count2;
	@ViewById TextView tv_count3;
	@ViewById TextView tv_money1;
	@ViewById TextView tv_money2;
	@ViewById TextView tv_money3;
	@ViewById
	RelativeLayout rl_tixian;
	private String rank1;
	private String rank2;
	private String rank3;

	@AfterViews
	void init(){

		// A static field of the Umeng library that holds whichever context was assigned last;
		// every Context used in this fragment is read from it.
		DeviceConfig.context = getActivity();
		tv_title_des.setText("我的分销");
		back_text.setVisibility(View.GONE);
		// Opens TiXianActivity_; onResume reloads the amounts when this fragment shows again.
		rl_tixian.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DeviceConfig.context,TiXianActivity_.class);
				startActivity(intent);
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// init has already run by the time the fragment resumes, so the views and
		// DeviceConfig.context are ready; each resume sends a new request with a new loading
		// dialog.
		initData();
	}

	/**
	 * rank1 to rank3 stay null until a load succeeds, so a tap before then passes a null "rank"
	 * extra.
	 */
	@Click({R.id.ll_yi, R.id.ll_er, R.id.ll_san})
	void click(View v) {
		Intent intent = new Intent();
		intent.setClass(DeviceConfig.context, ErJiFenXiaoActivity_.class);
		switch (v.getId()) {
			case R.id.ll_yi:
				intent.putExtra("title","一级分享");
				intent.putExtra("rank", rank1);
				startActivity(intent);
				break;
			case R.id.ll_er:
				intent.putExtra("title","二级分享");
				intent.putExtra("rank", rank2);
				startActivity(intent);
				break;
			case R.id.ll_san:
				intent.putExtra("title","三级分享");
				intent.putExtra("rank", rank3);
				startActivity(intent);
				break;
		}
	}

	// 分享：ShouYeActivity opens its share dialog for this event.
	@Click(R.id.tv_fenxiang)
	void fenXiang() {
		EventBus.getDefault().post(new ShareInfo());
	}

private String rank;
	private void initData() {
		// Shown before the request is sent and dismissed in both callbacks, so an error or any
		// response closes it.
		final Dialog loadingDialog = ViewUtils.createLoadingDialog(DeviceConfig.context, "加载中...", true);
		final HashMap<Integer, String> requestData = new HashMap<Integer, String>();
		String customerNum = StorageCustomerInfoUtil.getInfo("customerNum", DeviceConfig.context);
		// Field 3 is a fixed code, 42 the stored customer number and 59 the app version; 64 is the
		// MAC computed over those three, so it is added last.
		requestData.put(3, "190901");
		requestData.put(42, customerNum);
		requestData.put(59,Constant.VERSION);
		requestData.put(64, Constant.getMacData(requestData));
		String url = Constant.getUrl(requestData);
		loadingDialog.show();
		OkHttpUtils.getAsyn(DeviceConfig.context, url,false, new OkHttpUtils.ResultCallback<String>() {
			@Override
			public void onError(Request request, Exception e) {
				// A cancelled call closes the dialog silently; any other error also shows the
				// server-error string.
				if(!"Canceled".equals(e.getMessage()))
					ViewUtils.makeToast(DeviceConfig.context, DeviceConfig.context.getString(R.string.server_error),
							1500);
				loadingDialog.dismiss();
			}

			@Override
			public void onResponse(String response) {
				loadingDialog.dismiss();
				L.d("", "response==" + response);
				if (TextUtils.isEmpty(response)) {
					ViewUtils.makeToast(DeviceConfig.context, "服务连接异常，正在重试，请稍后", 1500);
				} else {
						try {
							JSONObject responseObject = new JSONObject(response);
							String responseCode = responseObject.getString("39");
							if ("00".equals(responseCode)) {
								// Field "7" holds a JSON object encoded as a string, so it is
								// parsed a second time; each getString throws if its key is
								// missing.
								String sumStr = responseObject.getString("7");
								try {
									JSONObject jsonObject = new JSONObject(sumStr);
									String refereeName = jsonObject.getString("refereeName");
									String sumTrxAmt = jsonObject.getString("sumTrxAmt");
									String merchantName = jsonObject.getString("merchantName");
									String profit = jsonObject.getString("profit");
									String withdrawalAmt = jsonObject.getString("withdrawalAmt");
									tv_name.setText(merchantName);
									tv_tuijianren.setText("推荐人："+refereeName);
									tv_jiaoyi.setText("¥"+sumTrxAmt);
									tv_tixian.setText("¥"+withdrawalAmt);
									tv_lirun.setText("¥"+profit);

									// Errors in this block are only logged, so updates stop where
									// parsing fails. If field "35" is missing, the summary shows
									// but no tier changes; if only tier 3 lacks "rankProfit",
									// tiers 1 and 2 still show.
									String rankJson1 = responseObject.getString("33");
									String rankJson2 = responseObject.getString("34");
									String rankJson3 = responseObject.getString("35");
									JSONObject rankObject1 = new JSONObject(rankJson1);
									JSONObject rankObject2 = new JSONObject(rankJson2);
									JSONObject rankObject3 = new JSONObject(rankJson3);
									String rankProfit1 = rankObject1.getString("rankProfit");
									rank1 = rankObject1.getString("rank");
									String rankAmt1 = rankObject1.getString("rankAmt");
									String rankCount1 = rankObject1.getString("rankCount");
									
									tv_shouyi1.setText("¥"+rankProfit1);
									// An empty count shows as "0"; profit and amount are shown as
									// sent, after "¥".
									if(TextUtils.isEmpty(rankCount1)){
										rankCount1 = "0";
									}
									tv_count1.setText(rankCount1);// 交易笔数
									tv_money1.setText("¥"+rankAmt1);
									
									String rankProfit2 = rankObject2.getString("rankProfit");
									rank2 = rankObject2.getString("rank");
									String rankAmt2 = rankObject2.getString("rankAmt");
									String rankCount2 = rankObject2.getString("rankCount");
									tv_shouyi2.setText("¥"+rankProfit2);
									if(TextUtils.isEmpty(rankCount2)){
										rankCount2 = "0";
									}
									tv_count2.setText(rankCount2);
									tv_money2.setText("¥"+rankAmt2);
									
									String rankProfit3 = rankObject3.getString("rankProfit");
									rank3 = rankObject3.getString("rank");
									String rankAmt3 = rankObject3.getString("rankAmt");
									String rankCount3 = rankObject3.getString("rankCount");
									tv_shouyi3.setText("¥"+rankProfit3);
									if(TextUtils.isEmpty(rankCount3)){
										rankCount3 = "0";
									}
									tv_count3.setText(rankCount3);
									tv_money3.setText("¥"+rankAmt3);
								} catch (JSONException e) {
									e.printStackTrace();
								}

							} else{
								// Other codes show the message MyApplication maps them to, or
								// "系统异常" plus the code when there is none.
								String errorHint = MyApplication.getErrorHint(responseCode);
								if(TextUtils.isEmpty(errorHint)){
									ViewUtils.makeToast(DeviceConfig.context, "系统异常"+responseCode, 1500);
								}else{
									ViewUtils.makeToast(DeviceConfig.context, errorHint, 1500);
								}
							}

						} catch (JSONException e) {
							// A body that is not JSON, or that lacks field "39" or "7", is only
							// logged, and the earlier values stay on screen.
							e.printStackTrace();
						}
					}
				}
		});
	}
}
