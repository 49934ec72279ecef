package com.bririrex.app.sdk.bz.vod.model;

/**
 * A playback opened through the cloud for a camera, handed back to VodService to close it.
 */
public class PlaybackInfo {
}
