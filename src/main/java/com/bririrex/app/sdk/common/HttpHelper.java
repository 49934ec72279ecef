/*
 * Stamps the shared headers onto a cloud request before it is sent.
 */
package com.bririrex.app.sdk.common;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.net.http.request.CloudRequest;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.ui.util.weak.SdkUtils;

/**
 * The headers every cloud request carries: JSON replies and the credentials the host handed over
 * (SdkUtils.setCredentials) and the session cookie of the SDK's own login; form requests also get
 * the form content type.
 */
public class HttpHelper {

    public static void prepare(CloudRequest request, boolean form) {
        request.header("Accept", "application/json");
        if (form) {
            request.contentType("application/x-www-form-urlencoded");
        }
        // appKey and token go out only when set, so a host that passed no credentials sends
        // neither header.
        if (!StringUtils.isEmpty(SdkUtils.appKey)) {
            request.header("appKey", SdkUtils.appKey);
        }
        if (!StringUtils.isEmpty(SdkUtils.appToken)) {
            request.header("token", SdkUtils.appToken);
        }
        // The Cookie header is set on every request, taken from the user service at the moment
        // prepare is called.
        request.header("Cookie", SdkContext.getInstance().userService.sessionCookie);
    }
}
