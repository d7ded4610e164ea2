/*
 * Handles the update dialog's button by dismissing the dialog and then fetching the new version.
 * When external storage is mounted it downloads the APK through VersionUtils; otherwise it opens
 * the download URL in a viewer app through ACTION_VIEW.
 */
package com.symevan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.symevan.utils.VersionUtils;

/** 更新对话框监听器
 *
 */
public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {
    private final Context context;
    public UpdateDialogClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            VersionUtils.downloadApk(context);
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Built the same way as the URL the download thread fetches, from the latest update
            // info passed through buildDownloadUrl.
            String downloadUrl = VersionUtils.getLatestUpdateInfo();
            downloadUrl = VersionUtils.buildDownloadUrl(downloadUrl);
            Uri content_url = Uri.parse(downloadUrl);
            intent.setData(content_url);
            context.startActivity(intent);
        }
    }
}
