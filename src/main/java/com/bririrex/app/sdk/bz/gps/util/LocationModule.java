/*
 * Module that owns a LocationTracker: start() creates it and subscribes to message 0x10001 via
 * LanguageConfig, which then makes the tracker refresh. tracker is set only in start(), so
 * getLocationInfo, stop and msgArrival need start() first.
 */
package com.bririrex.app.sdk.bz.gps.util;

import android.content.Context;
import android.location.LocationManager;

import com.bririrex.app.sdk.bz.location.model.LocationInfo;
import com.bririrex.app.sdk.core.BaseModule;
import com.bririrex.app.sdk.msg.Listener;
import com.bririrex.app.sdk.core.language.LanguageConfig;

public class LocationModule extends BaseModule implements Listener {
    public LocationTracker tracker;

    public LocationModule(Context context) {
        super(context);
    }

    /**
     * True when either the GPS or the network provider is enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(
                LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER);
        return gps || network;
    }

    public LocationInfo getLocationInfo(int cacheTime) {
        // Requested cache ages above 20 are clamped to 20 before reaching the tracker.
        if (cacheTime > 20) {
            cacheTime = 20;
        }
        return tracker.getLocation(cacheTime);
    }


    @Override
    public void start() {
        // 开始定位服务
        tracker = new LocationTracker(context);
        // 65537 is the same id as the 0x10001 case in msgArrival.
        LanguageConfig.getInstance().register(65537, this);
    }

    @Override
    public void stop() {
        tracker.stop();
    }

    @Override
    public void release() {

    }

    @Override
    public boolean msgArrival(int msgId, Object object) {
        switch (msgId) {
            case 0x10001: {
                tracker.refresh();
                break;
            }
            default:
                break;
        }
        return false;
    }
}
