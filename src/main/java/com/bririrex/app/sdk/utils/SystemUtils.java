/*
 * Android threading helpers: one runs an AsyncTask on the shared thread pool, and one tells
 * whether the caller is on the main thread.
 */
package com.bririrex.app.sdk.utils;

import android.os.AsyncTask;
import android.os.Looper;

public class SystemUtils {

    /** Runs the task on the shared pool, so tasks do not wait for each other. */
    @SuppressWarnings("unchecked")
    public static void asyncTaskExec(AsyncTask task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static boolean isInMainThread() {
        // A thread with no Looper gets null, which never equals the main looper, so it counts as
        // not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
