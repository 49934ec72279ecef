package com.bririrex.app.sdk.bz.usermgr;

import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.util.weak.SdkUtils;

/**
 * The SDK's user. Embedded in a host app, the user is the host's: logged in once the host has
 * handed over its token (SdkUtils.setCredentials).
 */
public class UserManager {

    public static boolean isLoggedIn() {
        return !StringUtils.isEmpty(SdkUtils.appToken);
    }
}
