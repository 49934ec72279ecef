/*
 * Holds the play mode constants; DEFAULT is 0.
 */
package com.bririrex.app.sdk.media.config;

/**
 * How a player screen plays its media; the player keeps the mode it was last given.
 */
public class PlayMode {
    public static final int DEFAULT = 0;
}
