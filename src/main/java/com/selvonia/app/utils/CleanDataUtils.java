/*
 * Static helpers that walk the internal and external cache directories. One sums file sizes
 * recursively and formats the total; the other deletes every entry below each directory but keeps
 * the directories themselves. A null directory, which getExternalCacheDir returns when external
 * storage is unavailable, counts as empty.
 */
package com.selvonia.app.utils;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * Size and clearing of the app's cache (internal and external cache dirs).
 */
public class CleanDataUtils {

    /** Total size of the caches, e.g. "12KB", "3.25MB". */
    public static String getTotalCacheSize(Context context) throws Exception {
        long size = getSize(context.getCacheDir()) + getSize(context.getExternalCacheDir());
        if (size < 1024 * 1024) {
            // Integer division truncates: 1536 bytes show as "1KB", and anything under 1024 bytes
            // as "0KB".
            return size / 1024 + "KB";
        }
        if (size < 1024L * 1024 * 1024) {
            // E.g. 3407872 bytes is 3.25 × 1048576 and shows as "3.25MB"; Locale.US keeps the
            // decimal point a dot.
            return String.format(Locale.US, "%.2fMB", size / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.2fGB", size / (1024.0 * 1024 * 1024));
    }

    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    /** Deletes what dir holds, keeping dir itself. */
    static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Children are deleted first, since File.delete removes only an empty directory; for a
            // plain file listFiles returns null and the recursion stops.
            deleteContents(file);
            file.delete();
        }
    }

    private static long getSize(File file) {
        if (file == null) {
            return 0;
        }
        File[] files = file.listFiles();
        if (files == null) {
            // A null listing means a plain file or an entry that cannot be listed, so its length
            // is used.
            return file.length();
        }
        long size = 0;
        for (File child : files) {
            size += getSize(child);
        }
        return size;
    }
}
