package com.bririrex.app.sdk.player;

/**
 * A media the player cannot play. Unchecked: the players' setMediaPath declare nothing, and
 * their callers catch it where they retry.
 */
public class PlayerException extends RuntimeException {
}
