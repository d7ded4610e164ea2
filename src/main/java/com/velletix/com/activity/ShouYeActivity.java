/*
 * Hosts the main tabbed screen. init fills a list of five fragment pages, passes it with the radio
 * group rgs to FragmentTableUtils, and uses the stored "fenxiang" flag to decide whether the
 * distribution tab button shows. The activity registers with EventBus in init and unregisters in
 * onDestroy; in between, a posted ShareInfo opens a bottom share sheet whose buttons call a share
 * helper with fenxiangUrl. Each helper starts a share through the share library with
 * umShareListener as its callback, and onActivityResult forwards results to UMShareAPI. A back
 * press exits only when it comes within three seconds of the previous one.
 */
package com.velletix.com.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.utils.Log;
import com.velletix.com.R;
import com.velletix.com.common.ShareInfo;
import com.velletix.com.utils.ActivityManager;
import com.velletix.com.utils.FragmentTableUtils;
import com.velletix.com.utils.StorageCustomerInfo02Util;
import com.velletix.com.utils.ViewUtils;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@EActivity(R.layout.activity_shou_ye)
public class ShouYeActivity extends BaseActivity {
    @ViewById
    RadioGroup rgs;
    @ViewById
    TextView tv_title_des;
    @ViewById
    RadioButton lc_rb;
    ArrayList<Fragment> fragments = new ArrayList<>();
    private String fenxiangUrl;
    private UMWeb umWeb;
    /**
     * Time of the last back press that showed the exit hint. It starts at 0, so the first press
     * always shows the hint.
     */
    private long firstime;

    @AfterViews
    void init() {
        String fenxiang = StorageCustomerInfo02Util.getInfo("fenxiang", this);
        // Only "10B" hides the button and only "10A" shows it. Any other value, including nothing
        // stored, leaves the visibility set by the layout.
        if ("10B".equals(fenxiang)) {
            lc_rb.setVisibility(View.GONE);
        }else if ("10A".equals(fenxiang)){
            lc_rb.setVisibility(View.VISIBLE);
        }
        // This registration is matched by the unregister in onDestroy, and onShareInfo can only
        // run while it is in place.
        EventBus.getDefault().register(this);
        // Pages in the order handed to FragmentTableUtils, one per radio button of rgs: home,
        // distribution (lc_rb), account, more, mine.
        fragments.add(new StartActivity_());
        fragments.add(new WoDeFenXiangActivity_());
        fragments.add(new ZhangHuFragment_());
        fragments.add(new LiCaiFragment_());
        fragments.add(new SettingActivity_());
        String phone = StorageCustomerInfo02Util.getInfo("phone", context);
        // Built once here and reused by every share helper, so a phone stored later is picked up
        // only when init runs again.
        fenxiangUrl = "http://203.0.113.10:1586/hatchet-yfqd/distributionMobileRegister.jhtml?phone=" + phone;
        // The instance is not kept. It is built only for the wiring its constructor does with rgs
        // and the container R.id.start_fragment.
        new FragmentTableUtils(this, getSupportFragmentManager(), fragments, R.id.start_fragment, rgs);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 监听返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long secondtime = System.currentTimeMillis();
            // Worked example: presses at 10,000 ms and 12,000 ms give 2,000, which is not over
            // 3000, so the second press exits. A second press at 13,500 ms instead gives 3,500,
            // shows the hint again and resets firstime.
            if (secondtime - firstime > 3000) {
                Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
                firstime = System.currentTimeMillis();
                // Returning true consumes this press so the activity does not close.
                return true;
            } else {
                finish();
                ActivityManager.exit();
                // System.exit ends the process, so on this path the super call below is never
                // reached.
                System.exit(0);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareInfo(final ShareInfo shareInfo) {
        Dialog dialog = ViewUtils.fenXiangDialog(context, new ViewUtils.DialogFenXiangClickListener() {
            @Override
            public void weiXinListener() {
                weiXinFenXiang(ShouYeActivity.this, fenxiangUrl, "欢迎注册云富钱袋！");
            }

            @Override
            public void pengYouQuanListener() {
                pengyouquanFenXiang(ShouYeActivity.this, fenxiangUrl, "欢迎注册云富钱袋！");
            }

            @Override
            public void qqListener() {
                qqFenXiang(ShouYeActivity.this, fenxiangUrl, "欢迎注册云富钱袋！");
            }


            @Override
            public void weiBoListener() {

            }

            @Override
            public void kongJianListener() {
                kongJianFenXiang(ShouYeActivity.this,fenxiangUrl, "欢迎注册云富钱袋！");
            }
        });
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.choujiang_dialog_animstyle); //添加动画
        WindowManager.LayoutParams p = window.getAttributes();  //获取对话框当前的参数值
        //这句就是设置dialog横向满屏了。
        WindowManager m = context.getWindowManager();
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        // With BOTTOM gravity and full screen width, the sheet sits along the bottom edge. The
        // edited params take effect only through the setAttributes call that follows.
        p.width = d.getWidth();    //宽度设置为屏幕
        p.gravity = Gravity.BOTTOM;
        window.setAttributes(p);  //设置生效
        dialog.show();  //显示对话框
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops EventBus from keeping and calling this destroyed activity.
        EventBus.getDefault().unregister(this);
    }


    /**
     * Each share helper builds a fresh UMWeb with the same title, thumb and description, and only
     * the platform differs. context is cast to Activity, which is why callers pass
     * ShouYeActivity.this.
     */
    void weiXinFenXiang(Context context, String url, String title) {
        //调用分享代码
        umWeb = new UMWeb(url);
        umWeb.setTitle(title);
        umWeb.setThumb(new UMImage(this, R.drawable.ic_launcher));
        umWeb.setDescription("欢迎注册云富钱袋！");

        new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN)//传入平台
                .setCallback(umShareListener)//回调监听器
                .withMedia(umWeb)
                .share();
    }

    void pengyouquanFenXiang(Context context, String url, String title) {
        umWeb = new UMWeb(url);
        umWeb.setTitle(title);
        umWeb.setThumb(new UMImage(this, R.drawable.ic_launcher));
        umWeb.setDescription("欢迎注册云富钱袋！");
        new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)//传入平台
                .setCallback(umShareListener)//回调监听器
                .withMedia(umWeb)
                .share();
    }

    void qqFenXiang(Context context, String url, String title) {
        umWeb = new UMWeb(url);
        umWeb.setTitle(title);
        umWeb.setThumb(new UMImage(this, R.drawable.ic_launcher));
        umWeb.setDescription("欢迎注册云富钱袋！");
        new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.QQ)//传入平台
                .setCallback(umShareListener)//回调监听器
                .withMedia(umWeb)
                .share();
    }
    void kongJianFenXiang(Context context, String url, String title) {
        umWeb = new UMWeb(url);
        umWeb.setTitle(title);
        umWeb.setThumb(new UMImage(this, R.drawable.ic_launcher));
        umWeb.setDescription("欢迎注册云富钱袋！");
        new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.QZONE)//传入平台
                .setCallback(umShareListener)//回调监听器
                .withMedia(umWeb)
                .share();//执行分享
    }
    /**
     * Initialized when the activity is constructed, before any share helper can run, so
     * setCallback never gets null even though the field is declared below the helpers.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat", "platform" + platform);
            // WEIXIN_FAVORITE is picked out by enum name, so a save-to-favorites result shows a
            // "saved" toast instead of the "shared" one.
            if (platform.name().equals("WEIXIN_FAVORITE")) {
                Toast.makeText(context, " 收藏成功啦", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, " 分享成功啦", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(context, " 分享失败啦", Toast.LENGTH_SHORT).show();
            // t may be null, so its message is logged only when present.
            if (t != null) {
                Log.d("throw", "throw:" + t.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(context, " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result on to the share library, so it can complete shares that come back
        // through an activity result and report them to umShareListener.
        UMShareAPI.get(context).onActivityResult(requestCode, resultCode, data);
        Log.d("result", "onActivityResult");

    }
}
