/*
 * Holds a static network setting that any code may change.
 */
package com.bririrex.app.sdk.net.config;

public class NetConfig {
    /** Connections a MultiDownloader opens to the camera. */
    public static int multiThreadCount = 3;
}
