/*
 * Asks the user about a new version and, if they accept, queues its download with the system
 * DownloadManager. offerUpdate shows the choice and calls downloadApk, which names the download
 * after the version and saves the returned download id through SpUtils.
 */
package me.cytafen.customer.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

/**
 * Downloads a new version of the app through DownloadManager. The download id is stored under
 * "reference", where UpdateReceiver looks for it to install the finished file.
 */
public class ApkDownloader {

    /**
     * Offers a new version, as the start and the "check for update" row do: 现在升级 downloads it,
     * 稍后升级 closes the offer.
     */
    public static void offerUpdate(final Context context, final String appName, final String appUrl, String appLog) {
        new MaterialDialog.Builder(context).theme(Theme.LIGHT).title("发现新版本,是否更新").content("版本：" + appName + "\n" + appLog).positiveText("现在升级").negativeText("稍后升级").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                // Declining does nothing beyond the dialog's default handling.
                super.onNegative(dialog);
            }

            @Override
            public void onPositive(MaterialDialog confirmDialog) {
                super.onPositive(confirmDialog);
                // appName holds the version label here, and downloadApk uses it as the version in
                // its title and file name.
                ApkDownloader.downloadApk(context, appUrl, appName);
                Toast.makeText(context, "新版本开始下载", Toast.LENGTH_SHORT).show();
            }
        }).show();
    }

    public static void downloadApk(Context context, String url, String appVersion) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        String appName = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        // The notification title is the app's label, a space, then the version.
        request.setTitle(appName + " " + appVersion);
        // The APK MIME type lets the system recognise the finished file as an installable package.
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file goes into the app's own external Downloads folder as update_ plus the version
        // plus .apk; version 2.1 gives update_2.1.apk.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS,
                "update_" + appVersion + ".apk");
        // enqueue only queues the request and returns at once with the id of this download.
        long reference = downloadManager.enqueue(request);
        SpUtils.put(context, "reference", reference);
    }
}
