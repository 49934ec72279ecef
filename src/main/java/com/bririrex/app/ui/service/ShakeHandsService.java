package com.bririrex.app.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while the phone is connected to a camera, to keep the phone and the camera in touch. The
 * camera tab enables it on connect and disables it on disconnect.
 */
public class ShakeHandsService extends Service {
    private static boolean enabled;

    public static void setEnabled(boolean enabled) {
        ShakeHandsService.enabled = enabled;
    }

    /** A start while disabled stops the service again. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!enabled) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
