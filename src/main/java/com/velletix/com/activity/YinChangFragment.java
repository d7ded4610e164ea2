/*
 * Runs the app's main function screen. After its views are bound, it reads stored customer and app
 * state, shows a notice while re-submitted details are under review, loads banner image URLs from
 * the server into a ConvenientBanner, and offers to open the newest unread notification. One
 * annotated click handler routes each tile to a "not yet open" toast, a web page or an activity,
 * and gates many entries on the recheck flag, the stored fee rate, the account source and whether
 * the customer's details are complete. initData must run before any click, because it sets
 * context, recheck and source. onResume and onPause start and stop the banner's auto-turning, and
 * onResume also refreshes the unread icon.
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

/**
 * 功能模块
 */
@EFragment(R.layout.start)
public class YinChangFragment extends Fragment implements OnItemClickListener{
	/**
	 * Indicator views that MyPageChangeListener recolours by page index, so it needs one entry for
	 * each page position it is told about.
	 */
	ArrayList<View> dots; 
	ArrayList<ImageView> imageViews; 
	int[] imageIds = new int[] { R.drawable.yfqd_qidong1, R.drawable.yfqd_qidong2,
			R.drawable.yfqd_qidong3 };

	/**
	 * Filled by initBenDiPic with drawable ids looked up by resource name, in page order.
	 */
	ArrayList<Integer> localImages = new ArrayList<Integer>();

	
	private ScheduledExecutorService scheduledExecutorService;
	
	/**
	 * Index of the selected page, written by MyPageChangeListener on each selection.
	 */
	private int currentItem = 0;
	
	private String TAG="StartActivity";
	private String bankAccount;
	private Dialog checkDialog;
	private Button dialog_confirmBt;
	private TextView dialog_title_text;
	/**
	 * Read from customer storage in initData; the value "10D" is the one case that turns on
	 * recheck and shows the review dialog.
	 */
	private String freezeStatus;
	/**
	 * The "APP" default is overwritten in initData by the stored value. Any other stored value,
	 * including a missing one, makes each !"APP".equals(source) check treat the account as a
	 * non-APP account.
	 */
	private String source = "APP";
	/**
	 * Set to true only in initData and never cleared here. While true, the detail, consume,
	 * repayment, balance and customer-info entries show the review toast instead of opening.
	 */
	private boolean recheck  =false;
	
	/**
	 * The same list instance is handed to the banner. Each successful reply clears and refills it,
	 * so the banner shows the latest set of URLs.
	 */
	private List urlList = new ArrayList<String> ();
	
	@ViewById
	TextView tv_title_des;
	@ViewById
	ConvenientBanner viewPager; 
	@ViewById
	ImageView iv_notification;
	@ViewById
	ImageView ll_tradelist;//交易明细
	@ViewById
	ImageView ll_customerinfo;//商户信息
	
	/**
	 * Null until initData assigns the hosting activity. The network callbacks, the web views and
	 * some intents use it instead of calling getActivity().
	 */
	private	FragmentActivity context;
	
	/**
	 * The loop runs i = 1, 2, 3, so it resolves the names yfqd_qidong1 to yfqd_qidong3 against
	 * R.drawable through ViewUtils.getResId and appends their ids in that order.
	 */
	private void initBenDiPic() {
		//本地展示的图片
		for (int i = 1; i< 4; i++) { 
			localImages.add(ViewUtils.getResId("yfqd_qidong" + i, R.drawable.class));
		}
	}
	private void initPic() {
		requestPic();
	}
	/**
	 * Builds a request map keyed by field number, turns it into a URL with Constant.getUrl and
	 * fetches it asynchronously. The reply then fills urlList and rebuilds the banner pages.
	 */
	private void requestPic() {
		
		//请求参数
		HashMap<Integer, String> requestData = new HashMap<Integer, String>();
		// Field 3 carries the operation code and field 59 the client version.
		requestData.put(3, "190108");// 请求操作码

		requestData.put(59, Constant.VERSION);// 版本号
		// The code for field 64 is computed from the map as filled so far, so it must be added
		// last; a field added after this call would not be covered by it.
		requestData.put(64, Constant.getMacData(requestData));// 报文鉴别码

		// 发送请求
		String url = Constant.getUrl(requestData);
		
		OkHttpUtils.getAsyn(context, url, false, new OkHttpUtils.ResultCallback<String>() {

			// Errors, including a cancelled call, leave the banner as it was.
			@Override
			public void onError(Request request, Exception e) {
				//超时，断网，服务器异常
				if ("Canceled".equals(e.getMessage())) {
				}
			}

			@Override
			public void onResponse(String response) {
				L.d("","response=="+response);
				//获取服务端返回信息
				if (TextUtils.isEmpty(response)) {
					// An empty reply only shows a toast, and the banner keeps its previous pages.
					ViewUtils.makeToast(context, "服务连接异常，正在重试，请稍后", 1500);
					return;
				}
				org.json.JSONObject json;
				try {
					json = new org.json.JSONObject(response);
					// getString throws JSONException when key "39" is missing; the catch below
					// only prints the trace, so a malformed reply changes nothing on screen.
					String result = json.getString("39");
					// Only result "00" updates the banner; any other code is ignored without a
					// message.
					if ("00".equals(result)) {
						if (urlList!=null  && urlList.size()>0) {
							// Clearing first keeps a repeated reply from appending duplicate
							// pages.
							urlList.clear();
						}
						// Key "57" holds a JSON array encoded as a string. Each element's "url" is
						// appended in order, so a reply of [{"url":"a"},{"url":"b"}] yields two
						// pages, a then b. An element without "url" throws, leaving the list
						// partly filled.
						String lists = json.getString("57");
						JSONArray jsonArray = new JSONArray(lists);
						for(int i =0;i<jsonArray.length();i++){  
							org.json.JSONObject item = (org.json.JSONObject) jsonArray.get(i); 
							String url=item.getString("url");
							urlList.add(url);
						}  
		//图片展示
						viewPager.setPages(
				                new CBViewHolderCreator<NetworkImageHolderView>() {
				                    @Override
				                    public NetworkImageHolderView createHolder() {
				                        return new NetworkImageHolderView();
				                    }
				                }, urlList)
				                
				                //设置两个点图片作为翻页指示器
				                 .setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused});
					} 
				 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	
	}

	
	
	//初始化方法
		@AfterViews
		void initData(){
			// Runs once the annotated views are injected, so the view fields are usable here.
			// context is taken first because the dialog, the request and the callbacks below
			// depend on it.
			context = getActivity();

			tv_title_des.setVisibility(View.VISIBLE);
			ll_tradelist.setVisibility(View.VISIBLE);
			ll_customerinfo.setVisibility(View.VISIBLE);
			
			//信息重新提交审核中时弹出提示框
			freezeStatus = StorageCustomerInfo02Util.getInfo("freezeStatus",
					getActivity());
			// The review dialog is shown before the banner request starts. recheck stays set for
			// the rest of this fragment's life.
			if ("10D".equals(freezeStatus)) {
				recheck = true;
				checkDialog();
			}
			initPic();

		
			// Read here so that every click, which can only come after this method, sees the
			// stored source.
			source = StorageCustomerInfo02Util.getInfo("source", getActivity());
			
	
			
			//通知显示对话框
			String newNotificationId = StorageAppInfoUtil.getInfo("newNotificationId", getActivity());
			// Only a stored newest-notification id is looked up. If several rows share that id,
			// the first is used, and the prompt appears only if that row is still unread.
			if (!TextUtils.isEmpty(newNotificationId)) {
				List<NotificationData> notificationDatas = DataSupport.where("notificationId = ?", newNotificationId).find(NotificationData.class);
				if (notificationDatas.size()>0) {
					final NotificationData notificationData = notificationDatas.get(0);
					//是否已读 false 是未读
					if (!notificationData.isNotificationIsRead()) {
						ViewUtils.showChoseDialog02(getActivity(), true,"查看新的公告", "先不看了", "查看",new ViewUtils.OnChoseDialogClickCallback() {
							
							@Override
							public void clickOk() {
								// The detail screen receives the notification's title, id and
								// content as extras. Nothing here marks the row as read.
								Intent intent = new Intent(getActivity(), NotificationDetailActivity_.class);
								//传递title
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
		 * Builds a one-button dialog from a custom layout and hides the right button. Touching
		 * outside does not close it, so only the left button can dismiss it.
		 */
		private void checkDialog(){
			checkDialog = new Dialog(getActivity(), R.style.MyProgressDialog);
			checkDialog.setContentView(R.layout.chose_dialog_upload);
			checkDialog.setCanceledOnTouchOutside(false);
			dialog_confirmBt = (Button) checkDialog.findViewById(R.id.left_bt);
			Button dialog_cancleBt = (Button) checkDialog.findViewById(R.id.right_bt);
			dialog_cancleBt.setVisibility(View.GONE);
			dialog_title_text = (TextView) checkDialog.findViewById(R.id.title_text);
			dialog_title_text.setText("您的信息已经重新提交，我们正在加紧审核，请稍侯");
			dialog_confirmBt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String dialog_confirmBt_des = dialog_confirmBt.getText().toString();
					// Dismissal depends on the left button's label, which comes from the layout:
					// only the text 确定 closes the dialog, and any other label leaves it open.
					if ("确定".equals(dialog_confirmBt_des)) {
						checkDialog.dismiss();
					}
				}
			});
			checkDialog.show();
		}
		
		@Override
		public void onResume() {
			// Auto-turning starts every time the fragment resumes, with a 3000 ms interval, and
			// onPause stops it to match.
			super.onResume();
			//开始轮播
			viewPager.startTurning(3000);
			List<NotificationData> notificationDataList = DataSupport.findAll(NotificationData.class);
			// The icon is reset to "no new" first and switches to "have new" at the first unread
			// row; the loop then stops. With three rows where only the second is unread, two rows
			// are checked and the icon shows new messages.
			iv_notification.setBackgroundResource(R.drawable.no_new_msg);
			for (int i = 0; i < notificationDataList.size(); i++) {
				if (!notificationDataList.get(i).isNotificationIsRead()) {
					iv_notification.setBackgroundResource(R.drawable.have_new_msg);
					break;
				}
			}
		}
		
		@Override
		public void onPause() {
			super.onPause();
			//停止翻页
			viewPager.stopTurning();
		}
	
	
	
	@Click({
		R.id.ll_xinYongShenQing,//信用卡-办理卡
		R.id.ll_jishangVip,//理财
		R.id.ll_rongtongbao,//融通宝
		
		R.id.ll_oprate_declar,//可疑交易声明
		R.id.ll_transfer,
		R.id.ll_jipiao,
		R.id.ll_lvyou,//定制游
		
		R.id.ll_phonechongzhi,
		R.id.ll_shuidianmei,
		R.id.ll_cardchongzhi,
		R.id.ll_creditrepay,
		R.id.ll_realtime,//实时明细
		R.id.ll_tradelist,//交易明细
		R.id.setting,	//设置
		R.id.ll_gdmsk,//我的收款
		R.id.ll_consume,//消费
		R.id.ll_kuaijie,//快捷支付
		R.id.ll_daiHuan,//微信
		R.id.ll_jiaoche,//支付宝
		R.id.ll_improve,//信用卡还款
		R.id.ll_querybalance,//余额查询
		R.id.ll_xyksq,//信用卡申请
		R.id.ll_dianping,//点评
		R.id.ll_customerinfo,//商户信息
		R.id.ll_tuangou,//团购
		R.id.ll_notification,//公告

	})
	
	public void onClick(View v) {
		// A tap that isFastDoubleClick reports as too soon after the last one is dropped before
		// any branch runs.
		if (CommonUtils.isFastDoubleClick()) {
			return;
		}
		Intent intent;
		int id = v.getId();
		// Read once per click and shared by the consume, wallet, balance and trade-list branches.
		// An empty value means no fee rate has been configured.
		final String feilv = StorageCustomerInfoUtil.getInfo("feilv", getActivity());
		switch (id) {
		case R.id.ll_xinYongShenQing://信用卡-办理卡
			// Opens an in-app web view whose menu labels come from local string resources instead
			// of the library defaults.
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
		case R.id.ll_rongtongbao://融通宝
			ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1000);
			break;
		case R.id.ll_oprate_declar://可疑交易声明
			// Only APP-source accounts reach the declaration screen; any other source gets a
			// toast.
			if (!"APP".equals(source)) {
				ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1500);
				return;
			}
			startActivity(new Intent(getActivity(), InstructionsAct_.class));
			ViewUtils.overridePendingTransitionCome(getActivity());
			break;
		case R.id.ll_transfer:
			ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1000);
			break;
		case R.id.ll_jipiao:
			ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1000);
			break;
		case R.id.ll_lvyou://定制游
			ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1000);
			break;
			
			
			
		case R.id.ll_phonechongzhi:
			ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1000);
			break;
		case R.id.ll_shuidianmei:
			ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1000);
			break;
		case R.id.ll_cardchongzhi:
			ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1000);
			break;
		case R.id.ll_creditrepay:
			ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1000);
			break;
			
			
			
		case R.id.ll_realtime://实时明细
			if (recheck) {
				ViewUtils.makeToast(getActivity(), "您的信息已经重新提交，我们正在加紧审核，请稍侯", 1500);
				return;
			}
			intent = new Intent();
			intent.setClass(getActivity(), RealTimeActivity.class);
			startActivity(intent);
			ViewUtils.overridePendingTransitionCome(getActivity());
			break;
		case R.id.ll_tradelist://交易明细
			if (recheck) {
				ViewUtils.makeToast(getActivity(), "您的信息已经重新提交，我们正在加紧审核，请稍侯", 1500);
				return;
			}
			// For the trade list, the review check comes before the fee-rate check. The source
			// then picks the screen: non-APP accounts get QueryOldActivity and APP accounts get
			// QueryActivity.
			if (TextUtils.isEmpty(feilv)) {
				ViewUtils.makeToast(getActivity(), "请联系客服设置交易费率", 1500);
				return;
			}
			intent = new Intent();
			//非APP来源用户
			if (!"APP".equals(source)) {
				intent.setClass(getActivity(), QueryOldActivity.class);
			}else {
				intent.setClass(getActivity(), QueryActivity.class);
			}
			startActivity(intent);
			ViewUtils.overridePendingTransitionCome(getActivity());
			break;
		case R.id.setting://设置
			// SettingActivity is the host's "mine" tab (a fragment), so the icon switches to it.
			((RadioGroup) getActivity().findViewById(R.id.rgs)).check(R.id.rb_mine);
			break;
		case R.id.ll_gdmsk://我的收款
			queryErWeiMa();
			break;
		case R.id.ll_consume://消费
			// Consume checks run in this order: fee rate, then review state, then source, then
			// complete customer details. The first failure shows its message and stops.
			if (TextUtils.isEmpty(feilv)) {
				ViewUtils.makeToast(getActivity(), "请联系客服设置交易费率", 1500);
				return;
			}
			if (recheck) {
				ViewUtils.makeToast(getActivity(), "您的信息已经重新提交，我们正在加紧审核，请稍侯", 1500);
				return;
			}
			//非APP来源用户
			if (!"APP".equals(source)) {
				ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1500);
				return;
			}
			
			if (!checkCustomerInfoComplete()) {
				// When details are incomplete, a prompt is shown with no callback, and the swipe
				// screen is not opened.
				ViewUtils.showChoseDialog(getActivity(),true,"请先进入商户信息进行实名认证",8, null);
				return;
			}
			Intent intent_consume = new Intent();
			intent_consume.setClass(getActivity(), SwipeActivity_.class);
			
			intent_consume.putExtra("tradetype","consume");
			intent_consume.putExtra("feeRate",feilv);
			// Consume passes the stored fee rate along with a fixed top fee rate of "0".
			intent_consume.putExtra("topFeeRate","0");
			startActivity(intent_consume);
			ViewUtils.overridePendingTransitionCome(getActivity());
			break;
			
		case R.id.ll_kuaijie://快捷支付
			// Quick pay opens with no gating at all.
			Intent intent_kuaijie = new Intent(getActivity(), KuaiJieZhiFuActivity_.class);
			startActivity(intent_kuaijie);
			ViewUtils.overridePendingTransitionCome(getActivity());
			break;
		case R.id.ll_daiHuan://微信
			// No fee-rate, recheck or source check applies to this entry or the next one; tradetype
			// and the stored fee rate are passed.
			Intent intent_weixin = new Intent();
			intent_weixin.setClass(context, SwipeActivity_.class);
			intent_weixin.putExtra("tradetype","weixin");
			intent_weixin.putExtra("feeRate",feilv);
			startActivity(intent_weixin);
			
			break;
		case R.id.ll_jiaoche://支付宝
			Intent intent_zhifubao = new Intent();
			intent_zhifubao.setClass(context, SwipeActivity_.class);
			intent_zhifubao.putExtra("tradetype","zhifubao");
			intent_zhifubao.putExtra("feeRate",feilv);
			startActivity(intent_zhifubao);
			break;
		case R.id.ll_improve://信用卡还款
			// Repayment is gated only by the review state.
			if (recheck) {
				ViewUtils.makeToast(getActivity(), "您的信息已经重新提交，我们正在加紧审核，请稍侯", 1500);
				return;
			}
			intent = new Intent();
			intent.setClass(getActivity(), BindCardListActivity_.class);
			startActivity(intent);
			ViewUtils.overridePendingTransitionCome(getActivity());
			break;
		case R.id.ll_querybalance://余额查询
			// Balance query uses the same gates as consume, except the fee rate, then picks a
			// card-reader screen from the stored terminal type.
			if (recheck) {
				ViewUtils.makeToast(getActivity(), "您的信息已经重新提交，我们正在加紧审核，请稍侯", 1500);
				return;
			}
			//非APP来源用户
			if (!"APP".equals(source)) {
				ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1500);
				return;
			}
			if (!checkCustomerInfoComplete()) {
				ViewUtils.showChoseDialog(getActivity(),true,"请先进入商户信息进行实名认证",8, null);
				return;
			}
			Intent intent_querybalance = new Intent();
			// 读取终端参数
			String terminal_type = StorageAppInfoUtil.getInfo("terminal_type", getActivity());
			String bluetooth_address = StorageAppInfoUtil.getInfo("bluetooth_address", getActivity());
			String mName = StorageAppInfoUtil.getInfo("mName", getActivity());
			// 蓝牙地址为空时跳转至地址选择界面
			if ("1".equals(terminal_type)) {
				if(TextUtils.isEmpty(bluetooth_address)){
					intent_querybalance.setClass(getActivity(), BluetoothSelectActivity_.class);
				}else{
					intent_querybalance.setClass(getActivity(),
							SwipeWaitBluetoothActivity_.class);
					intent_querybalance.putExtra("blue_address",
							bluetooth_address);
				} 
			}else if (("2").equals(terminal_type)){
				intent_querybalance.setClass(getActivity(),
						SwipeWaitHuiXingActivity_.class);
			}else if (("3").equals(terminal_type)){
				intent_querybalance.setClass(getActivity(),
						SwipeWaitMoFangActivity_.class);
			}else if (("4").equals(terminal_type)){
				intent_querybalance.setClass(getActivity(),
						SwipeWaitZhongCiBlueActivity_.class);
			}else if (("5").equals(terminal_type)){
				if(TextUtils.isEmpty(bluetooth_address)){
					intent_querybalance.setClass(getActivity(), BluetoothSelectActivity_.class);
				}else{
					intent_querybalance.setClass(getActivity(),
							SwipeWaitMoFangBlueActivity_.class);
					intent_querybalance.putExtra("blue_address",
							bluetooth_address);
				}
				
			}else if (("6").equals(terminal_type)){
				if(TextUtils.isEmpty(bluetooth_address)){
					intent_querybalance.setClass(getActivity(), BluetoothSelectActivity_.class);
				}else{
					intent_querybalance.setClass(getActivity(),
							SwipeWaitYiFengBlueActivity_.class);
					intent_querybalance.putExtra("blue_address",
							bluetooth_address);
				}
				
			}else if (("7").equals(terminal_type)){
				if(TextUtils.isEmpty(bluetooth_address)){
					intent_querybalance.setClass(getActivity(), BluetoothSelectActivity_.class);
				}else{
					intent_querybalance.setClass(getActivity(),
							SwipeWaitXinNuoBlueActivity_.class);//新诺o2o支付
					intent_querybalance.putExtra("blue_address",
							bluetooth_address);
					// Type 7 is the only branch that also forwards the stored mName.
					intent_querybalance.putExtra("mName",
							mName);
				}
			}else if (("8").equals(terminal_type)){
				//bbpos
				intent_querybalance.setClass(getActivity(),
						SwipeWaitBBPoseBuleActivity_.class);
			}else if (("9").equals(terminal_type)){
				//bbpos
				intent_querybalance.setClass(getActivity(),
						SwipeWaitBBPoseActivity_.class);
				
			}else if (("10").equals(terminal_type)){
				intent_querybalance.setClass(getActivity(),
						SwipeWaitXinLianDaActivity_.class);	
				
			}else if (("11").equals(terminal_type)){//摩方2.0刷卡
				if(TextUtils.isEmpty(bluetooth_address)){
					intent_querybalance.setClass(getActivity(), BluetoothSelectActivity_.class);
				}else{
					//跳入摩方二代  
					intent_querybalance.setClass(getActivity(),
							SwipeWaitMoFangBlueNoKeyActivity_.class);
					intent_querybalance.putExtra("blue_address",
							bluetooth_address);
				}
			}else if (("12").equals(terminal_type)){
				//扫码终端需要系统版本高于18
				int osVersion=Integer.valueOf(android.os.Build.VERSION.SDK);
		        if(osVersion>18){
		        	 intent_querybalance.setClass(getActivity(),
			                  ScanActivity.class);
		        }else{
		        	Toast.makeText(getActivity(), "暂不支持当前系统版本", Toast.LENGTH_LONG).show();
		        	return;
		        }
				
			}else if (("15").equals(terminal_type)){
				if(TextUtils.isEmpty(bluetooth_address)){
					intent_querybalance.setClass(getActivity(), BluetoothSelectActivity_.class);
				}else{
					intent_querybalance.setClass(getActivity(),
							SwipeWaitAnFuBlueNoKeyActivity_.class);
					intent_querybalance.putExtra("blue_address",
							bluetooth_address);
				}
			}else if (("16").equals(terminal_type)){
				if(TextUtils.isEmpty(bluetooth_address)){
					intent_querybalance.setClass(getActivity(), BluetoothSelectActivity_.class);
				}else{
					intent_querybalance.setClass(getActivity(),
							SwipeWaitAnFuBlueActivity_.class);
					intent_querybalance.putExtra("blue_address",
							bluetooth_address);
				}
			}else {
				// 其他终端进入默认刷卡界面
				intent_querybalance.setClass(getActivity(),
						SwipeWaitActivity.class);
			}
	
			// Whichever screen was chosen, including the Bluetooth selection screen, receives the
			// querybalance trade type and the fee rate.
			intent_querybalance.putExtra("tradetype","querybalance");
			intent_querybalance.putExtra("feeRate",feilv);
			startActivity(intent_querybalance);
			ViewUtils.overridePendingTransitionCome(getActivity());
			break;
		case R.id.ll_xyksq://信用卡申请
			ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1000);
			break;
		case R.id.ll_dianping://点评
			ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1000);
			break;
		case R.id.ll_tuangou://团购
			ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1000);
			break;
		case R.id.ll_customerinfo://商户信息
			if (recheck) {
				ViewUtils.makeToast(getActivity(), "您的信息已经重新提交，我们正在加紧审核，请稍侯", 1500);
				return;
			}
			//非APP来源用户
			if (!"APP".equals(source)) {
				ViewUtils.makeToast(getActivity(), "暂未开放，敬请期待", 1500);
				return;
			}
			Intent intent_customerinfo = new Intent(getActivity(), CustomerinfoActivity.class);
			// The customer-info screen is told whether the bank account and all three images are
			// already stored.
			intent_customerinfo.putExtra("isInfoComplete", checkCustomerInfoComplete());
			startActivity(intent_customerinfo);
			ViewUtils.overridePendingTransitionCome(getActivity());
			break;
		
		case R.id.ll_notification://通知
			// The notification list opens without any gating.
			startActivity(new Intent(getActivity(), NotificationListActivity_.class));
			ViewUtils.overridePendingTransitionCome(getActivity());
			break;

		default:
			break;
		}
	}
	
	// 查询二维码路径
	private void queryErWeiMa() {
		// Asks the server for the merchant's payment code URL and, on success, opens the code
		// screen with that URL and the stored fee rate.
		HashMap<Integer, String> requestData = new HashMap<Integer, String>();
		
		String phone = StorageCustomerInfo02Util.getInfo("phone", context);
		
		// Field 0 is the request type, field 3 the operation code and field 42 the stored customer
		// number. Field 64 is added last for the same reason as in requestPic.
		requestData.put(0, "0700");// 请求类型
		requestData.put(3, "190110");// 请求操作码
		requestData.put(42, StorageCustomerInfoUtil.getInfo("customerNum", context));//用户编号
		
		
		requestData.put(59, Constant.VERSION);// 版本号
		requestData.put(64, Constant.getMacData(requestData));// 报文鉴别码

		// 发送请求
		String url = Constant.getUrl(requestData);
		
		OkHttpUtils.getAsyn(context, url, true, new OkHttpUtils.ResultCallback<String>() {

			@Override
			public void onError(Request request, Exception e) {
				//超时，断网，服务器异常
				if ("Canceled".equals(e.getMessage())) {
				}
			}

			@Override
			public void onResponse(String response) {
				L.d(TAG,"response=="+response);
				//获取服务端返回信息
				if (TextUtils.isEmpty(response)) {
					ViewUtils.makeToast(context, "服务连接异常，正在重试，请稍后", 1500);
					return;
				}
				org.json.JSONObject json;
				try {
					json = new org.json.JSONObject(response);
					String result = json.getString("39");
					
					if ("00".equals(result)) {
						// Key "61" holds the payment URL; an empty value gets a retry toast. A
						// missing key throws and is only logged, so the user sees nothing.
						String pay_url = json.getString("61");
						if(!TextUtils.isEmpty(pay_url)){
							Intent intent=new Intent();
							intent.setClass(context,WoDeSysErWeiMaActivity_.class);
							intent.putExtra("pay_url", pay_url);
							intent.putExtra("feeRate", StorageCustomerInfoUtil.getInfo("feilv", context));
							startActivity(intent);
						}else{
							 ViewUtils.makeToast(context, "获取二维码失败，请重试", 1000);
						}
						
					}else{
						// Non-"00" codes are turned into text by MyApplication.getErrorHint. When
						// no hint exists, the raw code is appended to 系统异常, so a code "A1" with no
						// hint shows 系统异常A1.
						String resultValue = MyApplication.getErrorHint(result);
						if (TextUtils.isEmpty(resultValue)) {
							ViewUtils.makeToast(context, "系统异常" + result, 1500);
						}else{
							ViewUtils.makeToast(context, resultValue, 1500);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	
	}
	

	/*
	 * 查询是否可用，成功后进入微信交易
	 */
	@SuppressWarnings("unused")
	private void isUseCard() {
		// Sends the phone number in field 1 with its own operation code. On result "00" it opens
		// SwipeActivity_ in weixin mode with no fee rate; other codes are shown the same way as in
		// queryErWeiMa.
		HashMap<Integer, String> requestData = new HashMap<Integer, String>();
		
		String phone = StorageCustomerInfo02Util.getInfo("phone", context);
		
		requestData.put(1, phone);// 手机号
		requestData.put(0, "0700");// 请求类型
		requestData.put(3, "190097");// 请求操作码
		requestData.put(59, Constant.VERSION);// 版本号
		requestData.put(64, Constant.getMacData(requestData));// 报文鉴别码

		// 发送请求
		String url = Constant.getUrl(requestData);
		
		OkHttpUtils.getAsyn(context, url, true, new OkHttpUtils.ResultCallback<String>() {

			@Override
			public void onError(Request request, Exception e) {
				//超时，断网，服务器异常
				if ("Canceled".equals(e.getMessage())) {
				}
			}

			@Override
			public void onResponse(String response) {
				L.d(TAG,"response=="+response);
				//获取服务端返回信息
				if (TextUtils.isEmpty(response)) {
					ViewUtils.makeToast(context, "服务连接异常，正在重试，请稍后", 1500);
					return;
				}
				org.json.JSONObject json;
				try {
					json = new org.json.JSONObject(response);
					String result = json.getString("39");
					
					if ("00".equals(result)) {
						Intent intent = new Intent();
						intent.setClass(context, SwipeActivity_.class);
						intent.putExtra("tradetype","weixin");
						startActivity(intent);
					}else{
						String resultValue = MyApplication.getErrorHint(result);
						if (TextUtils.isEmpty(resultValue)) {
							ViewUtils.makeToast(context, "系统异常" + result, 1500);
						}else{
							ViewUtils.makeToast(context, resultValue, 1500);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	}	

	
	private boolean checkCustomerInfoComplete() {
		// Also stores the bank account in the bankAccount field as a side effect of the check.
		bankAccount = StorageCustomerInfo02Util.getInfo("bankAccount", getActivity());
		//检查照片是否都已上传
	
		String infoImageUrl_10M = StorageCustomerInfo02Util.getInfo("infoImageUrl_10M", getActivity());
		String infoImageUrl_10E = StorageCustomerInfo02Util.getInfo("infoImageUrl_10E", getActivity());
		String infoImageUrl_10K = StorageCustomerInfo02Util.getInfo("infoImageUrl_10K", getActivity());

		// True only when the bank account and all three image URLs are non-empty. Three URLs with
		// an empty bank account still give false.
		return !TextUtils.isEmpty(bankAccount) && !TextUtils.isEmpty(infoImageUrl_10M) && !TextUtils.isEmpty(infoImageUrl_10E) && !TextUtils.isEmpty(infoImageUrl_10K);
	}
	
	@Override
	public void onItemClick(int position) {
	}
	
    /**
     * Both startScroll overloads replace the caller's duration with mDuration, so each scroll
     * lasts the same time (1500 ms unless setmDuration changes it) whatever duration was asked
     * for. A new value applies only to scrolls started after the call.
     */
    public class FixedSpeedScroller extends Scroller {
        private int mDuration = 1500;

        public FixedSpeedScroller(Context context, AccelerateInterpolator accelerateInterpolator) {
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

        public void setmDuration(int time) {
            mDuration = time;
        }

        public int getmDuration() {
            return mDuration;
        }
    }
    
    
    /**
     * Keeps the indicator in step with the pager. On each selection it resets the previously
     * focused dot and focuses the new one, so moving from page 0 to page 2 sets dots[0] to normal,
     * dots[2] to focused, and remembers 2 for the next change.
     */
    class MyPageChangeListener implements ViewPager.OnPageChangeListener {
    	//之前被选中的位置
		private int oldPosition = 0; 
		@Override
		public void onPageSelected(int position) {
			currentItem = position;
			//这个方法是在选中的时候调用
			dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);//让之前的点设置为默认状态
			dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			oldPosition = position;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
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


}
