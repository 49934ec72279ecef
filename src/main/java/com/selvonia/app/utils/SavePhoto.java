/*
 * Wraps a context to write a bitmap as a full-quality JPEG into the file that
 * DownloadFile.targetFile picks for flag 0, the flag DownloadImgUtils uses for the gallery, then
 * runs a media scan on it.
 */
package com.selvonia.app.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves a picture into the phone's gallery (DCIM/Camera).
 */
public class SavePhoto {

    private final Context context;

    public SavePhoto(Context context) {
        this.context = context;
    }

    /** Writes name.jpg and asks the media scanner to list it; false when it could not be written. */
    public boolean saveBitmap(Bitmap bitmap, String name) {
        File file = DownloadFile.targetFile(context, 0, null, name + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            // The scan is skipped on failure. Exceptions from targetFile itself are not caught
            // here and reach the caller.
            return false;
        }
        DownloadFile.scanFile(context, file);
        return true;
    }
}
