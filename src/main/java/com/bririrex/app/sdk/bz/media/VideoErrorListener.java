/*
 * Single callback that receives the path of the source that failed.
 */
package com.bririrex.app.sdk.bz.media;

/** A video (or a picture made for it) could not be read. */
public interface VideoErrorListener {
    void onSourceError(String path);
}
