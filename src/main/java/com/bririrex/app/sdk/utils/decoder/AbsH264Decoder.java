package com.bririrex.app.sdk.utils.decoder;

import android.view.Surface;

/**
 * The live view's H.264 decoder: frames go in, decoded pictures (CacheBitmap) come out for the
 * player to draw, or straight onto the surface for a hardware decoder.
 * Stand-in: this build has no H.264 decoder, so no picture ever comes out.
 */
public abstract class AbsH264Decoder {
    public boolean isInited;
    /** Decoded pictures waiting to be drawn; the drawing thread takes one off per drawn picture. */
    public int validCacheBitmapNum;
    /** Drawing passes in a row that ran late; with isNeedDropImage the decoder drops pictures. */
    public int refrshBitmapSlowNum;
    public boolean isNeedDropImage;
    protected IDecoderListener listener;
    protected Surface surface;

    public abstract boolean isHwDecode();

    public void init() {
        isInited = true;
    }

    public void setDecoderListener(IDecoderListener listener) {
        this.listener = listener;
    }

    /** The surface a hardware decoder renders to. */
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /** The next decoded picture to draw, or null. */
    public CacheBitmap getShowCacheBitmap() {
        return null;
    }

    /** Ends decoding; reason 0 is a normal end, any other is reported to the listener as a failure. */
    public void decodeEnd(int reason) {
        isInited = false;
        validCacheBitmapNum = 0;
        if (listener != null) {
            listener.decodeEnd(reason);
        }
    }
}
