/*
 * A factory that builds a MessageDialog for the given message; the caller then sets its confirm
 * action and shows it.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;

/**
 * Makes the dialog that asks the user to confirm a message.
 */
public class ConfirmDialog {

    public static MessageDialog create(Context context, String message) {
        return new MessageDialog(context, message);
    }
}
