package com.velletix.com.activity;

import org.androidannotations.annotations.EActivity;

/**
 * 刷卡等待界面（读卡器 SDK 接入前，同 SwipeWaitActivity）
 */
@EActivity
public class SwipeWaitXinNuoBlueActivity extends SwipeWaitActivity {
}
