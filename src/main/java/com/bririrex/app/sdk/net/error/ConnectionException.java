/*
 * A checked exception carrying only a message.
 */
package com.bririrex.app.sdk.net.error;

/**
 * The camera cannot be reached for a transfer.
 */
public class ConnectionException extends Exception {
    public ConnectionException(String message) {
        super(message);
    }
}
