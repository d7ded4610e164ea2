/*
 * Shows a static statement screen that only sets its title and handles the back row.
 */
package com.velletix.com.activity;

import android.widget.TextView;

import com.velletix.com.R;
import com.velletix.com.utils.ViewUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 操作声明（文字在布局中，取自字符串资源）。
 */
@EActivity(R.layout.activity_instructions)
public class InstructionsAct extends BaseActivity {
	@ViewById
	TextView tv_title_des;

	@AfterViews
	void init() {
		tv_title_des.setText("操作声明");
	}

	@Click(R.id.ll_back)
	void back() {
		// Back goes through ViewUtils.overridePendingTransitionBack, as in the other screens.
		ViewUtils.overridePendingTransitionBack(this);
	}
}
