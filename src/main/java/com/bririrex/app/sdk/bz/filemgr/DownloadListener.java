/*
 * Callback interface only; each call passes a FileStats whose downSize and totalSize carry the
 * byte counts for that event.
 */
package com.bririrex.app.sdk.bz.filemgr;

import com.bririrex.app.sdk.bz.filemgr.model.FileStats;

/**
 * Hears one camera's file downloads: each gets onStart, progress, then onFinish, onStop or onError.
 */
public interface DownloadListener {
    void onStart(FileStats stats);

    void onProgress(FileStats stats);

    void onStop(FileStats stats);

    void onFinish(FileStats stats);

    void onError(FileStats stats);
}
