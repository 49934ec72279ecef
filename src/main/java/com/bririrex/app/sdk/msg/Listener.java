/*
 * Callback for MsgCenter; returning true stops further delivery.
 */
package com.bririrex.app.sdk.msg;

/**
 * Receives the SDK's messages: what is the message id, data its argument.
 */
public interface Listener {
    boolean msgArrival(int what, Object data);
}
