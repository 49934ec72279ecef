/*
 * Callback interface for one file download. Every method has an empty default, so an
 * implementation overrides only the events it needs.
 */
package com.bririrex.app.sdk.net.callback;

import com.bririrex.app.sdk.net.error.DownloadError;

/**
 * Hears one download: onStart (the remote name, then the total size), onProgress with the bytes so
 * far, then onFinish with the local path, onStop when isCancelled turned true, or onError. Callers
 * override what they need; onFinish also reaches onFileReady. onTotal, onSpeed and onMessage are for
 * transfers that report them apart; HttpDownloader does not.
 */
public interface DownloadCallback {
    default void onStart(String remoteUrl) {
    }

    default void onStart(long totalSize) {
    }

    default void onTotal(long totalSize) {
    }

    default void onProgress(long downSize) {
    }

    default void onSpeed(long bytesPerSecond) {
    }

    default void onMessage(String message) {
    }

    default void onStop(String info) {
    }

    /**
     * An override that does not call this default skips onFileReady.
     */
    default void onFinish(String path) {
        onFileReady(path);
    }

    default void onFileReady(String path) {
    }

    default void onError(DownloadError error) {
    }

    /**
     * Polled by the downloaders between chunks. Returning true makes them stop and call onStop
     * instead of onFinish.
     */
    default boolean isCancelled() {
        return false;
    }
}
