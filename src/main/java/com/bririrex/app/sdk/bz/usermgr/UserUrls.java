package com.bririrex.app.sdk.bz.usermgr;

/**
 * Addresses of the user's account in the camera vendor's cloud (see ServerUrls).
 */
public class UserUrls {
    public static final String LOGIN_URL = ServerUrls.baseUrl + "/user/login";
    public static final String SESSION_URL = ServerUrls.baseUrl + "/user/session";
    /** The user's profile; formatted with the user's id. */
    public static final String USER_INFO_URL = ServerUrls.baseUrl + "/user/%d";
}
