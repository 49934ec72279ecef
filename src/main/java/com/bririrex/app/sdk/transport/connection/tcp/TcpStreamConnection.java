/*
 * Opens a TCP socket to the camera and wraps its input stream as the Link that StreamConnection
 * reads; closing the link closes the socket.
 */
package com.bririrex.app.sdk.transport.connection.tcp;

import com.bririrex.app.sdk.transport.StreamConnection;
import com.bririrex.app.sdk.transport.exception.ConnectionException;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The live stream over TCP: the camera sends the stream on the connection as one byte stream.
 * A stream silent for READ_TIMEOUT counts as broken off.
 */
public class TcpStreamConnection extends StreamConnection {
    /**
     * ms; a read blocked longer than READ_TIMEOUT throws SocketTimeoutException, which ends the
     * receive loop as a lost stream.
     */
    private static final int CONNECT_TIMEOUT = 3000, READ_TIMEOUT = 5000;

    @Override
    protected Link open(String ipAddr, int port) throws ConnectionException {
        final Socket socket = new Socket();
        final InputStream in;
        try {
            socket.connect(new InetSocketAddress(ipAddr, port), CONNECT_TIMEOUT);
            socket.setSoTimeout(READ_TIMEOUT);
            in = socket.getInputStream();
        } catch (IOException | IllegalArgumentException e) {
            // The socket is closed on any failure so it does not stay open. The
            // IllegalArgumentException comes from an address InetSocketAddress rejects, such as a
            // port outside 0 to 65535.
            try {
                socket.close();
            } catch (IOException e1) {
            }
            throw new ConnectionException("no stream at " + ipAddr + ":" + port + ": " + e);
        }
        return new Link() {
            @Override
            public int read(byte[] buf) throws IOException {
                // Gives -1 when the camera closes the connection, which StreamConnection also
                // reports as lost.
                return in.read(buf);
            }

            @Override
            public void close() throws IOException {
                socket.close();
            }
        };
    }
}
