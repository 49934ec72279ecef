/*
 * Reads both ports once, at class load; Integer.getInteger gives 0 when a property is missing or
 * not a number, and the fields stay writable.
 */
package com.bririrex.app.sdk.player;

/**
 * The camera's live-stream ports. Nothing in this tree says which they are: whoever connects a
 * camera sets them; the system properties bririrex.stream_tcp_port and bririrex.stream_udp_port
 * give them at start.
 */
public class VPlayerConst {
    public static int tcpPort = Integer.getInteger("bririrex.stream_tcp_port", 0);
    public static int avDataPort = Integer.getInteger("bririrex.stream_udp_port", 0);
}
