package me.cytafen.customer.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import me.cytafen.customer.util.SpUtils;

/**
 * Installs a finished download only when its id equals the one stored under "reference" and it
 * succeeded.
 */
public class UpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // A missing extra gives -1, while an unset preference gives 0. So an intent without an id
        // never matches.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        long reference = (Long) SpUtils.get(context, "reference", 0L);
        if (downloadId == reference){
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri apk = downloadManager.getUriForDownloadedFile(downloadId);
            // A failed download has no file, so there is nothing to install.
            if (apk == null) {
                return;
            }
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(apk, "application/vnd.android.package-archive");
            // NEW_TASK is required because the install screen is started from a receiver context.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(install);
        }
    }
}
