package com.bririrex.app.sdk.bz.compress;

/**
 * Hears one compression: onStart, progress, then onFinish, onError or onCancel. isCanceled is
 * asked while it runs.
 */
public interface CompressListener {
    void onStart(String id);

    void onFrameProgress(String path, int result, long totalFrames, long handledFrames, Object ext);

    void onMessage(String path, String targetFile, String ex);

    void onProgressChanged(String targetFile, int progress, Object ext);

    void onFinish(String targetFile);

    void onError(String targetFile);

    void onCancel(String id);

    boolean isCanceled();
}
