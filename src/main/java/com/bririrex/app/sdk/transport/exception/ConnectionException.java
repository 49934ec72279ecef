/*
 * Checked exception that carries only a message, thrown when opening the camera stream fails.
 */
package com.bririrex.app.sdk.transport.exception;

/** A connection to the camera could not be made or ended. */
public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }
}
