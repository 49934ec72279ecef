package com.bririrex.app.sdk.bz.usermgr;

/**
 * Addresses of the camera vendor's cloud; the system property bririrex.server_url points them
 * elsewhere.
 */
public class ServerUrls {
    public static final String baseUrl = System.getProperty("bririrex.server_url", "http://cloud.vendor.example/api");
    public static String markReadUrl = baseUrl + "/event/markRead";
    public static String alarmListUrl = baseUrl + "/event/list";
    public static String eventCountUrl = baseUrl + "/event/count";
}
