package com.velletix.com.activity;

/**
 * 扫码终端的等待界面（同 SwipeWaitActivity）
 */
public class ScanActivity extends SwipeWaitActivity {
}
