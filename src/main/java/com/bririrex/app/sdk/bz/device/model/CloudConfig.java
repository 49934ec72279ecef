/*
 * Plain holder of a camera's cloud sync settings, including its storage credentials.
 */
package com.bririrex.app.sdk.bz.device.model;

/**
 * Where and when a camera syncs its files to cloud storage.
 */
public class CloudConfig {
    public String bucket, accessKey, secretAccessKey, syncTime, timeZoneId;
    public int timeZone;
}
