/*
 * Builds the "mine" tab. After the views are injected, init sets the title, hides the back button,
 * shows the app version and routes the clickable rows to this fragment's single onClick, which
 * picks a target by view id. Most rows open another activity, some followed by ViewUtils' entry
 * transition. The service row opens a dialog that dials the number shown in it, and the exit row
 * finishes the host activity before calling ActivityManager.exit().
 */
package com.velletix.com.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velletix.com.R;
import com.velletix.com.Zxing.CaptureActivity;
import com.velletix.com.utils.ActivityManager;
import com.velletix.com.utils.CommonUtils;
import com.velletix.com.utils.ViewUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

// Setting: 设置页面
@EFragment(R.layout.settings)
public class SettingActivity extends Fragment implements View.OnClickListener{
    @ViewById
    TextView phonenum;
    @ViewById
    TextView tv_version;
    @ViewById
    RelativeLayout rl_caozuoshuming;
    @ViewById
    RelativeLayout rl_update;
    @ViewById
    RelativeLayout rl_modifypwd;
    @ViewById
    RelativeLayout rl_setting_terminal;
    @ViewById
    RelativeLayout rl_callservice;
    @ViewById
    RelativeLayout rl_about_us;
    @ViewById
    RelativeLayout rl_shaoyishao;

    @ViewById
    LinearLayout ll_back;
    @ViewById
    TextView tv_title_des;

    @AfterViews
    void init() {
        ll_back.setVisibility(View.GONE);
        tv_title_des.setText("我的");
        rl_callservice.setOnClickListener(this);
        rl_update.setOnClickListener(this);
        rl_modifypwd.setOnClickListener(this);
        rl_setting_terminal.setOnClickListener(this);
        rl_caozuoshuming.setOnClickListener(this);
        tv_version.setText(CommonUtils.getAppVersionName(getActivity()));
        rl_about_us.setOnClickListener(this);
        rl_shaoyishao.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each of the seven rows registered in init matches exactly one branch of this if/else
        // chain.
        int id = v.getId();
        if (id == R.id.rl_callservice) {//客服热线
            showCallServerDialog(getActivity());

        } else if (id == R.id.rl_update) {//检查更新
            startActivity(new Intent(getContext(), VerActivity_.class));
            ViewUtils.overridePendingTransitionCome(getActivity());
        } else if (id == R.id.rl_about_us) {//关于我们
            startActivity(new Intent(getContext(), VerActivity_.class));
        } else if (id == R.id.rl_shaoyishao) {//扫一扫
            Intent intent = new Intent(getActivity(), CaptureActivity.class);
            // Started for a result under request code 100, so the scanner's answer can be told
            // apart from other requests.
            startActivityForResult(intent, 100);
        } else if (id == R.id.rl_setting_terminal) {
            startActivity(new Intent(getContext(), SelectTerminalActivity_.class));
            ViewUtils.overridePendingTransitionCome(getActivity());
        } else if (id == R.id.rl_caozuoshuming) {
            ViewUtils.makeToast(getActivity(), "即将上线", 1000);
        } else if (id == R.id.rl_modifypwd) {//修改密码
            Intent intent_setting = new Intent();
            intent_setting.setClass(getActivity(), ModifyPwdActivity.class);
            startActivity(intent_setting);
            ViewUtils.overridePendingTransitionCome(getActivity());
        }
    }


    //添加拨打客服电话对话框
    private void showCallServerDialog(Activity activity) {
        // Outside touches are disabled below, so the dialog closes through its two buttons or a
        // cancel, not by tapping beside it.
        final Dialog mydialog = new Dialog(activity, R.style.MyProgressDialog);
        mydialog.setContentView(R.layout.callserver_dialog);
        mydialog.setCanceledOnTouchOutside(false);
        // Reassigns the phonenum field to the number view inside the dialog, so the confirm
        // handler reads the number the dialog shows rather than one from the fragment layout.
        phonenum = (TextView) mydialog.findViewById(R.id.phonenum);
        Button confirmBt = (Button) mydialog.findViewById(R.id.left_bt);
        Button cancleBt = (Button) mydialog.findViewById(R.id.right_bt);

        confirmBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isFastDoubleClick filters a repeated tap, so one confirm starts one call.
                if (!CommonUtils.isFastDoubleClick()) {
                    mydialog.dismiss();
                    // Dashes are stripped before the tel: URI is built, e.g. a shown
                    // "400-123-4567" becomes tel:4001234567. ACTION_CALL dials directly and needs
                    // the CALL_PHONE permission.
                    String serviceNumber = phonenum.getText().toString().replace("-", "");
                    Intent phoneIntent = new Intent("android.intent.action.CALL",
                            Uri.parse("tel:" + serviceNumber));
                    //启动
                    startActivity(phoneIntent);
                }
            }
        });
        cancleBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mydialog.dismiss();
            }
        });
        mydialog.show();
    }

    @Click(R.id.rl_exit)
    public void saveExit(View v) {
        // Finishes the hosting activity, then hands over to ActivityManager.exit().
        getActivity().finish();
        ActivityManager.exit();
    }



}
