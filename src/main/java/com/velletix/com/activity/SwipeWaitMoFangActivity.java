package com.velletix.com.activity;

import org.androidannotations.annotations.EActivity;

/**
 * 刷卡等待界面（读卡器 SDK 不在本工程中，同 SwipeWaitActivity）
 */
@EActivity
public class SwipeWaitMoFangActivity extends SwipeWaitActivity {
}
