/*
 * Lazily makes one shared folder, "files" under the cache folder of FileCacheConfig's context.
 * getInstance needs FileCacheConfig.init to have run first, because it reads that context.
 */
package com.beltetix.filecache;

import java.io.File;

/**
 * The app's file cache: a folder under the cache folder of the context given to
 * {@link FileCacheConfig#init}.
 */
public class FileCache {
    private static FileCache instance;

    public final File dir;

    private FileCache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static synchronized FileCache getInstance() {
        if (instance == null) {
            instance = new FileCache(new File(FileCacheConfig.context.getCacheDir(), "files"));
        }
        return instance;
    }
}
