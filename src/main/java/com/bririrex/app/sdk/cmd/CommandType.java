/*
 * Lists each camera command with the request key it is sent under. It also gives the handler type
 * that CommandSender looks up together with the camera's model.
 */
package com.bririrex.app.sdk.cmd;

/**
 * The camera's commands. requestKey is the name a request carries to the camera, handlerType the
 * kind of handler (HandlerRegistry) that builds the request and takes the reply.
 */
public enum CommandType {
    /** Delete files on the camera (a list or one file), list its files, list its rear camera's files. */
    RES_EVENT_DEL("res_event_del", "file"),
    /**
     * Uses the same "file" handler as RES_EVENT_DEL; only the key tells the two apart.
     */
    RES_EVENT_QUERY("res_event_query", "file"),
    RES_EVENT_QUERY_REAR("res_event_query_rear", "file"),
    /** Ask whether a clip cut for download may be fetched, switch fast download, the download mode. */
    CROP_AUDIT("crop_audit", "device"),
    SUPER_DOWNLOAD("super_download", "device"),
    DOWNLOAD_MODE("download_mode", "device"),
    /** List the camera's drives with their track packages (LocationTracker reads the reply). */
    TRACK_QUERY("track_query", "track"),
    /** Log on with the camera's account, send the phone's time and read the camera's base info, its detail, its card's sizes. */
    LOGON("logon", "device"),
    BASE_INFO("base_info", "device"),
    /**
     * The key differs from the constant's name: the camera knows this request as query_detail.
     */
    DEVICE_DETAIL("query_detail", "device"),
    STORAGE_INFO("storage_info", "device"),
    /** Fetch the events waiting in the camera's mailbox. */
    MAIL_MSG("mail_msg", "mail");

    /**
     * Used in the URL as is when no handler is found, or when the handler returns it unchanged.
     */
    public final String requestKey;
    public final String handlerType;

    CommandType(String requestKey, String handlerType) {
        this.requestKey = requestKey;
        this.handlerType = handlerType;
    }
}
