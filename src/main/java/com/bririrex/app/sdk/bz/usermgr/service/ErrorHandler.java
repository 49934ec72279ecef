/*
 * Logs a cloud error reply as a warning, falling back to the raw body when it is not a JSON
 * object.
 */
package com.bririrex.app.sdk.bz.usermgr.service;

import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONObject;

/**
 * The cloud's error replies: their error_code and error_info are logged.
 */
public class ErrorHandler {

    public static void handleError(String body) {
        try {
            JSONObject error = new JSONObject(body);
            // A missing field logs as 0 or an empty string.
            VLog.w("ErrorHandler", "error " + error.optInt("error_code") + ": " + error.optString("error_info"));
        } catch (Exception e) {
            VLog.w("ErrorHandler", "error reply: " + body);
        }
    }
}
