/*
 * Encodes a bitmap as a full-quality JPEG into the app's cache directory and returns the file. A
 * write failure reaches the caller as an IOException.
 */
package com.selvonia.app.utils;

import android.graphics.Bitmap;

import com.selvonia.app.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtils {

    /**
     * Writes the bitmap as JPEG into the app's cache folder (it is only kept for an upload).
     */
    public static File saveFile(Bitmap bitmap, String fileName) throws IOException {
        // The name is used as given under the cache directory, so reusing a name overwrites the
        // earlier file.
        File file = new File(App.getContext().getCacheDir(), fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }
}
