/*
 * Defines the register, unregister and destroy steps each manager implements, and forwards alarm
 * changes to SdkContext's message centre.
 */
package com.bririrex.app.sdk.service;

import android.content.Context;

import com.bririrex.app.sdk.SdkContext;

/**
 * Base of the SDK's managers: register and unregister their message listeners, and pass alarm
 * changes on to the SDK's message centre, the alarm id as message id.
 */
public abstract class BaseManager {
    protected final Context context;
    /**
     * Taken from the runtime subclass, so each manager logs under its own name.
     */
    protected final String tag = getClass().getSimpleName();

    public BaseManager(Context context) {
        this.context = context;
    }

    public abstract void register();

    public abstract void unregister();

    public abstract void destroy();

    public void onAlarmChanged(int alarmId, Object info) {
        SdkContext.getInstance().msgCenter.notifyMsg(alarmId, info);
    }

    public void onAlarmStateChanged(int alarmId, Object info, boolean start) {
        // Listeners get the same message for a start and a stop.
        SdkContext.getInstance().msgCenter.notifyMsg(alarmId, info);
    }
}
