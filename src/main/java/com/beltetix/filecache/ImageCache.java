/*
 * Serves bitmaps to Volley from two levels: memory first, then PNG files on disk. A disk hit also
 * fills memory, and every write goes to both levels.
 */
package com.beltetix.filecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.beltetix.filecache.util.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Volley's image cache: the images in memory (an eighth of the heap), and each one also as a PNG
 * in a disk cache (100 MB) in the folder given, so that they outlive the process.
 */
public class ImageCache implements ImageLoader.ImageCache {
    private final DiskCache disk;
    private final LruCache<String, Bitmap> memory;

    public ImageCache(String dir) {
        disk = new DiskCache(dir, 100);
        // sizeOf returns bytes, so the limit is in bytes too: a 256 MB heap allows 32 MB of
        // bitmaps.
        memory = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    @Override
    public Bitmap getBitmap(String url) {
        Bitmap bitmap = memory.get(url);
        if (bitmap == null) {
            // This is null when the disk cache has no entry for the URL. A hit also makes that
            // file the most recently used on disk.
            File file = disk.get(url);
            FileInputStream in = null;
            try {
                in = file == null ? null : new FileInputStream(file);
                // A file that does not decode leaves bitmap null, so the caller gets a miss and
                // memory is not filled.
                if (in != null && (bitmap = BitmapFactory.decodeStream(in)) != null) {
                    memory.put(url, bitmap);
                }
            } catch (IOException e) {
                // not on disk after all
            } finally {
                CommonUtils.closeQuietly(in);
            }
        }
        return bitmap;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        // Memory is filled first, so later getBitmap calls hit even if the disk write below fails.
        memory.put(url, bitmap);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect and a reloaded bitmap has the
        // same pixels.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        try {
            disk.put(url, out.toByteArray());
        } catch (IOException e) {
            // kept in memory only
        }
    }
}
