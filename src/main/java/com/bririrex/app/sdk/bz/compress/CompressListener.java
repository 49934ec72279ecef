package com.bririrex.app.sdk.bz.compress;

/**
 * Hears one compression: onStart, then onError. isCanceled is asked while it runs.
 */
public interface CompressListener {
    void onStart(String id);

    void onError(String targetFile);

    boolean isCanceled();
}
