/*
 * Posted to the UI handler to run VersionUtils.checkForUpdates with the stored context, logging
 * any exception instead of letting it escape.
 */
package com.symevan;

import android.content.Context;
import android.util.Log;

import com.symevan.utils.VersionUtils;

	/**
	 * 更新任务
	 *
	 */
	final class UpdateCheckTask implements Runnable {
		
		private final Context context;
		
		UpdateCheckTask(VersionCheckThread t, Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			try {
				VersionUtils.checkForUpdates(context);
			} catch (Exception e) {
				// Display an error if something goes wrong.
				Log.e("VersionUtils",
						"On checkForUpdates " + e.getLocalizedMessage());
			}

		}

}
