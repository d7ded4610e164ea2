/*
 * Implements the card reader's CommunicationListener with every callback empty, so errors,
 * timeouts, messages and waits for card, PIN or IC operation are received and ignored.
 */
package com.velletix.com.model;

import com.itron.protol.android.CommunicationListener;

/**
 * 银行刷卡机的回调
 * 
 * */
public class ITCommunicationCallBack implements CommunicationListener {

	@Override
	public void onError(int code, String message) {

	}

	@Override
	public void onICWaitingOper() {

	}

	@Override
	public void onShowMessage(String message) {

	}

	@Override
	public void onTimeout() {

	}

	@Override
	public void onWaitingOper() {

	}

	@Override
	public void onWaitingPin() {

	}

	@Override
	public void onWaitingcard() {

	}

}
