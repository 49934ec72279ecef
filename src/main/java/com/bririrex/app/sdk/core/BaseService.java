/*
 * Holds the Context for an SDK service and leaves its three start-up steps, initServices,
 * restoreSession and startBackgroundInit, to the subclass.
 */
package com.bririrex.app.sdk.core;

import android.content.Context;

/**
 * A service of the SDK, started in three steps: its parts, then the saved state, then the work
 * that may run in the background.
 */
public abstract class BaseService {
    protected final Context context;

    public BaseService(Context context) {
        this.context = context;
    }

    public abstract void initServices();

    public abstract void restoreSession();

    public abstract void startBackgroundInit();
}
