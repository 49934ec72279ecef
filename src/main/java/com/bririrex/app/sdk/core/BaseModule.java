/*
 * Base for SDK parts that keep the Context given at construction and expose start, stop and
 * release hooks.
 */
package com.bririrex.app.sdk.core;

import android.content.Context;

/**
 * A part of the SDK with a life: start, stop, release.
 */
public abstract class BaseModule {
    protected Context context;

    public BaseModule(Context context) {
        this.context = context;
    }

    public abstract void start();

    public abstract void stop();

    public abstract void release();
}
