/*
 * A started service that fetches one APK with OkHttp on a worker thread, under a notification
 * whose bar moves with each whole percent. The Builder packs the URL, the folder and the
 * notification defaults into the start intent, and onStartCommand lets only one download run at a
 * time. On success the progress notification becomes a tap-to-install one and the installer opens
 * at once; on failure the partial file is deleted and a failure notification is shown. All
 * notifications share one ID, so each replaces the last.
 */
package com.selvonia.app.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.FileProvider;

import com.selvonia.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the new APK with a progress notification, then hands it to the package installer.
 * Start it with {@code UpdateService.Builder.create(url)...build(context)}.
 */
public class UpdateService extends Service {

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_DIR = "store_dir";
    private static final String EXTRA_SUCCESS_FLAG = "success_flag";
    private static final String EXTRA_ERROR_FLAG = "error_flag";
    private static final String CHANNEL = "base_update";
    private static final int NOTIFY_ID = 0x5e1;

    /**
     * Set on the main thread in onStartCommand and cleared by the worker thread, hence volatile.
     */
    private volatile boolean downloading;

    public static class Builder {
        private final String url;
        private String storeDir = "update";
        private int successFlag = Notification.DEFAULT_SOUND;
        private int errorFlag = Notification.DEFAULT_SOUND;

        private Builder(String url) {
            this.url = url;
        }

        public static Builder create(String url) {
            return new Builder(url);
        }

        /** Directory, relative to the app's external files dir, that receives the APK. */
        public Builder setStoreDir(String storeDir) {
            this.storeDir = storeDir;
            return this;
        }

        /** Notification defaults (Notification.DEFAULT_*, -1 = all) of the "download finished" notification. */
        public Builder setDownloadSuccessNotificationFlag(int flag) {
            successFlag = flag;
            return this;
        }

        public Builder setDownloadErrorNotificationFlag(int flag) {
            errorFlag = flag;
            return this;
        }

        /** Starts the download service. */
        public Builder build(Context context) {
            Intent intent = new Intent(context, UpdateService.class)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_DIR, storeDir)
                    .putExtra(EXTRA_SUCCESS_FLAG, successFlag)
                    .putExtra(EXTRA_ERROR_FLAG, errorFlag);
            // Returns the builder, so calling build again sends another start, which
            // onStartCommand drops while a download runs.
            context.startService(intent);
            return this;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A null intent is skipped, and so is any start that comes while a download runs; that
        // request's URL is dropped, not queued.
        if (intent == null || downloading) {
            return START_NOT_STICKY;
        }
        downloading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(intent);
                // Cleared before stopSelf so that a later start can begin. stopSelf(startId) stops
                // the service only if no newer start has arrived.
                downloading = false;
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void download(Intent intent) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        File base = getExternalFilesDir(null);
        // Falls back to internal storage when external storage is unavailable. The folder from the
        // intent is resolved under that base and created below.
        File dir = new File(base != null ? base : getFilesDir(), intent.getStringExtra(EXTRA_DIR));
        // A fixed name, so each download overwrites the previous APK.
        File apk = new File(dir, "update.apk");
        Notification.Builder progress = builder(nm).setContentTitle(getString(R.string.downloading_apk))
                .setOngoing(true).setProgress(100, 0, false);
        nm.notify(NOTIFY_ID, progress.build());
        try {
            dir.mkdirs();
            Request request = new Request.Builder().url(intent.getStringExtra(EXTRA_URL)).build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("HTTP " + response.code());
                }
                // contentLength is -1 when the server sends no length; the total > 0 test below
                // then leaves the bar at 0.
                long total = body.contentLength();
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buf = new byte[8192];
                    long done = 0;
                    int percent = 0;
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                        done += n;
                        // Notifies only when the whole percent rises. With a total of 5,000,000
                        // bytes, 8,192 bytes give 819,200 / 5,000,000 = 0 and no update, while
                        // 50,000 bytes give 1. done * 100 is a long, so large files do not
                        // overflow.
                        if (total > 0 && done * 100 / total > percent) {
                            percent = (int) (done * 100 / total);
                            nm.notify(NOTIFY_ID, progress.setProgress(100, percent, false).setContentText(percent + "%").build());
                        }
                    }
                }
            }
            // Still inside the try, so an exception from FileProvider, such as no provider for
            // this authority, ends in the failure path and deletes the APK.
            Intent install = installIntent(apk);
            PendingIntent pi = PendingIntent.getActivity(this, 0, install,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            nm.notify(NOTIFY_ID, builder(nm).setContentTitle("下载完成，点击安装").setContentIntent(pi).setAutoCancel(true)
                    .setDefaults(intent.getIntExtra(EXTRA_SUCCESS_FLAG, 0)).build());
            // If starting the installer throws, the catch below deletes the APK and the failure
            // notification replaces the finished one.
            startActivity(install);
        } catch (Exception e) {
            // Also reached for a non-success HTTP status, which is thrown as an IOException above.
            apk.delete();
            nm.notify(NOTIFY_ID, builder(nm).setContentTitle("新版本下载失败").setAutoCancel(true)
                    .setDefaults(intent.getIntExtra(EXTRA_ERROR_FLAG, 0)).build());
        }
    }

    /** Installer intent for the APK; from Android 7 the file goes through the app's FileProvider. */
    private Intent installIntent(File apk) {
        Uri uri = Build.VERSION.SDK_INT >= 24
                ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk) : Uri.fromFile(apk);
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @SuppressWarnings("deprecation")
    private Notification.Builder builder(NotificationManager nm) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists does not duplicate it, so this runs on every
            // call. From API 26 the channel's settings govern sound, so setDefaults has effect
            // only below that.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "版本更新", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.mipmap.ic_launcher);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
