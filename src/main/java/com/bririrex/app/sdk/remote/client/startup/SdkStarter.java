/*
 * Holds an empty start step; calling it has no effect.
 */
package com.bririrex.app.sdk.remote.client.startup;

/**
 * Start of the remote (cloud) client, called by GlobalConfig.init. The remote client keeps no
 * state of its own in this build: VodService opens its connections when asked.
 */
public class SdkStarter {

    public static void start() {
    }
}
