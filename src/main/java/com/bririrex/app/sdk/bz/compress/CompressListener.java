/*
 * Compression callbacks; the id passed to onStart identifies the job, while the later callbacks
 * name the target file instead.
 */
package com.bririrex.app.sdk.bz.compress;

/**
 * Hears one compression: onStart, progress in percent, then onFinish with the target file, or
 * onError. isCanceled is asked while it runs.
 */
public interface CompressListener {
    void onStart(String id);

    void onProgressChanged(String targetFile, int progress, Object ext);

    void onFinish(String targetFile);

    void onError(String targetFile);

    boolean isCanceled();
}
