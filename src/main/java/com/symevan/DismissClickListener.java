/*
 * Dialog button listener that only dismisses the dialog, whichever button was pressed.
 */
package com.symevan;

import android.content.DialogInterface;

/**
 * 取消框监听
 * 
 */
public final class DismissClickListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
