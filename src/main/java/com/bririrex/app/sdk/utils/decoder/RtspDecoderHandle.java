package com.bririrex.app.sdk.utils.decoder;

/**
 * RTSP client and decoder of the camera's live stream (native in the camera SDK).
 * Stand-in: this build has no RTSP client, so decode() fails at once.
 */
public class RtspDecoderHandle extends AbsH264Decoder {
    private String rtspUrl;

    public void setRtspUrl(String url) {
        rtspUrl = url;
    }

    @Override
    public boolean isHwDecode() {
        return false;
    }

    /** Receives and decodes the stream until decodeEnd; throws when the stream cannot be played. */
    public void decode() throws Exception {
        throw new UnsupportedOperationException("no RTSP client in this build: " + rtspUrl);
    }
}
