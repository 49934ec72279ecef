/*
 * Holds one decoded frame, its timestamp, and a flag that passes it back and forth between the
 * decoder and the drawing thread.
 */
package com.bririrex.app.sdk.utils.decoder;

import android.graphics.Bitmap;

/** A decoded picture; the drawing thread sets isFree once it is drawn, so the decoder may reuse it. */
public class CacheBitmap {
    public Bitmap bitmap;
    public boolean isFree = true;
    /** Decoding time stamp, ms. */
    public long dts;
}
