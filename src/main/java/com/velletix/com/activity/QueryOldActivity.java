package com.velletix.com.activity;

/**
 * 交易查询（同 QueryActivity）
 */
public class QueryOldActivity extends QueryActivity {
}
