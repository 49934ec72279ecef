/*
 * A buttonless waiting dialog built on LoadingDialog, which is given "general_progress_dlg". The
 * constructor sets the message, show builds and displays one, and setTimeout displays it and
 * schedules its dismissal.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A waiting tip: a message beside a spinner, without buttons.
 */
public class TipDialog extends LoadingDialog {

    public TipDialog(Context context, String message) {
        super(context, "general_progress_dlg");
        setContent(message);
    }

    public static TipDialog create(Context context, String message) {
        return new TipDialog(context, message);
    }

    public static TipDialog show(Context context, String message) {
        TipDialog dialog = create(context, message);
        dialog.show();
        return dialog;
    }

    /** Shows the tip, and closes it after the given seconds. */
    public void setTimeout(int seconds) {
        show();
        // A fresh main-looper Handler runs the dismiss; the delay is computed as a long, so large
        // second counts cannot overflow int, e.g. 3 gives 3000 ms.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, seconds * 1000L);
    }
}
