/*
 * Holds the SDK's single Settings object; the field is final, so settings are changed by writing
 * its flags in place, and everyone holding it sees the change.
 */
package com.bririrex.app.sdk.bz.config;

import com.bririrex.app.sdk.msg.MsgCenter;

/**
 * The SDK's settings; listeners of setting changes register on it.
 */
public class ConfigService extends MsgCenter {
    public final Settings settings = new Settings();

    public static class Settings {
        /** The SDK joins and leaves camera access points itself. */
        public boolean autoWifiCtrl = true;
        /** Camera networks are removed from the phone's saved networks when it leaves them. */
        public boolean autoRemoveWifi = false;
        /** The cameras' new files are downloaded by themselves while on Wi-Fi. */
        public boolean isAutoDownFileOnWifi = true;
    }
}
