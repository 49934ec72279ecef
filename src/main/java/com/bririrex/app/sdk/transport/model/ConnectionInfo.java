/*
 * Plain mutable holder for the IP address and port a stream connects to.
 */
package com.bririrex.app.sdk.transport.model;

/** Where a stream connection goes. */
public class ConnectionInfo {
    public String ipAddr;
    public int port;
}
