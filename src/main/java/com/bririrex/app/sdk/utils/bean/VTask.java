/*
 * Wraps an AsyncTask so subclasses only supply the background step and optional before and after
 * hooks on the main thread.
 */
package com.bririrex.app.sdk.utils.bean;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * Background work that starts itself once constructed: doPre on the main thread, doBackground
 * (with a null parameter) on a worker, then doPost with its result on the main thread. The start
 * is posted to the main thread, so it comes after the subclass is fully built.
 */
public abstract class VTask<P, R> {

    public VTask() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // executeOnExecutor with THREAD_POOL_EXECUTOR lets several tasks run in parallel
                // instead of queuing on AsyncTask's default serial executor.
                new AsyncTask<Object, Object, R>() {
                    @Override
                    protected void onPreExecute() {
                        doPre();
                    }

                    @Override
                    protected R doInBackground(Object... params) {
                        // The type parameter P is never filled: doBackground always receives null,
                        // so subclasses must not rely on params.
                        return doBackground(null);
                    }

                    @Override
                    protected void onPostExecute(R result) {
                        doPost(result);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    protected void doPre() {
    }

    protected abstract R doBackground(P params);

    protected void doPost(R result) {
    }
}
