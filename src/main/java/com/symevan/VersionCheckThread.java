/*
 * Checks on a background thread whether a newer version exists for the given app id and version,
 * and only then posts an UpdateCheckTask to the UI handler.
 */
package com.symevan;

import android.content.Context;
import android.os.Handler;

import com.symevan.utils.VersionUtils;

/**
 * 检测新版本线程
 *
 */
public final class VersionCheckThread extends Thread {
    private final Handler uiHandler;
    private final String appId;
    private final String appVersion;
    private final Context context;

    public VersionCheckThread(Context context, String appId, String appVersion, Handler uiHandler) {
        this.context = context;
        this.appId = appId;
        this.appVersion = appVersion;
        this.uiHandler = uiHandler;
    }

    public void run() {

        if (VersionUtils.isUpdateAvailable(context, appId, appVersion)) {
            // The task is posted only when the latest version code is positive and the update info
            // is non-null and non-empty, so an incomplete answer shows nothing.
            if (VersionUtils.getLatestVersionCode() > 0
                    && VersionUtils.getLatestUpdateInfo() != null
                    && !"".equals(VersionUtils.getLatestUpdateInfo())) {
                uiHandler.post(new UpdateCheckTask(this,context));
            }
        }

    }
}
