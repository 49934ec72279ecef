/*
 * Maps a transport type to a new, unstarted live-stream connection. Each call builds a fresh one,
 * and any type but 2 or 3 gives null, which callers must check.
 */
package com.bririrex.app.sdk.transport;

import com.bririrex.app.sdk.transport.connection.tcp.TcpStreamConnection;
import com.bririrex.app.sdk.transport.connection.udp.UdpStreamConnection;

public class ConnectionFactory {
    public static final int TYPE_TCP = 2;
    public static final int TYPE_UDP = 3;

    /** A live-stream connection: 2 = TCP, 3 = UDP, null for any other type. */
    public static StreamConnection create(int type) {
        if (type == TYPE_TCP) {
            return new TcpStreamConnection();
        }
        if (type == TYPE_UDP) {
            return new UdpStreamConnection();
        }
        return null;
    }
}
