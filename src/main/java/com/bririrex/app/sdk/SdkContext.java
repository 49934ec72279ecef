/*
 * Builds every SDK service for the current host context and wires them together. getInstance
 * compares the stored context with VApplication's and builds a whole new set when it has changed.
 * The constructor creates services in dependency order; start then registers the command handlers,
 * starts the network manager and links the listeners, so callers only get an instance that has
 * already started. The device config service is the hub: network changes reach it, and it passes
 * device events on to the alarm manager and the file module.
 */
package com.bririrex.app.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.album.service.AlbumService;
import com.bririrex.app.sdk.bz.alarm.manager.JacAlarmManager;
import com.bririrex.app.sdk.bz.b.download.DeviceManager;
import com.bririrex.app.sdk.bz.b.download.DownloadObserver;
import com.bririrex.app.sdk.bz.config.ConfigService;
import com.bririrex.app.sdk.bz.device.service.DeviceConfigs;
import com.bririrex.app.sdk.bz.feedback.service.FeedbackService;
import com.bririrex.app.sdk.bz.gps.util.LocationModule;
import com.bririrex.app.sdk.bz.live.service.LiveService;
import com.bririrex.app.sdk.bz.network.NetworkDelegate;
import com.bririrex.app.sdk.bz.onroad.OnRoadShareService;
import com.bririrex.app.sdk.bz.paiyouq.service.StorageService;
import com.bririrex.app.sdk.bz.playback.PlaybackService;
import com.bririrex.app.sdk.bz.statistic.EventStatistic;
import com.bririrex.app.sdk.bz.phone.PhoneManager;
import com.bririrex.app.sdk.bz.transfer.service.TransferService;
import com.bririrex.app.sdk.bz.usermgr.SessionManager;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.bz.vod.service.VodService;
import com.bririrex.app.sdk.cmd.CommandType;
import com.bririrex.app.sdk.device.msg.DeviceCommandHandler;
import com.bririrex.app.sdk.mail.MailMsgHandler;
import com.bririrex.app.sdk.mail.MailMsgType;
import com.bririrex.app.sdk.msg.MsgCenter;
import com.bririrex.app.sdk.service.HandlerRegistry;
import com.bririrex.app.sdk.sync.SyncService;

/**
 * The SDK's composition root: it builds each service once for the host's application and hands
 * them out. A new application (the host started again) gets a new set.
 */
public class SdkContext {
    private static SdkContext instance;

    /**
     * getInstance compares this by identity to decide whether the services must be rebuilt.
     */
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
    /** Counts the user's actions (share entries tapped, shares done). */
    public final EventStatistic eventStatistic = new EventStatistic();
    /** Sharing to the square. */
    public final OnRoadShareService onRoadShareService = new OnRoadShareService();
    /** The camera's alarm messages and their unread count. */
    public final JacAlarmManager msgService;
    public final AlbumService albumService = new AlbumService();
    public final LiveService liveService = new LiveService();
    public final TransferService transferService = new TransferService();
    public final FeedbackService feedbackManager = new FeedbackService();
    public final SessionManager sessionManager = new SessionManager();
    public final PhoneManager phoneManager;
    /** Packs the camera's commands, reads its replies and handles its events. */
    public final DeviceCommandHandler deviceMsgHandler;
    /** The user's account with the camera vendor's cloud. */
    public final AccountService userService;
    /** The user's cloud storage (the account's); its job queue takes downloaded videos. */
    public final StorageService storageService;
    /** Each camera's recordings for playback. */
    public final PlaybackService playback = new PlaybackService();
    public final DownloadObserver downloadObserver = new DownloadObserver();
    /** The cameras' files: their stores and downloads. */
    public final DeviceManager fileManager;
    /** The phone's location and the cameras' tracks (started with the SDK). */
    public final LocationModule locationModule;

    private SdkContext(Context context) {
        // This is assigned first so that a same-thread call back into getInstance, from start or a
        // later constructor line, finds this instance instead of building another.
        instance = this;
        appContext = context;
        deviceService = new DeviceConfigs(context);
        // deviceService must already exist, because the network delegate takes its device list.
        networkDelegate = new NetworkDelegate(context, deviceService.devices);
        msgService = new JacAlarmManager(context);
        phoneManager = new PhoneManager(context);
        deviceMsgHandler = new DeviceCommandHandler();
        userService = new AccountService(context);
        // This is the storage service the account service owns, not a second instance.
        storageService = userService.storageService;
        fileManager = new DeviceManager(context);
        locationModule = new LocationModule(context);
    }

    /** Builds the services for VApplication's context on first use. */
    public static synchronized SdkContext getInstance() {
        Context context = VApplication.getContext();
        // When the host's Application changes, the new set replaces the stored one. start runs
        // before the instance is returned.
        if (instance == null || instance.appContext != context) {
            new SdkContext(context).start();
        }
        return instance;
    }

    private void start() {
        // Logon replies and event mails both go to the device command handler; mail messages get
        // their own handler.
        HandlerRegistry.getInstance().register(CommandType.LOGON.handlerType, null, deviceMsgHandler);
        HandlerRegistry.getInstance().register(MailMsgType.MSG_EventOccured.handlerType, null, deviceMsgHandler);
        HandlerRegistry.getInstance().register(CommandType.MAIL_MSG.handlerType, null, new MailMsgHandler());
        networkDelegate.networkManager.start();
        // Network changes reach the device service, which passes device events on to the alarm
        // manager and file module registered just below.
        networkDelegate.networkManager.addListener(deviceService);
        msgService.register();
        deviceService.register(msgService);
        deviceService.register(fileManager);
        // Account setup runs in this order: services first, then the saved session is restored,
        // then background init starts.
        userService.initServices();
        userService.restoreSession();
        userService.startBackgroundInit();
        locationModule.start();
    }

    /** True while one of the app's screens is in front. */
    public boolean isAppActive() {
        // This depends on VApplication's curActivity, which stays set until that activity is
        // destroyed.
        return VApplication.getApplication().curActivity != null;
    }
}
