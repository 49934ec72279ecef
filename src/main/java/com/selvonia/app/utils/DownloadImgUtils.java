/*
 * Turns recorder photos into files on the phone. A list of paths is handed whole to DownloadFile.
 * A bitmap already in memory is encoded here into the file that DownloadFile.targetFile picks from
 * the flag and the recorder path. Only the gallery case runs a media scan, and the flag also
 * chooses whether the toasts use download wording or save wording.
 */
package com.selvonia.app.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.baselibrary.utils.AbToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Saves recorder photos on the phone: flag 1 = the app's image folder, 0 = the gallery.
 */
public class DownloadImgUtils {

    /** Downloads the photos on a background thread, like DownloadFile.DownloadMore. */
    public static void saveMoreImage(Context context, List<String> paths, int flag) {
        DownloadFile.downloadAll(context, paths, flag, "image");
    }

    /**
     * Writes an already loaded photo as JPEG, named like the recorder path. With share the
     * saved photo is then to be sent from WeChat, which is opened.
     */
    public static void saveImageToGallery(Context context, Bitmap bitmap, int flag, String path, boolean share) {
        File file = DownloadFile.targetFile(context, flag, "image", path);
        // JPEG at quality 100; try-with-resources closes the stream even when compress or the
        // write throws.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            AbToastUtil.showToast(context, flag == 1 ? "下载失败" : "保存失败");
            // Returning here skips the media scan and the share, so a failed write is never
            // announced to the gallery.
            return;
        }
        if (flag == 0) {
            DownloadFile.scanFile(context, file);
        }
        if (!share) {
            AbToastUtil.showToast(context, flag == 1 ? "下载成功" : "保存成功");
            return;
        }
        // The launch intent is null when that package is not installed. It carries no file, so the
        // user picks the saved photo inside the opened app.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
        if (intent != null) {
            AbToastUtil.showToast(context, "已保存到相册,去分享吧");
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "没有安装微信", Toast.LENGTH_LONG).show();
        }
    }
}
