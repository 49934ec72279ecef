/*
 * Builds the cloud's addresses as static strings when the class loads, from the system property or
 * a default base. All are public and mutable, so any code can repoint one.
 */
package com.bririrex.app.sdk.bz.usermgr;

/**
 * Addresses of the camera vendor's cloud; the system property bririrex.server_url points them
 * elsewhere. Each address is taken from baseUrl once; to point them elsewhere later, set them all.
 */
public class ServerUrls {
    public static String baseUrl = System.getProperty("bririrex.server_url", "http://cloud.vendor.example/api");
    public static String markReadUrl = baseUrl + "/event/markRead";
    public static String alarmListUrl = baseUrl + "/event/list";
    public static String eventCountUrl = baseUrl + "/event/count";
}
