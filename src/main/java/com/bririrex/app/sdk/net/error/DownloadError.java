/*
 * A checked exception built from a message or from a wrapped cause.
 */
package com.bririrex.app.sdk.net.error;

/**
 * Why a download failed.
 */
public class DownloadError extends Exception {
    public DownloadError(String message) {
        super(message);
    }

    public DownloadError(Exception cause) {
        super(cause);
    }
}
