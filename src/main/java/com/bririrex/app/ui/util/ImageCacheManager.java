/*
 * Sets up the application's shared file, disk and image caches and the Volley ImageLoader once. It
 * publishes them as static fields that other code reads after initCaches has run.
 */
package com.bririrex.app.ui.util;

import com.android.volley.toolbox.ImageLoader;
import com.beltetix.filecache.DiskCache;
import com.beltetix.filecache.FileCache;
import com.beltetix.filecache.FileCacheConfig;
import com.beltetix.filecache.ImageCache;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.network.wifi.PathConfig;

import java.util.HashMap;

public class ImageCacheManager {
    public static FileCache fileCache;

    // 磁盘缓存
    public static DiskCache diskCache;

    // 图片缓存
    public static ImageCache imageCache;
    public static ImageLoader imageLoader;

    private static boolean initialized = false;

    private static HashMap<String,Object> objectCache = new HashMap<String,Object>();
    private static HashMap<String,Double> doubleCache = new HashMap<String,Double>();

    /**
     * Guarded by the initialized flag, so repeated calls do nothing. The flag is set before the
     * work, so an exception part-way is not retried on a later call. FileCacheConfig.init must run
     * before getInstance and before imageLoader is read.
     */
    public static void initCaches() {
        if (initialized) {
            return;
        }

        initialized = true;
        // 文件缓存
        FileCacheConfig.init(VApplication.getContext());
        fileCache = FileCache.getInstance();

        diskCache = new DiskCache(PathConfig.diskCacheDir, 100);

        imageCache = new ImageCache(PathConfig.imageCacheDir);
        imageLoader = FileCacheConfig.imageLoader;
    }
}
