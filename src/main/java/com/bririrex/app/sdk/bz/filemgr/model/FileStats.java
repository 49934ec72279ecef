/*
 * Mutable progress record passed to DownloadListener callbacks; the fraction done is downSize over
 * totalSize, both in bytes.
 */
package com.bririrex.app.sdk.bz.filemgr.model;

/**
 * The state of the file being downloaded: its local path and name, sizes in bytes.
 */
public class FileStats {
    public String path;
    public String name;
    public boolean downloading;
    public long totalSize;
    public long downSize;

    public FileStats() {
    }

    public FileStats(String path, String name) {
        this.path = path;
        this.name = name;
    }
}
