/*
 * Opens a connected UDP socket to the camera and blocks until the first stream datagram arrives.
 * It then returns a Link that hands out that datagram on its first read and receives one new
 * datagram on each later read. open and the Link share the socket and the asked timestamp through
 * receive, which sends "start" again whenever a second has passed since the last request. Closing
 * the Link sends "stop" and then closes the socket.
 */
package com.bririrex.app.sdk.transport.connection.udp;

import com.bririrex.app.sdk.transport.StreamConnection;
import com.bririrex.app.sdk.transport.exception.ConnectionException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * The live stream over UDP: the phone asks the camera's port for the stream with a "start"
 * datagram, repeated every second while it wants it, and ends it with "stop"; the camera sends
 * the stream in datagrams. Nothing received for SILENCE_LIMIT counts as no stream.
 */
public class UdpStreamConnection extends StreamConnection {
    /**
     * KEEP_ALIVE is both the request interval and the socket timeout, so a blocked receive wakes
     * at least once a second to ask again; SILENCE_LIMIT is how long, in ms, one wait may last.
     */
    private static final int KEEP_ALIVE = 1000, SILENCE_LIMIT = 3000;

    @Override
    protected Link open(String ipAddr, int port) throws ConnectionException {
        final DatagramSocket socket;
        // The first datagram is received before open returns, so a port with no stream fails in
        // open and not on the first read; 64 KB holds any UDP payload.
        final DatagramPacket first = new DatagramPacket(new byte[64 * 1024], 64 * 1024);
        // When the stream was last asked for.
        final long[] asked = {0};
        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            throw new ConnectionException("no UDP socket: " + e);
        }
        try {
            socket.connect(new InetSocketAddress(ipAddr, port));
            socket.setSoTimeout(KEEP_ALIVE);
            // receive may throw SocketTimeoutException, an IOException, so silence for
            // SILENCE_LIMIT ends up as a ConnectionException.
            receive(socket, first, asked);
        } catch (IOException | IllegalArgumentException e) {
            // The socket is closed here because no Link exists yet that could close it.
            socket.close();
            throw new ConnectionException("no stream at " + ipAddr + ":" + port + ": " + e);
        }
        return new Link() {
            private boolean firstRead;

            @Override
            public int read(byte[] buf) throws IOException {
                // Only the first read returns the datagram that open received; each later read
                // receives straight into the caller's buffer and returns that datagram's length.
                if (!firstRead) {
                    firstRead = true;
                    System.arraycopy(first.getData(), 0, buf, 0, first.getLength());
                    return first.getLength();
                }
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                receive(socket, packet, asked);
                return packet.getLength();
            }

            @Override
            public void close() {
                // A failed "stop" is ignored so that the socket is still closed.
                try {
                    send(socket, "stop");
                } catch (IOException e) {
                }
                socket.close();
            }
        };
    }

    /** Receives the next datagram, asking for the stream again each second of waiting. */
    private static void receive(DatagramSocket socket, DatagramPacket packet, long[] asked) throws IOException {
        // since marks the start of this wait. asked is shared across calls, so a request sent
        // during an earlier read still counts; its initial 0 makes the first receive send "start"
        // at once.
        long since = System.currentTimeMillis();
        while (true) {
            if (System.currentTimeMillis() - asked[0] >= KEEP_ALIVE) {
                send(socket, "start");
                asked[0] = System.currentTimeMillis();
            }
            try {
                socket.receive(packet);
                return;
            } catch (SocketTimeoutException e) {
                // With a one-second timeout, timeouts come about 1000, 2000 and 3000 ms after
                // since. The third reaches SILENCE_LIMIT and is rethrown to the reader; the
                // earlier ones loop and ask again.
                if (System.currentTimeMillis() - since >= SILENCE_LIMIT) {
                    throw e;
                }
            }
        }
    }

    private static void send(DatagramSocket socket, String request) throws IOException {
        // A request is the plain ASCII word; the connected socket supplies the destination.
        byte[] data = request.getBytes("US-ASCII");
        socket.send(new DatagramPacket(data, data.length));
    }
}
