package me.cytafen.customer.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

/**
 * Downloads a new version of the app through DownloadManager. The download id is stored under
 * "reference", where UpdateReceiver looks for it to install the finished file.
 */
public class ApkDownloader {

    public static void downloadApk(Context context, String url, String appVersion) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        String appName = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        request.setTitle(appName + " " + appVersion);
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS,
                "update_" + appVersion + ".apk");
        long reference = downloadManager.enqueue(request);
        SpUtils.put(context, "reference", reference);
    }
}
