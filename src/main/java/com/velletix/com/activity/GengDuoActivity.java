/*
 * Shows a grid of tiles where each tile opens a fixed web page in a FinestWebView in-app browser
 * titled with a fixed label. One tile only shows a toast, and the back tile closes the screen.
 * After the views are bound, init sets the header text. The click method then dispatches on the
 * view id and passes a title and url to webLoad, which builds the browser from the shared context
 * field.
 */
package com.velletix.com.activity;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.thefinestartist.finestwebview.FinestWebView;
import com.velletix.com.R;
import com.velletix.com.utils.ViewUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_geng_duo)
public class GengDuoActivity extends BaseActivity{
    @ViewById
    LinearLayout ll_back;
    @ViewById
	TextView tv_title_des;
	/**
	 * Holds the activity itself so webLoad can hand it to the builder; it is set when the object
	 * is constructed, so it is ready before any click.
	 */
	Context context = this;
    /**
     * Runs once the annotated view fields are injected, so tv_title_des is non-null here.
     */
    @AfterViews
    void init(){
        tv_title_des.setText("更多");

    }
	/**
	 * One handler serves every listed id; an id with no matching case below falls through the
	 * switch and does nothing.
	 */
	@Click({R.id.ll_xinyongkashenqing, R.id.ll_daikuan, R.id.ll_licai, R.id.ll_chepiaoyuding,
			R.id.ll_shoujijiaofei, R.id.ll_zhengxin, R.id.ll_baike, R.id.ll_qiche, R.id.ll_huochepiao,
			R.id.ll_feijipiao, R.id.ll_jiudian, R.id.ll_yangguangshangcheng, R.id.ll_huiyuan,R.id.ll_back,R.id.ll_zhengxin})
	void click(View v){
		switch (v.getId()){
			case R.id.ll_back:
				finish();
				break;
			case R.id.ll_xinyongkashenqing:
				webLoad("信用卡申请","http://m.51credit.com/mp/kaku/");
				break;
			case R.id.ll_daikuan:
				webLoad("贷款", "http://dk.iucsh.cn/");
				break;
			case R.id.ll_licai:
				webLoad("理财", "http://mobile.coinvs.com/?time=1474721134300&from=singlemessage&isappinstalled=1");
				break;
			case R.id.ll_chepiaoyuding:
				webLoad("车票预订", "http://m.ctrip.com/webapp/train/home/index?pop");
				break;
			case R.id.ll_shoujijiaofei:
				webLoad("手机缴费", "https://life.baifubao.com/sj?channel_no=CHF1000002");
				break;
			// This tile opens no page and only shows a toast for 1000.
			case R.id.ll_zhengxin:
				ViewUtils.makeToast(GengDuoActivity.this, "暂未开放，敬请期待", 1000);
				break;
			case R.id.ll_baike:
				webLoad("百科工具", "http://www.911cha.com");
				break;
			case R.id.ll_qiche:
				webLoad("汽车票", "http://m.ctrip.com/webapp/bus/?utmsource=bustoh5");
				break;
			case R.id.ll_huochepiao:
				webLoad("火车票", "http://m.ctrip.com/webapp/train/v2/index.html?popup=close&hiderecommapp=1&allianceid=30613&sid=791815#!/index");
				break;
			case R.id.ll_feijipiao:
				webLoad("飞机票", "https://touch.qunar.com/h5/flight/?bd_source=sogouSEM&kwid=36713571&cooperate=sogou");
				break;
			case R.id.ll_jiudian:
				webLoad("酒店预订", "http://m.booking.com/index.zh.html?aid=383420;label=baidu-index-Hotels-80-GdgiYCIu3hTHDVMGVfvIbA-10099721745&utm_source=baidu&utm_medium=cpc&utm_term=GdgiYCIu3hTHDVMGVfvIbA&utm_campaign=Chinese_ZH-XX");
				break;
			case R.id.ll_yangguangshangcheng:
				webLoad("阳光商城", "http://m.vip.mall-shop.example");
				break;
			case R.id.ll_huiyuan:
				webLoad("会员登录", "http://vip.member-pay.example");
				break;
		}
	}
	/**
	 * Hides the url bar (size 0) and the open-with, copy-link, refresh and share menu items, and
	 * enables JavaScript and zoom controls. Because updateTitleFromHtml is false, the given title
	 * stays for the whole visit instead of following the page. The string resources supply the
	 * labels the browser's menu and copy notice use, and show(url) starts it.
	 */
	void webLoad(String title, String url){
		new FinestWebView.Builder(context).titleDefault(title).showUrl(false).urlSize(0)
				.showMenuOpenWith(false).showMenuCopyLink(false).showMenuRefresh(false)
				.showMenuShareVia(false).updateTitleFromHtml(false).webViewBuiltInZoomControls(true)
				.webViewJavaScriptEnabled(true).webViewDisplayZoomControls(true).stringResCopiedToClipboard(R.string.fuzhichenggong)
				.stringResRefresh(R.string.shuaxin).stringResShareVia(R.string.fenxiang).stringResCopyLink(R.string.fuzhilianjie)
				.stringResOpenWith(R.string.liulanqidakai).show(url);
	}
}
