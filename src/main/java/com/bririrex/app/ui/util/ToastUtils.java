/*
 * Shows toasts through one shared Toast object that is reused for every message. Each show call
 * posts a runnable to the application's UI handler, which creates the Toast on first use and then
 * only updates its text and duration. A newer message therefore replaces the one on screen.
 */
package com.bririrex.app.ui.util;

import android.content.Context;
import android.widget.Toast;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

/**
 * Toast工具类
 *
 */
public class ToastUtils {
    /**
     * Created lazily inside the posted runnable, never on the calling thread.
     */
    private Toast toast;
    private static final ToastUtils INSTANCE = new ToastUtils();

    private static synchronized ToastUtils makeToast(int resId, final int duration) {
        // The string resource is resolved on the caller's thread before posting.
        return makeToast(appContext().getString(resId), duration);
    }

    private static synchronized ToastUtils makeToast(String text, final int duration) {
        return postToast(text, duration);
    }

    public static synchronized void showEmpty() {
        showLong("");
    }

    public static synchronized void showLong(int resId) {
        makeToast(resId, Toast.LENGTH_LONG).dismiss();
    }

    public static synchronized void showShort(int resId) {
        makeToast(resId, Toast.LENGTH_SHORT).dismiss();
    }

    public static synchronized void showLong(String text) {
        makeToast(text, Toast.LENGTH_LONG).dismiss();
    }

    public static synchronized void showShort(String text) {
        makeToast(text, Toast.LENGTH_SHORT).dismiss();
    }

    /**
     * Does nothing, so the show methods that call it after posting do not cancel the toast.
     */
    public void dismiss() {

    }

    private static Context appContext() {
        return VApplication.getContext();
    }

    /**
     * Empty text is not posted. INSTANCE is returned either way, so callers can chain dismiss.
     */
    private static synchronized ToastUtils postToast(String text, final int duration) {
        if (StringUtils.isEmpty(text)) {
            return INSTANCE;
        }
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Double-checked creation under the class lock. Afterwards, setDuration and
                    // setText let the same Toast carry every new message.
                    if (null == INSTANCE.toast) {
                        synchronized (ToastUtils.class) {
                            if (null == INSTANCE.toast) {
                                INSTANCE.toast = Toast.makeText(appContext(), text,
                                        duration);
                            }
                        }
                    }
                    INSTANCE.toast.setDuration(duration);
                    INSTANCE.toast.setText(text);
                    INSTANCE.toast.show();

                } catch (Exception e) {
                    // Any failure while showing is logged and dropped, so a show call never throws
                    // from the UI handler.
                    VLog.e("VToast", e);
                }
            }
        });
        return INSTANCE;
    }
}
