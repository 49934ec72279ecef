/*
 * Decides whether a user is logged in by checking the host's token when the host logs in for the
 * SDK, and the SDK's user service otherwise.
 */
package com.bririrex.app.sdk.bz.usermgr;

import com.bririrex.app.sdk.DeviceModeConfig;
import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.util.weak.SdkUtils;

/**
 * The SDK's user. Embedded in a host app that logs in for it (DeviceModeConfig.hostLogin), the user
 * is the host's: logged in once the host has handed over its token (SdkUtils.setCredentials).
 * Otherwise it is the SDK's own account (AccountService), logged in with the cloud.
 */
public class UserManager {
    /** The kinds of cloud request of the user's main session and of a sub-session. */
    public static final int SESSION_ACTION_MAIN = 1;
    public static final int SESSION_ACTION_SUB = 2;

    public static boolean isLoggedIn() {
        if (DeviceModeConfig.hostLogin) {
            // In host mode the SDK's own account is not consulted; any non-empty token counts as
            // logged in.
            return !StringUtils.isEmpty(SdkUtils.appToken);
        }
        return SdkContext.getInstance().userService.isLogon();
    }
}
