package com.bririrex.app.sdk.cmd;

/**
 * The camera's commands. requestKey is the name a request carries to the camera.
 */
public enum CommandType {
    /** Delete files on the camera (a list or one file), list its files, list its rear camera's files. */
    RES_EVENT_DEL("res_event_del"),
    RES_EVENT_QUERY("res_event_query"),
    RES_EVENT_QUERY_REAR("res_event_query_rear"),
    /** Ask whether a clip cut for download may be fetched, switch fast download, the download mode. */
    CROP_AUDIT("crop_audit"),
    SUPER_DOWNLOAD("super_download"),
    DOWNLOAD_MODE("download_mode");

    public final String requestKey;

    CommandType(String requestKey) {
        this.requestKey = requestKey;
    }
}
