/*
 * Reads a video's duration through MediaMetadataRetriever and frees bitmaps; neither method keeps
 * state.
 */
package com.bririrex.app.sdk.bz.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/**
 * The video facts and pictures the sport overlay needs.
 */
public class VideoBitmapHelper {

    /** The video's length in ms; 0 when it cannot be read. */
    public static long getVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // METADATA_KEY_DURATION is milliseconds as text; a missing key, an unreadable file or
            // a non-number all give 0.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            // release is attempted on every path and its own failure ignored, so the retriever's
            // native resources are freed even after an error.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** Frees a picture that has been used. */
    public void recycleBitmap(Bitmap bitmap) {
        // Skips null and already recycled bitmaps, so calling it twice on the same bitmap does
        // nothing more.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
