/*
 * Shows the app version screen: once the layout's views are bound, init writes the version name
 * from CommonUtils into tv_version, sets the title text and hides the notification and
 * customer-info icons.
 */
package com.velletix.com.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velletix.com.R;
import com.velletix.com.utils.CommonUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Description:版本信息
 */
@EActivity(R.layout.activity_ver)
public class VerActivity extends BaseActivity {

    @ViewById ImageView iv_notification;
    @ViewById ImageView ll_customerinfo;
    @ViewById ImageView setting;
    @ViewById TextView tv_title_des;
    @ViewById TextView tv_version;
    @AfterViews
    void init(){
        tv_version.setText(CommonUtils.getAppVersionName(this));
        tv_title_des.setText("版本信息");
        // Both icons are set to GONE, so they take no layout space rather than leaving blank gaps.
        iv_notification.setVisibility(View.GONE);
        ll_customerinfo.setVisibility(View.GONE);
    }


}
