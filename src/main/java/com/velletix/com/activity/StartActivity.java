/*
 * Drives a home-screen fragment. Once its views are bound, it reads stored customer values, may
 * show a review-notice dialog, requests banner image URLs from the server and may offer to open
 * one unread notice. The stored source and the recheck flag set at that point are later read by
 * the click handler, which maps each tile's view id to a toast, an in-app web page or a new
 * screen, often only after fee, source and profile checks pass. Each resume restarts banner paging
 * and sets the notice icon from the local notification table, and each pause stops paging. Server
 * calls fill a map of numbered fields, add key 64 from Constant.getMacData, send it through
 * OkHttpUtils and read the reply's "39" field as the result code.
 */
package com.velletix.com.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.nostra13.universalimageloader.utils.L;
import com.squareup.okhttp.Request;
import com.thefinestartist.finestwebview.FinestWebView;
import com.velletix.com.R;
import com.velletix.com.db.NotificationData;
import com.velletix.com.utils.CommonUtils;
import com.velletix.com.utils.Constant;
import com.velletix.com.utils.NetworkImageHolderView;
import com.velletix.com.utils.OkHttpUtils;
import com.velletix.com.utils.StorageAppInfoUtil;
import com.velletix.com.utils.StorageCustomerInfo02Util;
import com.velletix.com.utils.StorageCustomerInfoUtil;
import com.velletix.com.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

@EFragment(R.layout.start)
public class StartActivity extends Fragment implements OnItemClickListener{

	/**
	 * Banner carousel: its pages are set only after a successful requestPic reply, and onResume
	 * and onPause start and stop its auto-turning.
	 */
	@ViewById
	ConvenientBanner viewPager;
	
	@ViewById
	ImageView ll_tradelist,ll_customerinfo,iv_notification;
	@ViewById
	TextView tv_title_des;

	/**
	 * Indicator views indexed by page position; MyPageChangeListener reads them by index, so they
	 * must cover every page it reports.
	 */
	ArrayList<View> dots;
	int[] imageIds = new int[]{
			R.drawable.yfqd_qidong1,
			R.drawable.yfqd_qidong2,
			R.drawable.yfqd_qidong3
	};
	ArrayList<ImageView> imageViews;
	ArrayList<Integer> localImages = new ArrayList<Integer>(); //本地图片的列表
	private int currentItem = 0;   // 当前图片的索引号
	private String TAG = "StartActivity";
	/**
	 * Holds "APP" until initData overwrites it with the stored value; several tiles open only when
	 * it equals "APP" and otherwise show a not-yet-open toast.
	 */
	private String source = "APP";
	private FragmentActivity context;
	private Dialog checkDialog;
	private Button dialog_confirmBt;
	private TextView dialog_title_text;
	private String freezeStatus;
	/**
	 * Set true in initData when the stored freezeStatus is "10D"; while true, most account tiles
	 * only show the under-review toast instead of opening.
	 */
	private boolean recheck = false;
	/**
	 * Banner image URLs from the latest successful requestPic reply; it is cleared before each
	 * refill, so a repeated reply replaces the pages instead of appending duplicates.
	 */
	private List urlList = new ArrayList<>();
	/**
	 * Refreshed as a side effect on every checkCustomerInfoComplete call.
	 */
	private String bankAccount;
	private ScheduledExecutorService scheduledExecutorService;
	
	/**
	 * Looks up the drawables named with suffixes 1, 2 and 3 by name and appends their ids; each
	 * call appends another three entries.
	 */
	private void initBenDiPic() {
		for(int i = 1;i < 4;i++){
			localImages.add(ViewUtils.getResId("yfqd_qidong" + i, R.drawable.class));
		}
	}
	
	private void initPic(){
		requestPic();
	}
	
	/**
	 * Key 64 is put last because getMacData reads the map as it stands at that moment, so any
	 * field added after it would be sent but left out of that value.
	 */
	private void requestPic() {
		final HashMap<Integer,String> requestData = new HashMap<Integer,String>();
		requestData.put(3, "190108");
		requestData.put(59, Constant.VERSION);
		requestData.put(64, Constant.getMacData(requestData));
		String url= Constant.getUrl(requestData);
		OkHttpUtils.getAsyn(context, url,false, new OkHttpUtils.ResultCallback<String>(){

			@Override
			public void onError(Request request, Exception e) {
				if("Canceled".equals(e.getMessage())){
					
				}
			}

			@Override
			public void onResponse(String response) {
				L.d("","response==" + response);
				// An empty body only produces a toast; the banner keeps whatever pages it already
				// had.
				if(TextUtils.isEmpty(response)){
					ViewUtils.makeToast(context, "服务连接异常，正在重试，请稍后", 1500);
				}else{
					try {
						JSONObject responseJson = new JSONObject(response);
						String result = responseJson.getString("39");
						// Only result "00" changes the banner; other codes are ignored, and a
						// missing key or malformed JSON lands in the JSONException catch.
						if("00".equals(result)){
							if(urlList!=null&&urlList.size()>0){
								urlList.clear();
							}
							// Field "57" is a JSON array string; each element's "url" is appended
							// in order, so an array of three objects yields three pages.
							String lists = responseJson.getString("57");
							JSONArray jsonArray = new JSONArray(lists);
							for(int i=0;i<jsonArray.length();i++){
								String url = ((JSONObject)jsonArray.get(i)).getString("url");
								urlList.add(url);
							}
							// The carousel is rebuilt from urlList with one NetworkImageHolderView
							// per page, and the two drawables serve as the indicator images.
							viewPager.setPages(
					                new CBViewHolderCreator<NetworkImageHolderView>() {
					                    @Override
					                    public NetworkImageHolderView createHolder() {
					                        return new NetworkImageHolderView();
					                    }
					                }, urlList)
							        .setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}					
			}
		});
	}
	
	
	
	/**
	 * context is captured first because the requestPic and queryErWeiMa callbacks use it. The
	 * review dialog is shown before the banner request is sent.
	 */
	@AfterViews
	void initData(){
		context = getActivity();
		// These three views are forced visible here, whatever the layout's default.
		tv_title_des.setVisibility(View.VISIBLE);
		ll_tradelist.setVisibility(View.VISIBLE);
		ll_customerinfo.setVisibility(View.VISIBLE);
		freezeStatus = StorageCustomerInfo02Util.getInfo("freezeStatus", getActivity());
		if("10D".equals(freezeStatus)){
			recheck = true;
			checkDialog();
		}
		initPic();
		// "APP".equals is false for null or empty, so a missing stored source locks the
		// source-gated tiles just as a different value does.
		source = StorageCustomerInfo02Util.getInfo("source",getActivity());
		String newNotificationId = StorageAppInfoUtil.getInfo("newNotificationId", getActivity());
		if(!TextUtils.isEmpty(newNotificationId)){
			// Only the notification whose id is stored as newNotificationId is checked. If the
			// query returns several rows, the first is used. Nothing is shown if the id is empty,
			// no row matches or that row is already read.
			List<NotificationData> notificationDatas = DataSupport.where("notificationId = ?",newNotificationId).find(NotificationData.class);
			if(notificationDatas.size()>0){
				final NotificationData notificationData = notificationDatas.get(0);
				if(!notificationData.isNotificationIsRead()){
					ViewUtils.showChoseDialog02(getActivity(), true, "查看新的公告", "先不看了", "查看", new ViewUtils.OnChoseDialogClickCallback(){

						@Override
						public void clickOk() {
							// The detail screen receives the stored title, id and content as
							// extras.
							Intent intent = new Intent(getActivity(),NotificationDetailActivity_.class);
							intent.putExtra("title", notificationData.getNotificationTitle());
							intent.putExtra("id", notificationData.getNotificationId());
							intent.putExtra("content", notificationData.getNotificationContent());
							startActivity(intent);
							ViewUtils.overridePendingTransitionCome(getActivity());
						}

						@Override
						public void clickCancel() {
							
						}
					});
				}
			}
		}
	}
	
	/**
	 * Touching outside does not close this dialog, and only its left button is shown. That button
	 * dismisses it only when its text is "确定"; this code never sets that text, so it comes from
	 * R.layout.chose_dialog_upload, and renaming the label there would leave the button inert.
	 */
	private void checkDialog() {
		checkDialog = new Dialog(getActivity(), R.style.MyProgressDialog);
		checkDialog.setContentView(R.layout.chose_dialog_upload);
		checkDialog.setCanceledOnTouchOutside(false);
		this.dialog_confirmBt = (Button) checkDialog.findViewById(R.id.left_bt);
		Button cancelBt = (Button) checkDialog.findViewById(R.id.right_bt);
		cancelBt.setVisibility(View.GONE);
		dialog_title_text = (TextView) checkDialog.findViewById(R.id.title_text);
		dialog_title_text.setText("您的信息已经重新提交，我们正在加紧审核，请稍侯");
		this.dialog_confirmBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String confirmBt_des = StartActivity.this.dialog_confirmBt.getText().toString();
				if ("确定".equals(confirmBt_des)) {
					checkDialog.dismiss();
				}
			}
		});
		checkDialog.show();
	}
	
	/**
	 * Callback required by OnItemClickListener; its body is empty, so banner taps do nothing here.
	 */
	@Override
	public void onItemClick(int position) {
		
	}
	
	/**
	 * Restarts auto-turning every 3000 ms and recomputes the notice icon from every stored
	 * NotificationData row, so reads made on other screens show up on return. The icon is reset to
	 * no-new first, then set to have-new at the first unread row; with rows [read, unread, read]
	 * the loop stops at index 1.
	 */
	@Override  
    public void onResume() {  
        super.onResume();      
        //开始自动翻页  
        viewPager.startTurning(3000);   
        List<NotificationData> notificationDataList = DataSupport.findAll(NotificationData.class);
        iv_notification.setBackgroundResource(R.drawable.no_new_msg);
		for(int i = 0;i<notificationDataList.size();i++){
			if(!notificationDataList.get(i).isNotificationIsRead()){
				iv_notification.setBackgroundResource(R.drawable.have_new_msg);
				break;
			}
		}
    }  

    /**
     * Pairs with onResume so the banner does not keep turning while the fragment is not in front.
     */
    @Override  
    public void onPause() {  
        super.onPause();  
        //停止翻页  
       viewPager.stopTurning();  
    }  
	
	
	@Click({R.id.setting,R.id.ll_tradelist,R.id.ll_realtime,R.id.ll_lvyou,R.id.ll_transfer,R.id.ll_xyksq,
		R.id.ll_gdmsk,R.id.ll_consume,R.id.ll_tuangou,R.id.ll_dianping,R.id.ll_improve,R.id.ll_querybalance,R.id.ll_daiHuan,
		R.id.ll_jiaoche,R.id.ll_cardchongzhi,R.id.ll_shuidianmei,R.id.ll_phonechongzhi,R.id.ll_jipiao,R.id.ll_rongtongbao,R.id.ll_creditrepay,
		R.id.ll_customerinfo,R.id.ll_notification,R.id.ll_xinYongShenQing,R.id.ll_jishangVip,R.id.ll_oprate_declar,R.id.ll_kuaijie})
	public void onClick(View v){
		if(CommonUtils.isFastDoubleClick()){
			return;
		}
		int id = v.getId();
		final String feilv = StorageCustomerInfoUtil.getInfo("feilv", getActivity());
		switch (id) {
		case R.id.ll_xinYongShenQing://信用卡申请 
			// Opens the page inside the app through FinestWebView, with the app's string resources
			// used for its menu actions.
			new FinestWebView.Builder(context)
            .webViewDisplayZoomControls(true)
            .titleDefault("信用卡申请")
            .stringResCopiedToClipboard(R.string.fuzhichenggong)
            .stringResRefresh(R.string.shuaxin)
            .stringResShareVia(R.string.fenxiang)
            .stringResCopyLink(R.string.fuzhilianjie)
            .stringResOpenWith(R.string.liulanqidakai)
            .show("http://m.51credit.com/mp/kaku/");	
			break;
		case R.id.ll_jishangVip://理财
			new FinestWebView.Builder(context)
            .webViewDisplayZoomControls(true)
            .titleDefault("理财")
            .stringResCopiedToClipboard(R.string.fuzhichenggong)
            .stringResRefresh(R.string.shuaxin)
            .stringResShareVia(R.string.fenxiang)
            .stringResCopyLink(R.string.fuzhilianjie)
            .stringResOpenWith(R.string.liulanqidakai)
            .show("http://p2p.51dingfa.com");
			break;
		case R.id.ll_rongtongbao:
			ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1000);
			break;
			case R.id.ll_oprate_declar:
				if(!"APP".equals(source)){//不是自有渠道禁用
					ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1500);
				}else{
					startActivity(new Intent(getActivity(),InstructionsAct_.class));
					ViewUtils.overridePendingTransitionCome(getActivity());
				}
				break;
		case R.id.ll_transfer://转账汇款
			ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1000);
			break;
		case R.id.ll_jipiao://机票预定
			ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1000);
			break;
		case R.id.ll_lvyou:
			ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1000);
			break;
		case R.id.ll_phonechongzhi://话费充值
			ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1000);
			break;
		case R.id.ll_shuidianmei://水电煤生活费用
			ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1000);
			break;
		case R.id.ll_cardchongzhi://会员卡充值
			ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1000);
			break;
		case R.id.ll_creditrepay://信用卡代还
			ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1000);
			break;
		case R.id.ll_realtime:
			// This tile is gated only by recheck; it ignores source and the stored feilv.
			if(recheck){
				ViewUtils.makeToast(getActivity(), "您的信息已经重新提交，我们正在加紧审核，请稍侯", 1500);
			}else{
				Intent intent_realtime = new Intent();
				intent_realtime.setClass(getActivity(), RealTimeActivity.class);
				startActivity(intent_realtime);
				ViewUtils.overridePendingTransitionCome(getActivity());	
			}
			break;
		case R.id.ll_tradelist://交易查询                                                                                                  
			// Here recheck is tested before feilv, the reverse of the ll_gdmsk and ll_consume
			// order, so which toast appears first differs between tiles.
			if(recheck){
				ViewUtils.makeToast(getActivity(), "您的信息已经重新提交，我们正在加紧审核，请稍侯", 1500);
			}else{
				if(TextUtils.isEmpty(feilv)){
					ViewUtils.makeToast(getActivity(), "请联系客服设置交易费率", 1500);
				}else{
					Intent intent_tradelist = new Intent();
					// Source picks the query screen: "APP" goes to QueryActivity, and any other
					// value, including null, goes to QueryOldActivity.
					if(!"APP".equals(source)){
						intent_tradelist.setClass(getActivity(), QueryOldActivity.class);
					}else{
						intent_tradelist.setClass(getActivity(), QueryActivity.class);
					}
					startActivity(intent_tradelist);
					ViewUtils.overridePendingTransitionCome(getActivity());	
				}
			}
			break;
		case R.id.setting:
			// SettingActivity is the host's "mine" tab (a fragment), so the icon switches to it.
			((RadioGroup) getActivity().findViewById(R.id.rgs)).check(R.id.rb_mine);
			break;
		case R.id.ll_gdmsk:
			// The checks run in this order: empty feilv, then recheck, then source, then profile
			// completeness. The first one that fails decides the toast, and only a tap that passes
			// all four sends the request.
			if(TextUtils.isEmpty(feilv)){
				ViewUtils.makeToast(getActivity(), "请联系客服设置交易费率", 1500);
			}else{
				if(recheck){
					ViewUtils.makeToast(getActivity(), "您的信息已经重新提交，我们正在加紧审核，请稍侯", 1500);
				}else{
					if(!"APP".equals(source)){//不是自有渠道禁用
						ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1500);
					}else{
						if(!checkCustomerInfoComplete()){
							ViewUtils.showChoseDialog(getActivity(), true, "请先进入商户信息进行实名认证", 8, null);
						}else{
							queryErWeiMa();
						}
					}
				}
			}
			break;
		case R.id.ll_consume://商户刷卡（消费交易）
			if(TextUtils.isEmpty(feilv)){
				ViewUtils.makeToast(getActivity(), "请联系客服设置交易费率", 1500);
			}else{
				if(recheck){
					ViewUtils.makeToast(getActivity(), "您的信息已经重新提交，我们正在加紧审核，请稍侯", 1500);
				}else{
					if(!"APP".equals(source)){//不是自有渠道
						ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1500);
					}else{
						if(!checkCustomerInfoComplete()){
							ViewUtils.showChoseDialog(getActivity(), true, "请先进入商户信息进行实名认证", 8, null);
						}else{
							// topFeeRate is always "0" for this tile, and feeRate carries the
							// stored feilv unchanged.
							Intent intent_consume = new Intent();
							intent_consume.setClass(getActivity(), SwipeActivity_.class);
							intent_consume.putExtra("tradetype", "consume");
							intent_consume.putExtra("feeRate", feilv);
							intent_consume.putExtra("topFeeRate", "0");
							startActivity(intent_consume);
							ViewUtils.overridePendingTransitionCome(getActivity());
						}
					}
				}
			}
			break;
		case R.id.ll_kuaijie:
			// Opens directly, with no feilv, recheck, source or profile check.
			Intent intent_kuaijie = new Intent(getActivity(), KuaiJieZhiFuActivity_.class);
			startActivity(intent_kuaijie);
			ViewUtils.overridePendingTransitionCome(getActivity());
			break;
		case R.id.ll_daiHuan://微信支付
			// Starts SwipeActivity_ with tradetype "weixin" without the recheck, source or profile
			// checks; an empty feilv is passed through as it is.
			Intent intent_weixin = new Intent();
			intent_weixin.setClass(context, SwipeActivity_.class);
			intent_weixin.putExtra("tradetype", "weixin");
			intent_weixin.putExtra("feeRate", feilv);
			startActivity(intent_weixin);
			break;
			
		case R.id.ll_jiaoche://支付宝
			Intent intent_zhifubao = new Intent();
			intent_zhifubao.setClass(context, SwipeActivity_.class);
			intent_zhifubao.putExtra("tradetype", "zhifubao");
			intent_zhifubao.putExtra("feeRate", feilv);
			startActivity(intent_zhifubao);
			break;
		case R.id.ll_improve:
			// This tile is gated only by recheck before it opens the card list.
			if(recheck){
				ViewUtils.makeToast(getActivity(), "您的信息已经重新提交，我们正在加紧审核，请稍侯", 1500);
			}else{
				Intent intent_creditrepay = new Intent();
				intent_creditrepay.setClass(getActivity(), BindCardListActivity_.class);
				startActivity(intent_creditrepay);
				ViewUtils.overridePendingTransitionCome(getActivity());
			}
			break;
		case R.id.ll_querybalance://余额查询
			if(recheck){
				ViewUtils.makeToast(getActivity(), "您的信息已经重新提交，我们正在加紧审核，请稍侯", 1500);
			}else{
				if(!"APP".equals(source)){
					ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1500);
				}else{
					if(!checkCustomerInfoComplete()){
						ViewUtils.showChoseDialog(getActivity(), true, "请先进入商户信息进行实名认证", 8, null);
					}else{
						Intent intent_querybalance = new Intent();
						String terminal_type = StorageAppInfoUtil.getInfo("terminal_type", getActivity());
						String bluetooth_address = StorageAppInfoUtil.getInfo("bluetooth_address",getActivity());
						String mName = StorageAppInfoUtil.getInfo("mName",getActivity());
						// terminal_type picks the swipe screen. For types 1, 5, 6, 7, 11, 15 and
						// 16, a stored bluetooth_address skips device selection and is passed as
						// blue_address; without one, BluetoothSelectActivity_ opens instead. Types
						// 2, 3, 4, 8, 9 and 10 map straight to their screen, 12 depends on the SDK
						// level, and any other value, including empty, falls to SwipeWaitActivity.
						// For example, type "7" with a stored address opens
						// SwipeWaitXinNuoBlueActivity_ with blue_address and mName.
						if("1".equals(terminal_type)){
							if(TextUtils.isEmpty(bluetooth_address)){
								intent_querybalance.setClass(getActivity(), BluetoothSelectActivity_.class);
							}else{
								intent_querybalance.setClass(getActivity(), SwipeWaitBluetoothActivity_.class);
								intent_querybalance.putExtra("blue_address",bluetooth_address);
							}
						}else if("2".equals(terminal_type)){
							intent_querybalance.setClass(getActivity(), SwipeWaitHuiXingActivity_.class);
						}else if("3".equals(terminal_type)){
							intent_querybalance.setClass(getActivity(), SwipeWaitMoFangActivity_.class);
						}else if("4".equals(terminal_type)){
							intent_querybalance.setClass(getActivity(), SwipeWaitZhongCiBlueActivity_.class);
						}else if("5".equals(terminal_type)){
							if(TextUtils.isEmpty(bluetooth_address)){
								intent_querybalance.setClass(getActivity(), BluetoothSelectActivity_.class);
							}else{
								intent_querybalance.setClass(getActivity(), SwipeWaitMoFangBlueActivity_.class);
								intent_querybalance.putExtra("blue_address",bluetooth_address);
							}
						}else if("6".equals(terminal_type)){
							if(TextUtils.isEmpty(bluetooth_address)){
								intent_querybalance.setClass(getActivity(), BluetoothSelectActivity_.class);
							}else{
								intent_querybalance.setClass(getActivity(), SwipeWaitYiFengBlueActivity_.class);
								intent_querybalance.putExtra("blue_address",bluetooth_address);
							}
						}else if("7".equals(terminal_type)){
							if(TextUtils.isEmpty(bluetooth_address)){
								intent_querybalance.setClass(getActivity(), BluetoothSelectActivity_.class);
							}else{
								intent_querybalance.setClass(getActivity(), SwipeWaitXinNuoBlueActivity_.class);
								intent_querybalance.putExtra("blue_address",bluetooth_address);
								intent_querybalance.putExtra("mName", mName);
							}
						}else if("8".equals(terminal_type)){
							intent_querybalance.setClass(getActivity(), SwipeWaitBBPoseBuleActivity_.class);
						}else if("9".equals(terminal_type)){
							intent_querybalance.setClass(getActivity(), SwipeWaitBBPoseActivity_.class);
						}else if("10".equals(terminal_type)){
							intent_querybalance.setClass(getActivity(), SwipeWaitXinLianDaActivity_.class);
						}else if("11".equals(terminal_type)){
							if(TextUtils.isEmpty(bluetooth_address)){
								intent_querybalance.setClass(getActivity(), BluetoothSelectActivity_.class);
							}else{
								intent_querybalance.setClass(getActivity(), SwipeWaitMoFangBlueNoKeyActivity_.class);
								intent_querybalance.putExtra("blue_address",bluetooth_address);
							}
						}else if("12".equals(terminal_type)){
							// The SDK level string is parsed as an int; only levels above 18 (19
							// and up) get ScanActivity, lower ones only the toast.
							int osVersion = Integer.valueOf(Build.VERSION.SDK);
							if(osVersion>18){
								intent_querybalance.setClass(getActivity(), ScanActivity.class);
							}else{
								Toast.makeText(getActivity(), "暂不支持当前系统版本", Toast.LENGTH_LONG).show();
								return;
							}
						}else if("15".equals(terminal_type)){
							if(TextUtils.isEmpty(bluetooth_address)){
								intent_querybalance.setClass(getActivity(), BluetoothSelectActivity_.class);
							}else{
								intent_querybalance.setClass(getActivity(), SwipeWaitAnFuBlueNoKeyActivity_.class);
								intent_querybalance.putExtra("blue_address",bluetooth_address);
							}
						}else if("16".equals(terminal_type)){
							if(TextUtils.isEmpty(bluetooth_address)){
								intent_querybalance.setClass(getActivity(), BluetoothSelectActivity_.class);
							}else{
								intent_querybalance.setClass(getActivity(), SwipeWaitAnFuBlueActivity_.class);
								intent_querybalance.putExtra("blue_address",bluetooth_address);
							}
						}else{
							intent_querybalance.setClass(getActivity(), SwipeWaitActivity.class);
						}
						// Every branch that reaches this point gets tradetype "querybalance" and
						// feeRate; the low-SDK branch for type 12 returns before it, so nothing
						// starts in that case.
						intent_querybalance.putExtra("tradetype", "querybalance");
						intent_querybalance.putExtra("feeRate", feilv);
						startActivity(intent_querybalance);
						ViewUtils.overridePendingTransitionCome(getActivity());
					}
				}
			}
			break;
		case R.id.ll_xyksq://信用卡申请
			ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1000);
			break;
		case R.id.ll_dianping:
			ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1000);
			break;
		case R.id.ll_tuangou:
			ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1000);
			break;
		case R.id.ll_customerinfo://商户信息
			if(recheck){
				ViewUtils.makeToast(getActivity(), "您的信息已经重新提交，我们正在加紧审核，请稍侯", 1500);
			}else{
				if(!"APP".equals(source)){//不是自有渠道禁用
					ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1500);
				}else{
					Intent intent_customerinfo = new Intent(getActivity(),CustomerinfoActivity.class);
					// The completeness flag is computed at tap time, so edits saved elsewhere are
					// reflected the next time the tile is used.
					intent_customerinfo.putExtra("isInfoComplete", checkCustomerInfoComplete());
					startActivity(intent_customerinfo);
					ViewUtils.overridePendingTransitionCome(getActivity());
				}
			}
			break;
		case R.id.ll_notification://消息通知
			// The notification list opens with no gating at all.
			startActivity(new Intent(getActivity(),NotificationListActivity_.class));
			ViewUtils.overridePendingTransitionCome(getActivity());
			break;
		default:
			break;
		}
	}
	
	/**
	 * Fields 0, 3, 42 (the stored customerNum) and 59 are put before 64, so all of them are in the
	 * getMacData input. Unlike requestPic, this call passes true as the third getAsyn argument.
	 */
	private void queryErWeiMa() {
		final HashMap<Integer,String> requestData = new HashMap<Integer,String>();
		StorageCustomerInfo02Util.getInfo("phone", context);
		requestData.put(0, "0700");
		requestData.put(3, "190110");
		requestData.put(42, StorageCustomerInfoUtil.getInfo("customerNum", context));
		requestData.put(59, Constant.VERSION);
		requestData.put(64, Constant.getMacData(requestData));
		String url= Constant.getUrl(requestData);
		OkHttpUtils.getAsyn(context, url,true, new OkHttpUtils.ResultCallback<String>(){

			@Override
			public void onError(Request request, Exception e) {
				// Cancellation errors stay silent; every other failure shows the server_error
				// string.
				if(!"Canceled".equals(e.getMessage())){
					ViewUtils.makeToast(context, context.getString(R.string.server_error), 1500);
				}
			}

			@Override
			public void onResponse(String response) {
				L.d(TAG,"response==" + response);
				if(TextUtils.isEmpty(response)){
					ViewUtils.makeToast(context, "服务连接异常，正在重试，请稍后", 1500);
				}else{
					try {
						JSONObject responseJson = new JSONObject(response);
						String result = responseJson.getString("39");
						if("00".equals(result)){
							// On "00", a non-empty field "61" opens WoDeSysErWeiMaActivity_ with
							// it as pay_url and a freshly read feilv as feeRate; an empty value
							// shows a retry toast instead.
							String pay_url = responseJson.getString("61");
							if(!TextUtils.isEmpty(pay_url)){
								Intent intent = new Intent();
								intent.setClass(context, WoDeSysErWeiMaActivity_.class);
								intent.putExtra("pay_url", pay_url);
								intent.putExtra("feeRate", StorageCustomerInfoUtil.getInfo("feilv", context));
								startActivity(intent);						
							}else{
								ViewUtils.makeToast(context, "获取二维码失败，请重试", 1000);
							}
						}else{
							// Other codes are looked up with MyApplication.getErrorHint; when no
							// hint exists, the raw code is appended to a generic message, so code
							// "A1" would show "系统异常A1".
							String resultValue = MyApplication.getErrorHint(result);
							if (TextUtils.isEmpty(resultValue)) {
								ViewUtils.makeToast(context,"系统异常"+result, 1500);
							}else {
								ViewUtils.makeToast(context,resultValue, 1500);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}					
			}
		});
	
	}
	
	
	/**
	 * Sends the stored phone in field 1 together with fields 0, 3 and 59, then 64 computed over
	 * those. On "00" it opens SwipeActivity_ with tradetype "weixin" and no feeRate extra;
	 * otherwise it shows the same error-hint toast as queryErWeiMa.
	 */
	private void isUseCard() {
		final HashMap<Integer,String> requestData = new HashMap<Integer,String>();
		String phone = StorageCustomerInfo02Util.getInfo("phone", context);
		requestData.put(1, phone);
		requestData.put(0, "0700");
		requestData.put(3, "190097");
		requestData.put(59, Constant.VERSION);
		requestData.put(64,Constant.getMacData(requestData));
		String url= Constant.getUrl(requestData);
		OkHttpUtils.getAsyn(context, url,true, new OkHttpUtils.ResultCallback<String>(){

			@Override
			public void onError(Request request, Exception e) {
				if("Canceled".equals(e.getMessage())){
					
				}
			}

			@Override
			public void onResponse(String response) {
				L.d(TAG,"response==" + response);
				if(TextUtils.isEmpty(response)){
					ViewUtils.makeToast(context, "服务连接异常，正在重试，请稍后", 1500);
				}else{
					try {
						JSONObject responseJson = new JSONObject(response);
						String result = responseJson.getString("39");
						if("00".equals(result)){
							Intent intent = new Intent();
							intent.setClass(context, SwipeActivity_.class);
							intent.putExtra("tradetype", "weixin");
							startActivity(intent);
						}else{
							String resultValue = MyApplication.getErrorHint(result);
							if (TextUtils.isEmpty(resultValue)) {
								ViewUtils.makeToast(context,"系统异常"+result, 1500);
							}else {
								ViewUtils.makeToast(context,resultValue, 1500);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}					
			}
		});
	
	}
	
	/**
	 * Returns true only when the stored bankAccount and all three infoImageUrl values are
	 * non-empty; a single empty one, such as infoImageUrl_10K, makes it false.
	 */
	private boolean checkCustomerInfoComplete(){
		bankAccount = StorageCustomerInfo02Util.getInfo("bankAccount", getActivity());
		String infoImageUrl_10M = StorageCustomerInfo02Util.getInfo("infoImageUrl_10M", getActivity());
		String infoImageUrl_10E = StorageCustomerInfo02Util.getInfo("infoImageUrl_10E", getActivity());
		String infoImageUrl_10K = StorageCustomerInfo02Util.getInfo("infoImageUrl_10K", getActivity());
		if(TextUtils.isEmpty(bankAccount)||TextUtils.isEmpty(infoImageUrl_10M)||TextUtils.isEmpty(infoImageUrl_10E)||TextUtils.isEmpty(infoImageUrl_10K)){
			return false;
		}else{
			return true;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	// 以固定时长滚动的Scroller
	public class FixedSpeedScroller extends Scroller {  
	  
	    /**
	     * Duration in ms used by both startScroll overloads in place of whatever the caller asks
	     * for, so a caller passing 250 still scrolls for 1500 until setmDuration changes it.
	     */
	    private int mDuration = 1500;  
	  
	    public FixedSpeedScroller(Context context,AccelerateInterpolator accelerateInterpolator) {  
	        super(context);  
	    }  
	    
	    @Override  
	    public void startScroll(int startX, int startY, int dx, int dy, int duration) {  
	        super.startScroll(startX, startY, dx, dy, mDuration);  
	    }  
	  
	    
	    @Override  
	    public void startScroll(int startX, int startY, int dx, int dy) {  
	        super.startScroll(startX, startY, dx, dy, mDuration);  
	    }  
	  
	    /**
	     * Affects only scrolls started after the call; a scroll already running keeps its
	     * duration.
	     */
	    public void setmDuration(int time) {  
	        mDuration = time;  
	    }  
	  
	    public int getmDuration() {  
	        return mDuration;  
	    }  
	  
	}  
	/**
	 * Records the selected page in currentItem and moves the focused dot from the previously
	 * selected index to the new one; going from page 0 to page 2 resets dot 0 to normal and sets
	 * dot 2 focused. oldPosition starts at 0, so page 0 is assumed selected before the first
	 * callback.
	 */
	class MyPageChangeListener implements ViewPager.OnPageChangeListener{
		private int oldPosition = 0;
	
		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			currentItem = position;
			dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			oldPosition = position;
		}
	}
}
