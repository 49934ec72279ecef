/*
 * Keeps at most one loading dialog in static fields, together with the context that showed it.
 * show always replaces the current dialog, while dismiss acts only for that same context.
 */
package com.selvonia.app.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.selvonia.app.R;

/**
 * The one loading dialog of the app (spinner + message), owned by the context that showed it.
 */
public class MyDialog {

    private static Dialog dialog;
    private static Context owner;

    /** Shows the loading dialog on context; msg null keeps the default text. */
    public static void show(Context context, String msg) {
        // Passing owner closes whatever dialog is up, whichever context showed it; a null context
        // then leaves no dialog showing.
        dismiss(owner);
        if (context == null) {
            return;
        }
        dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.base_loading);
        if (msg != null) {
            ((TextView) dialog.findViewById(R.id.base_loading_text)).setText(msg);
        }
        dialog.setCanceledOnTouchOutside(false);
        owner = context;
        dialog.show();
    }

    /** Dismisses the loading dialog if context showed it. */
    public static void dismiss(Context context) {
        // The contexts are compared by reference, so a dismiss from a different context leaves
        // this dialog alone.
        if (dialog == null || context != owner) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (RuntimeException e) {
            // the window is already gone with its activity
        }
        // These are cleared even when dismiss threw, so the next show starts fresh.
        dialog = null;
        owner = null;
    }
}
