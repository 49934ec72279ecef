/*
 * Background copier of recorder files to phone storage. recorderUrl builds each file's HTTP
 * address. downloadAll copies the path list and loops over it on one new thread: targetFile picks
 * each destination, download fetches it through one shared OkHttpClient, and gallery saves get a
 * media-scan broadcast. Failures are counted rather than fatal, and one toast on the main thread
 * reports the result. download stages each file in a .tmp file that is renamed into place only
 * when complete.
 */
package com.selvonia.app.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.baselibrary.utils.AbToastUtil;
import com.selvonia.app.api.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Copies recorder files (paths as the recorder lists them) to the phone over HTTP.
 */
public class DownloadFile {

    /** The URL of a recorder file: the recorder's address (read at each call) plus the trimmed path. */
    public static String recorderUrl(String path) {
        return "http://" + Constants.JTD_HOST + path.trim();
    }

    /**
     * One client for all downloads, so its connection pool is shared across calls and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Downloads the videos on a background thread. flag 1 = to the app's video folder,
     * 0 = to the gallery (DCIM/Camera, then a media scan). One toast when all are done.
     */
    public static void DownloadMore(Context context, List<String> paths, int flag) {
        downloadAll(context, paths, flag, "video");
    }

    static void downloadAll(Context context, List<String> paths, final int flag, final String kind) {
        // The application context is kept so the worker thread and the final toast do not hold on
        // to the calling activity.
        final Context app = context.getApplicationContext();
        // A copy: the caller keeps changing its selection list.
        final List<String> list = new ArrayList<>(paths);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Counts failed files; one failure does not stop the remaining paths.
                int failed = 0;
                for (String path : list) {
                    try {
                        File file = targetFile(app, flag, kind, path);
                        download(recorderUrl(path), file);
                        if (flag == 0) {
                            scanFile(app, file);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed++;
                    }
                }
                // flag picks the prefix and failed picks the suffix; e.g. 2 failures with flag 0
                // give "保存" + "失败" + 2 + "个".
                final String msg = (flag == 1 ? "下载" : "保存") + (failed == 0 ? "成功" : "失败" + failed + "个");
                // Toasts must run on the main thread, so the result is posted there from the
                // worker.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AbToastUtil.showToast(app, msg);
                    }
                });
            }
        }).start();
    }

    /**
     * The local file for a recorder path: flag 1 = SDPath/package/kind/name, else SDPath/DCIM/Camera/name.
     * The folder is created.
     */
    static File targetFile(Context context, int flag, String kind, String path) {
        String dir = SDPathUtils.getSDPath(context) + File.separator
                + (flag == 1 ? context.getPackageName() + File.separator + kind : "DCIM" + File.separator + "Camera");
        File folder = new File(dir);
        // The mkdirs result is ignored: an existing folder is fine, and a folder that cannot be
        // made makes the later write fail with an IOException.
        folder.mkdirs();
        path = path.trim();
        // The file name is the part after the last slash, e.g. "/DCIM/x/v1.mp4 " gives "v1.mp4".
        return new File(folder, path.substring(path.lastIndexOf("/") + 1));
    }

    static void scanFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // Asks the media scanner to index the new file so it shows up in the gallery.
        intent.setData(Uri.fromFile(file));
        context.sendBroadcast(intent);
    }

    /** Writes to a .tmp file first, so a half-done download never shows up as downloaded. */
    private static void download(String url, File file) throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            // A non-2xx code or a missing body counts as a failure for this file in downloadAll's
            // loop.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                // Streams in 8 KB chunks, so a whole video is never held in memory.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, including a runtime one from the client, removes the partial .tmp and
            // is rethrown as an IOException so that the loop counts it.
            tmp.delete();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        // renameTo reports failure by returning false rather than throwing; the .tmp is then
        // removed and the file counted as failed.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("cannot write " + file);
        }
    }
}
