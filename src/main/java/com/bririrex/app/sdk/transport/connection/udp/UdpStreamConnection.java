package com.bririrex.app.sdk.transport.connection.udp;

import com.bririrex.app.sdk.transport.StreamConnection;

/** The live stream over UDP. Stand-in, see StreamConnection. */
public class UdpStreamConnection extends StreamConnection {
}
