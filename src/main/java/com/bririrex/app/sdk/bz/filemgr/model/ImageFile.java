/*
 * Adds album and listing details to DownloadFile2; isVideo stays false for photos.
 */
package com.bririrex.app.sdk.bz.filemgr.model;

/**
 * A photo on the camera. type 9: devicePath is a full http URL.
 */
public class ImageFile extends DownloadFile2 {
    public int albumsId;
    /** What the camera's listing says of the photo beyond its name. */
    public String extInfo;
}
