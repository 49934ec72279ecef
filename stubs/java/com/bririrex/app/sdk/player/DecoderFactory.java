// Stand-in for the camera SDK's decoder factory: its products are AbsH264Decoder stand-ins,
// software or hardware as asked.
package com.bririrex.app.sdk.player;

import android.content.Context;

import com.bririrex.app.sdk.utils.decoder.AbsH264Decoder;

/**
 * Makes the live view's H.264 decoder.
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
