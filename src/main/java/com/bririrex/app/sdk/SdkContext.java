package com.bririrex.app.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.alarm.manager.JacAlarmManager;
import com.bririrex.app.sdk.bz.config.ConfigService;
import com.bririrex.app.sdk.bz.device.service.DeviceConfigs;
import com.bririrex.app.sdk.bz.network.NetworkDelegate;
import com.bririrex.app.sdk.bz.vod.service.VodService;
import com.bririrex.app.sdk.msg.MsgCenter;
import com.bririrex.app.sdk.sync.SyncService;

/**
 * The SDK's composition root: it builds each service once for the host's application and hands
 * them out. A new application (the host started again) gets a new set.
 */
public class SdkContext {
    private static SdkContext instance;

    public final Context appContext;
    /** Runs work on the main thread. */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The SDK's message centre: network, remote-preview and message-count events. */
    public final MsgCenter msgCenter = new MsgCenter();
    public final ConfigService configService = new ConfigService();
    public final SyncService syncService = new SyncService();
    public final VodService vodService = new VodService();
    /** The device manager. */
    public final DeviceConfigs deviceService;
    public final NetworkDelegate networkDelegate;
    /** The camera's alarm messages and their unread count. */
    public final JacAlarmManager msgService;

    private SdkContext(Context context) {
        instance = this;
        appContext = context;
        deviceService = new DeviceConfigs(context);
        networkDelegate = new NetworkDelegate(context, deviceService.devices);
        msgService = new JacAlarmManager(context);
    }

    /** Builds the services for VApplication's context on first use. */
    public static synchronized SdkContext getInstance() {
        Context context = VApplication.getContext();
        if (instance == null || instance.appContext != context) {
            new SdkContext(context).start();
        }
        return instance;
    }

    private void start() {
        networkDelegate.networkManager.start2();
        msgService.register();
        deviceService.register(msgService);
    }

    /** True while one of the app's screens is in front. */
    public boolean isAppActive() {
        return VApplication.getApplication().curActivity != null;
    }
}
