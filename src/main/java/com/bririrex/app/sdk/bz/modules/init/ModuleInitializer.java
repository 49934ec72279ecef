/*
 * A hook with an empty body that takes its place in the init sequence; the Context argument is not
 * used.
 */
package com.bririrex.app.sdk.bz.modules.init;

import android.content.Context;

/**
 * Second step of GlobalConfig.init. The SDK's modules are built by SdkContext once the
 * configuration is read, so there is nothing to do before that.
 */
public class ModuleInitializer {

    public static void init(Context context) {
    }
}
