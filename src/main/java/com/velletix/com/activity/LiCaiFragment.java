/*
 * Shows the "more" tab: it sets the title, hides the settings and notification icons, shows the
 * hotline number, and opens GengDuoActivity_ when the more-services row is tapped.
 */
package com.velletix.com.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velletix.com.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment (R.layout.fragment_licai)
public class LiCaiFragment extends Fragment {

	@ViewById TextView tv_title_des;
	@ViewById ImageView setting;
	@ViewById ImageView iv_notification;
	@ViewById TextView tv_phone;
	
	@AfterViews
	void init(){
		tv_title_des.setText("更多");
		// These header icons come from the shared layout and have no use on this tab.
		setting.setVisibility(View.GONE);
		iv_notification.setVisibility(View.GONE);
		// The number is read from the service_number string resource, so changing the hotline
		// needs no code change.
		tv_phone.setText("热线电话："+getString(R.string.service_number));
	}

	// 更多服务
	@Click(R.id.ll_gengduo)
	void gengDuo(){
		startActivity(new Intent(getActivity(), GengDuoActivity_.class));
	}
	
}
