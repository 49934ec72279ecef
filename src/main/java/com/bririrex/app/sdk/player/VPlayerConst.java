package com.bririrex.app.sdk.player;

/**
 * The camera's live-stream ports. Nothing in this tree says which they are: whoever connects a
 * camera sets them.
 */
public class VPlayerConst {
    public static int tcpPort;
    public static int avDataPort;
}
