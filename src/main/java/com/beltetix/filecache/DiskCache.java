package com.beltetix.filecache;

import java.io.File;

/**
 * A disk cache: its folder, made when missing, and its size limit.
 */
public class DiskCache {
    public final File dir;
    /** The size limit in bytes. */
    public final long maxBytes;

    /** maxSize is in MB. */
    public DiskCache(String dir, int maxSize) {
        this.dir = new File(dir);
        this.maxBytes = maxSize * 1024L * 1024L;
        this.dir.mkdirs();
    }
}
