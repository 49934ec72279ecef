/*
 * A dialog whose layout is looked up by name at runtime in the app's package, with helpers for its
 * content text and its single button. Every dialog that is shown stays in a static list until it
 * is dismissed, and this list is what dismissAll walks.
 */
package com.bririrex.app.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cam.selvonia_app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's dialogs: a layout given by name with a content text (dlg_content) and, depending on
 * the layout, buttons. dismissible lets back and a touch outside close it. dismissAll closes every
 * SDK dialog on screen.
 */
public class LoadingDialog extends Dialog {
    public enum ButtonType { ONE_BUTTON_VIEW }

    /**
     * Every access is inside a synchronized block on this list, and entries leave it only through
     * dismiss.
     */
    private static final List<LoadingDialog> shown = new ArrayList<>();
    /**
     * Read only when show runs: changing it later has no effect on a dialog that is already open.
     */
    public boolean dismissible;

    public LoadingDialog(Context context, String layoutName) {
        super(context, R.style.sdk_dialog);
        // Looked up in the app's package, so the layout must exist there under exactly this name.
        setContentView(context.getResources().getIdentifier(layoutName, "layout", context.getPackageName()));
    }

    /** ONE_BUTTON_VIEW: the layout's single button (dlg_button), shown or not. */
    public void setButtonType(ButtonType type, boolean show) {
        // findViewById returns null when the layout has no dlg_button, and then this line throws.
        findViewById(R.id.dlg_button).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setContent(String text) {
        ((TextView) findViewById(R.id.dlg_content)).setText(text);
    }

    public void setSingleButtonListener(View.OnClickListener listener) {
        findViewById(R.id.dlg_button).setOnClickListener(listener);
    }

    @Override
    public void show() {
        setCancelable(dismissible);
        setCanceledOnTouchOutside(dismissible);
        super.show();
        synchronized (shown) {
            // Added only after super.show has returned without throwing.
            shown.add(this);
        }
    }

    @Override
    public void dismiss() {
        synchronized (shown) {
            // Removed before super.dismiss runs; a dialog that is not in the list, or that is
            // dismissed twice, removes nothing.
            shown.remove(this);
        }
        super.dismiss();
    }

    public static void dismissAll() {
        List<LoadingDialog> all;
        synchronized (shown) {
            // A copy is taken so that dismiss, which removes from the list, can run outside the
            // lock without changing the list being looped over.
            all = new ArrayList<>(shown);
        }
        for (LoadingDialog d : all) {
            d.dismiss();
        }
    }
}
