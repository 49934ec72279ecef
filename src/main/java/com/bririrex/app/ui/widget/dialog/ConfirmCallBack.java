/*
 * A single-method callback that takes an untyped result and a completion flag and returns a
 * boolean to its caller.
 */
package com.bririrex.app.ui.widget.dialog;

/**
 * The outcome of a connect the user waited for: result is its code (0 when it worked), completed
 * false when the user cancelled it.
 */
public interface ConfirmCallBack {
    boolean onResult(Object result, boolean completed);
}
