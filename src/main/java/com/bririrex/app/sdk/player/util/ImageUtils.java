/*
 * Saves a Bitmap to a file, making the parent folders first and choosing the format by the name's
 * ending.
 */
package com.bririrex.app.sdk.player.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtils {

    /** Writes the bitmap to path, PNG for a .png name and JPEG otherwise; false on failure. */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            // A failed mkdirs shows up as the FileOutputStream failing, which returns false.
            file.getParentFile().mkdirs();
        }
        // Lower-cased so ".PNG" also selects PNG.
        boolean png = path.toLowerCase().endsWith(".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality of 95; try-with-resources closes the stream
            // on every path.
            return bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            return false;
        }
    }
}
