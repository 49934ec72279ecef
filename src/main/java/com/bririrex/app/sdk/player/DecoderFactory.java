package com.bririrex.app.sdk.player;

import android.content.Context;

import com.bririrex.app.sdk.utils.decoder.AbsH264Decoder;

/**
 * Makes the live view's H.264 decoder. Stand-in: the decoders of this build decode nothing
 * (see AbsH264Decoder).
 */
public class DecoderFactory {

    public static AbsH264Decoder create(Context context, final boolean useHw) {
        return new AbsH264Decoder() {
            @Override
            public boolean isHwDecode() {
                return useHw;
            }
        };
    }
}
