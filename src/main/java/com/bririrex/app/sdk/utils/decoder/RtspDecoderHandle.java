package com.bririrex.app.sdk.utils.decoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * RTSP client and decoder of the camera's live stream (native in the camera SDK).
 * Stand-in: it opens the RTSP session's connection and sends its first request (OPTIONS), then
 * reads and drops what the camera sends, as this build has no H.264 decoder.
 */
public class RtspDecoderHandle extends AbsH264Decoder {
    private String rtspUrl;
    private volatile Socket socket;
    private volatile boolean ended;

    public void setRtspUrl(String url) {
        rtspUrl = url;
    }

    @Override
    public boolean isHwDecode() {
        return false;
    }

    /**
     * Receives the stream until decodeEnd; throws when the camera cannot be reached (RTSP's port
     * 554 unless the URL names one) or closes the stream.
     */
    public void decode() throws Exception {
        URI uri = URI.create(rtspUrl);
        try (Socket s = new Socket()) {
            socket = s;
            if (ended) {
                return;
            }
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 554), 3000);
            OutputStream out = s.getOutputStream();
            out.write(("OPTIONS " + rtspUrl + " RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes("UTF-8"));
            out.flush();
            InputStream in = s.getInputStream();
            byte[] buf = new byte[4096];
            while (in.read(buf) >= 0) {
            }
            throw new IOException("stream closed by the camera: " + rtspUrl);
        } catch (IOException e) {
            if (!ended) {
                throw e;
            }
        }
    }

    /** Also closes the stream's connection, so that decode returns. */
    @Override
    public void decodeEnd(int reason) {
        ended = true;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
        super.decodeEnd(reason);
    }
}
