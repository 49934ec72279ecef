/*
 * A single-method callback that takes and returns an Object.
 */
package com.bririrex.app.sdk.invoke;

/**
 * A one-argument callback, as the dialogs call their cancel listener.
 */
public interface InvokeCallback {
    Object onInvoke(Object data);
}
