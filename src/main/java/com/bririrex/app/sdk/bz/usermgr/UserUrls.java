/*
 * Builds the account addresses from ServerUrls.baseUrl once, when this class first loads, so they
 * keep that base.
 */
package com.bririrex.app.sdk.bz.usermgr;

/**
 * Addresses of the user's account in the camera vendor's cloud (see ServerUrls).
 */
public class UserUrls {
    public static String LOGIN_URL = ServerUrls.baseUrl + "/user/login";
    public static String SESSION_URL = ServerUrls.baseUrl + "/user/session";
    /** The user's profile; formatted with the user's id. */
    public static String USER_INFO_URL = ServerUrls.baseUrl + "/user/%d";
}
