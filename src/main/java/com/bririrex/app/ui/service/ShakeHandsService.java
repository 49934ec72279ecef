/*
 * A started service that runs one daemon thread, which sends CommandType.MAIL_MSG to the device
 * taken at start, once a second. onDestroy clears poll, and the thread checks poll == this on each
 * round, so it ends within about a second of the service being destroyed.
 */
package com.bririrex.app.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.cmd.CommandSender;
import com.bririrex.app.sdk.cmd.CommandType;
import com.bririrex.app.sdk.utils.VThreadUtil;

/**
 * Runs while the phone is connected to a camera, to keep the phone and the camera in touch: it
 * polls the current camera's mailbox every second, while that camera stays connected and has a
 * mailbox, and the mail handler delivers the events. The camera tab enables it on connect and
 * disables it on disconnect.
 */
public class ShakeHandsService extends Service {
    /**
     * Static, so the value holds across service instances; it must be set before startService is
     * called.
     */
    private static boolean enabled;
    /**
     * volatile, so the loop sees the null that onDestroy writes from another thread.
     */
    private volatile Thread poll;

    public static void setEnabled(boolean enabled) {
        ShakeHandsService.enabled = enabled;
    }

    /** A start while disabled stops the service again. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!enabled) {
            stopSelf();
        } else if (poll == null || !poll.isAlive()) {
            // Read once. If the device is null, not connected or has no mail support, the thread
            // exits at once, and the next start makes a new one.
            final CameraDevice device = SdkContext.getInstance().deviceService.getCurrentDevice();
            poll = new Thread("ShakeHands") {
                @Override
                public void run() {
                    while (poll == this && device != null && device.isConnected && device.supportMailMsg) {
                        CommandSender.sendCmd(device, CommandType.MAIL_MSG, null);
                        VThreadUtil.sleep(1000);
                    }
                }
            };
            // A daemon thread never keeps the VM alive on its own.
            poll.setDaemon(true);
            poll.start();
        }
        // After the process is killed, the system does not restart this service by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        poll = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
