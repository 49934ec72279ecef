/*
 * Loads the general_message_dlg layout and sets its message. Cancel always dismisses the dialog,
 * while confirm does nothing until setConfirmListener is called. That listener must dismiss the
 * dialog itself if the dialog should close.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cam.selvonia_app.R;

/**
 * A message with a cancel button, which closes it, and a confirm button.
 */
public class MessageDialog extends LoadingDialog {

    public MessageDialog(Context context, String message) {
        super(context, "general_message_dlg");
        setContent(message);
        findViewById(R.id.dlg_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setConfirmListener(View.OnClickListener listener) {
        // Replaces any earlier confirm listener; the dialog stays open after confirm unless the
        // listener dismisses it.
        findViewById(R.id.dlg_confirm).setOnClickListener(listener);
    }

    public void setConfirmText(String text) {
        ((TextView) findViewById(R.id.dlg_confirm)).setText(text);
    }
}
