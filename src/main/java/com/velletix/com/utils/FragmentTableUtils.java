/*
 * Switches fragments from a RadioGroup. The constructor adds the first fragment and registers
 * itself as the group's listener. Each check change maps the checked button to a fragment index,
 * hides the old fragment, and shows or adds the new one. currentTab records which fragment is
 * showing.
 */
package com.velletix.com.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

/**
 * 底部标签切换：先显示第一个 Fragment，第 i 个单选按钮选中时显示第 i 个 Fragment
 */
public class FragmentTableUtils implements RadioGroup.OnCheckedChangeListener {
	private FragmentActivity activity;
	private FragmentManager fragmentManager;
	private List<Fragment> fragments;
	private int containerId;
	private RadioGroup rgs;
	private int currentTab;

	public FragmentTableUtils(FragmentActivity activity, FragmentManager fragmentManager, List<Fragment> fragments,
			int containerId, RadioGroup rgs) {
		this.activity = activity;
		this.fragmentManager = fragmentManager;
		this.fragments = fragments;
		this.containerId = containerId;
		this.rgs = rgs;
		fragmentManager.beginTransaction().add(containerId, fragments.get(0)).commit();
		rgs.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int index = 0;
		// Only RadioButton children are counted. With children [RadioButton, divider,
		// RadioButton], checking the third child shows fragment 1.
		for (int i = 0; i < rgs.getChildCount(); i++) {
			View child = rgs.getChildAt(i);
			if (!(child instanceof RadioButton)) {
				continue;
			}
			if (child.getId() == checkedId) {
				showTab(index);
				return;
			}
			index++;
		}
	}

	private void showTab(int index) {
		// Re-selecting the current tab, a button beyond the fragment list, or a finishing activity
		// changes nothing.
		if (index == currentTab || index >= fragments.size() || activity.isFinishing()) {
			return;
		}
		// 之前提交的切换先执行完，isAdded() 才准确
		fragmentManager.executePendingTransactions();
		Fragment fragment = fragments.get(index);
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// Hiding instead of replacing keeps each added fragment and its views alive between
		// switches.
		ft.hide(fragments.get(currentTab));
		if (fragment.isAdded()) {
			ft.show(fragment);
		} else {
			ft.add(containerId, fragment);
		}
		// Allows switching after the activity state was saved, where a plain commit would throw.
		ft.commitAllowingStateLoss();
		currentTab = index;
	}
}
