/*
 * Extends the tip dialog with a cancel flag and an optional listener, both driven by one cancel
 * listener registered in the constructor. setUserCancelable stores the flag in the inherited
 * dismissible field at once, but posts the dialog's own cancelable settings to the main thread.
 * setMessage posts its content change the same way, so both may be called off the main thread, and
 * isCancelled can be polled from any thread because the flag is volatile.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.sdk.invoke.InvokeCallback;

/**
 * A progress tip the user may be allowed to cancel (back or a touch outside). A cancel marks
 * it cancelled and calls the cancel listener; closing at its timeout is not a cancel. Message and
 * cancelability may be changed from any thread.
 */
public class ProgressDialog2 extends TipDialog {
    /**
     * Bound to the main looper, so posted work runs on the UI thread whatever thread calls the
     * setters.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;
    private InvokeCallback cancelListener;

    public ProgressDialog2(Context context, String message) {
        super(context, message);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Set before the listener runs, so a listener that calls isCancelled already sees
                // true.
                cancelled = true;
                if (cancelListener != null) {
                    cancelListener.onInvoke(null);
                }
            }
        });
    }

    public void setUserCancelable(final boolean cancelable) {
        dismissible = cancelable;
        handler.post(new Runnable() {
            @Override
            public void run() {
                setCancelable(cancelable);
                setCanceledOnTouchOutside(cancelable);
            }
        });
    }

    public void setCancelListener(InvokeCallback listener) {
        cancelListener = listener;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setContent(message);
            }
        });
    }
}
