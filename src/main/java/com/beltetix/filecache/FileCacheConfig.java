/*
 * Sets up, once per process, the context the file caches use and a Volley image loader backed by
 * an ImageCache in the "images" folder under the cache folder.
 */
package com.beltetix.filecache;

import android.content.Context;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.File;

/**
 * Starts the file caches once for the app: the context they keep their folders in, and Volley's
 * image loader with an {@link ImageCache} under the app's cache folder.
 */
public class FileCacheConfig {
    public static Context context;
    public static ImageLoader imageLoader;

    public static synchronized void init(Context context) {
        // The loader doubles as the done flag: later calls change nothing, even when they pass
        // another context.
        if (imageLoader != null) {
            return;
        }
        // Keeping the application context means these statics hold no activity.
        FileCacheConfig.context = context.getApplicationContext();
        String imageDir = new File(context.getCacheDir(), "images").getPath();
        imageLoader = new ImageLoader(Volley.newRequestQueue(FileCacheConfig.context), new ImageCache(imageDir));
    }
}
