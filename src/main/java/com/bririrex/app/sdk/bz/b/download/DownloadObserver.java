package com.bririrex.app.sdk.bz.b.download;

/**
 * Counts the videos downloaded since the app started, for the album to show them as new.
 */
public class DownloadObserver {
    public int newVideos;

    public synchronized void onVideoDownloaded() {
        newVideos++;
    }
}
