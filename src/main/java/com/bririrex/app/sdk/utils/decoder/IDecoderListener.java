/*
 * Callbacks a video decoder makes to its user: first frame ready, picture size known or changed,
 * and decoding stopped with a reason.
 */
package com.bririrex.app.sdk.utils.decoder;

public interface IDecoderListener {

    /** (sic) The first picture is decoded. */
    void onDecodeFristFrame(CacheBitmap cacheBitmap);

    /** The stream's picture size is known or has changed. */
    void formatChanged(VMediaVideoFormater format);

    /** Decoding ended: 0 normally, anything else because the stream failed. */
    void decodeEnd(int reason);
}
