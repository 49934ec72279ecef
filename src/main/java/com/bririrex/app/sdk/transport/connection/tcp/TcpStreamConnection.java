package com.bririrex.app.sdk.transport.connection.tcp;

import com.bririrex.app.sdk.transport.StreamConnection;

/** The live stream over TCP. Stand-in, see StreamConnection. */
public class TcpStreamConnection extends StreamConnection {
}
