// Stand-in for the camera SDK's native RTSP client and decoder. It is a small RTSP client: over
// one connection it asks OPTIONS, DESCRIBE, SETUP (RTP interleaved on the connection) and PLAY,
// then takes the RTP packets of single NAL units (no fragmented ones) and decodes them as
// AbsH264Decoder does.
package com.bririrex.app.sdk.utils.decoder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * RTSP client and decoder of the camera's live stream.
 */
public class RtspDecoderHandle extends AbsH264Decoder {
    private String rtspUrl;
    private volatile Socket socket;
    private volatile boolean ended;
    private int cseq;
    private String session;

    public void setRtspUrl(String url) {
        rtspUrl = url;
    }

    @Override
    public boolean isHwDecode() {
        return false;
    }

    /**
     * Receives and decodes the stream until decodeEnd; throws when the camera cannot be reached
     * (RTSP's port 554 unless the URL names one), refuses a request or closes the stream.
     */
    public void decode() throws Exception {
        URI uri = URI.create(rtspUrl);
        try (Socket s = new Socket()) {
            socket = s;
            if (ended) {
                return;
            }
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 554), 3000);
            s.setSoTimeout(5000);
            OutputStream out = s.getOutputStream();
            DataInputStream in = new DataInputStream(s.getInputStream());
            request(out, in, "OPTIONS " + rtspUrl, "");
            request(out, in, "DESCRIBE " + rtspUrl, "Accept: application/sdp\r\n");
            request(out, in, "SETUP " + rtspUrl + "/track1", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n");
            request(out, in, "PLAY " + rtspUrl, "Session: " + session + "\r\n");
            while (true) {
                int b = in.read();
                if (b < 0) {
                    throw new IOException("stream closed by the camera: " + rtspUrl);
                }
                if (b != '$') {
                    continue;
                }
                int channel = in.readUnsignedByte();
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                int header = 12 + 4 * (packet[0] & 0x0f);
                if (channel == 0 && packet.length > header) {
                    byte[] frame = new byte[3 + packet.length - header];
                    frame[2] = 1;
                    System.arraycopy(packet, header, frame, 3, packet.length - header);
                    decodeFrame(frame);
                }
            }
        } catch (IOException e) {
            if (!ended) {
                throw e;
            }
        }
    }

    /** Sends a request and reads its reply's head (and skips its body); throws unless 200. */
    private void request(OutputStream out, DataInputStream in, String line, String headers) throws IOException {
        out.write((line + " RTSP/1.0\r\nCSeq: " + ++cseq + "\r\n" + headers + "\r\n").getBytes("UTF-8"));
        out.flush();
        String status = readLine(in);
        int length = 0;
        for (String h; !(h = readLine(in)).isEmpty(); ) {
            String lower = h.toLowerCase();
            if (lower.startsWith("content-length:")) {
                length = Integer.parseInt(h.substring(15).trim());
            } else if (lower.startsWith("session:")) {
                session = h.substring(8).trim().split(";")[0];
            }
        }
        in.skipBytes(length);
        if (!status.startsWith("RTSP/1.0 200")) {
            throw new IOException(line + ": " + status);
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new IOException("stream closed by the camera");
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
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
