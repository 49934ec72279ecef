/*
 * The camera stand-in's live stream (a part of CameraServer). Stream n is the H.264 Annex-B file
 * live/<n>.h264 of the camera's data folder, read anew for each viewer and sent in real time
 * (25 pictures a second, from its start again at its end):
 *   TCP port  (tcp):  stream 1 as one byte stream on each connection
 *   UDP port  (udp):  a "start" datagram starts stream 1 to its sender, in datagrams of at most
 *                     1400 bytes; the sender repeats it each second to keep it, "stop" ends it
 *                     (so does 3 s without "start")
 *   RTSP port (rtsp): rtsp://host:port/livestream/<n>: OPTIONS, DESCRIBE (SDP), SETUP with RTP
 *                     interleaved on the RTSP connection, PLAY (RTP packets of single NAL units,
 *                     payload type 96), TEARDOWN; a missing file answers 404.
 */
package com.selvonia.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CameraStream {

    private interface Sink {
        void send(byte[] unit, boolean picture) throws IOException;
    }

    private interface Running {
        boolean on();
    }

    private final CameraServer camera;
    public final ServerSocket tcp, rtsp;
    public final DatagramSocket udp;
    /** The UDP viewers and when each last asked for the stream. */
    private final Map<SocketAddress, Long> viewers = new ConcurrentHashMap<>();
    /** The open TCP and RTSP connections. */
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    public CameraStream(CameraServer camera) throws IOException {
        this.camera = camera;
        InetAddress host = InetAddress.getLoopbackAddress();
        tcp = new ServerSocket(0, 50, host);
        rtsp = new ServerSocket(0, 50, host);
        udp = new DatagramSocket(0, host);
        accept(tcp, this::sendTcp);
        accept(rtsp, this::answerRtsp);
        thread(this::receiveUdp);
        System.out.println("CameraStream: tcp " + tcp.getLocalPort() + ", udp " + udp.getLocalPort() + ", rtsp " + rtsp.getLocalPort());
    }

    /** Switches the stream off: the ports close, and so do the viewers' streams. */
    public void stop() {
        close(tcp);
        close(rtsp);
        udp.close();
        dropViewers();
    }

    /** Ends every viewer's stream (as a camera does when it restarts its recording); the ports stay open. */
    public void dropViewers() {
        viewers.clear();
        connections.forEach(CameraStream::close);
    }

    private interface Handler {
        void handle(Socket s) throws Exception;
    }

    private void accept(ServerSocket server, Handler handler) {
        thread(() -> {
            while (!server.isClosed()) {
                Socket s = server.accept();
                connections.add(s);
                thread(() -> {
                    try (Socket socket = s) {
                        handler.handle(socket);
                    } finally {
                        connections.remove(s);
                    }
                });
            }
        });
    }

    private interface Body {
        void run() throws Exception;
    }

    private static void thread(Body body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                // The viewer went away, or the stand-in stopped.
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
        }
    }

    /** The NAL units of stream n, each with its start code. */
    private List<byte[]> units(String n) throws IOException {
        byte[] all = Files.readAllBytes(camera.data.resolve("live/" + n + ".h264"));
        List<byte[]> units = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 2 < all.length; i++) {
            if (all[i] == 0 && all[i + 1] == 0 && all[i + 2] == 1) {
                if (start >= 0) {
                    units.add(Arrays.copyOfRange(all, start, i));
                }
                start = i;
                i += 2;
            }
        }
        if (start >= 0) {
            units.add(Arrays.copyOfRange(all, start, all.length));
        }
        return units;
    }

    /** Sends stream n in real time while running says so. */
    private void play(String n, Sink sink, Running running) throws Exception {
        List<byte[]> units = units(n);
        while (!units.isEmpty() && running.on()) {
            for (byte[] unit : units) {
                int type = unit[3] & 0x1f;
                boolean picture = type == 1 || type == 5;
                sink.send(unit, picture);
                if (picture) {
                    Thread.sleep(40);
                }
            }
        }
    }

    private void sendTcp(Socket socket) throws Exception {
        OutputStream out = socket.getOutputStream();
        play("1", (unit, picture) -> out.write(unit), () -> true);
    }

    private void receiveUdp() throws IOException {
        byte[] buf = new byte[64];
        while (!udp.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            udp.receive(p);
            String request = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
            SocketAddress to = p.getSocketAddress();
            if (request.equals("stop")) {
                viewers.remove(to);
            } else if (request.equals("start") && viewers.put(to, System.currentTimeMillis()) == null) {
                thread(() -> {
                    try {
                        play("1", (unit, picture) -> {
                            for (int at = 0; at < unit.length; at += 1400) {
                                int len = Math.min(1400, unit.length - at);
                                udp.send(new DatagramPacket(unit, at, len, to));
                            }
                        }, () -> {
                            Long asked = viewers.get(to);
                            return asked != null && System.currentTimeMillis() - asked < 3000;
                        });
                    } finally {
                        viewers.remove(to);
                    }
                });
            }
        }
    }

    private void answerRtsp(Socket socket) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        OutputStream out = socket.getOutputStream();
        boolean[] playing = {false};
        String stream = null;
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isEmpty()) {
                continue;
            }
            String[] request = line.split(" ");
            String cseq = "0";
            for (String h; (h = in.readLine()) != null && !h.isEmpty(); ) {
                if (h.toLowerCase().startsWith("cseq:")) {
                    cseq = h.substring(5).trim();
                }
            }
            String url = request.length > 1 ? request[1] : "";
            String path = url.replaceFirst("^rtsp://[^/]*", "");
            if (path.startsWith("/livestream/")) {
                stream = path.substring(12).replaceFirst("/.*", "");
            }
            String headers = "";
            String body = "";
            int status = 200;
            if (stream != null && !Files.isRegularFile(camera.data.resolve("live/" + stream + ".h264"))) {
                status = 404;
            } else if (request[0].equals("OPTIONS")) {
                headers = "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n";
            } else if (request[0].equals("DESCRIBE")) {
                body = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=livestream " + stream + "\r\nt=0 0\r\n"
                        + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:track1\r\n";
                headers = "Content-Type: application/sdp\r\nContent-Base: " + url + "/\r\n";
            } else if (request[0].equals("SETUP")) {
                headers = "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: " + socket.getPort() + "\r\n";
            } else if (request[0].equals("PLAY") && stream != null) {
                headers = "Session: " + socket.getPort() + "\r\n";
            } else if (request[0].equals("TEARDOWN")) {
                playing[0] = false;
            } else {
                status = 405;
            }
            String reply = "RTSP/1.0 " + status + (status == 200 ? " OK" : " Error") + "\r\nCSeq: " + cseq + "\r\n" + headers
                    + (body.isEmpty() ? "" : "Content-Length: " + body.length() + "\r\n") + "\r\n" + body;
            synchronized (out) {
                out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
            }
            if (status == 200 && request[0].equals("PLAY") && !playing[0]) {
                playing[0] = true;
                String n = stream;
                thread(() -> playRtp(n, out, playing));
            } else if (request[0].equals("TEARDOWN")) {
                return;
            }
        }
        playing[0] = false;
    }

    /** Stream n as RTP packets (one NAL unit each) interleaved on channel 0. */
    private void playRtp(String n, OutputStream out, boolean[] playing) throws Exception {
        int[] seq = {0};
        int[] time = {0};
        play(n, (unit, picture) -> {
            int len = unit.length - (unit[2] == 1 ? 3 : 4);
            byte[] packet = new byte[4 + 12 + len];
            packet[0] = '$';
            packet[2] = (byte) ((12 + len) >> 8);
            packet[3] = (byte) (12 + len);
            packet[4] = (byte) 0x80;
            packet[5] = (byte) (picture ? 0xE0 : 0x60);
            packet[6] = (byte) (seq[0] >> 8);
            packet[7] = (byte) seq[0]++;
            for (int i = 0; i < 4; i++) {
                packet[8 + i] = (byte) (time[0] >> (24 - 8 * i));
                packet[12 + i] = (byte) (0x5E1F0000 >> (24 - 8 * i));
            }
            System.arraycopy(unit, unit.length - len, packet, 16, len);
            synchronized (out) {
                out.write(packet);
            }
            if (picture) {
                time[0] += 3600;
            }
        }, () -> playing[0]);
    }
}
