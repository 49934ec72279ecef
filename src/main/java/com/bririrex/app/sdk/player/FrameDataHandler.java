package com.bririrex.app.sdk.player;

import com.bririrex.app.sdk.utils.decoder.AbsH264Decoder;

/**
 * Takes the live stream's data from a StreamConnection and hands whole frames to the decoder.
 * Stand-in: the stream's framing is not known here, so the stand-in connections send nothing.
 */
public class FrameDataHandler {
    public final AbsH264Decoder decoder;

    public FrameDataHandler(AbsH264Decoder decoder) {
        this.decoder = decoder;
    }
}
