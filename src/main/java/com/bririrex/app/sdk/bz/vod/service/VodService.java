/*
 * Drives a remote preview of the current camera through the cloud. HttpClient turns each request
 * under the base address into a body or a q exception; requestRemotePreview wakes the camera
 * synchronously, then fetches the stream's address on a VRunnable, and stopRemote undoes both
 * requests. previewing and onlineStatus carry the state between these calls.
 */
package com.bririrex.app.sdk.bz.vod.service;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.vod.model.PlaybackInfo;
import com.bririrex.app.sdk.common.HttpHelper;
import com.bririrex.app.sdk.net.http.request.CloudRequest;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import org.b.a.a.a.q;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Remote preview of the current camera through the cloud. A request wakes the camera; its live
 * stream is then announced (message 2162690) while onlineStatus says the service is up.
 */
public class VodService {
    public boolean isCancelRemotePreview;
    public boolean onlineStatus;
    public final HttpClient httpClient = new HttpClient();
    /**
     * Volatile because the background fetch clears it on failure while callers read it.
     */
    private volatile boolean previewing;
    /** The address of the stream the cloud gave for the last preview. */
    public volatile String playUrl;

    /** Cloud requests on paths under ServerUrls.baseUrl; a failed one throws q. */
    public static class HttpClient {

        public String doGet(String path) throws q {
            // The base address is read on each call, so a later change of ServerUrls.baseUrl takes
            // effect here.
            return request(CloudRequest.get(ServerUrls.baseUrl + "/" + path));
        }

        public String doDelete(String path) throws q {
            return request(CloudRequest.delete(ServerUrls.baseUrl + "/" + path));
        }

        private String request(CloudRequest request) throws q {
            HttpHelper.prepare(request, false);
            try {
                request.send(null);
            } catch (IOException e) {
                throw new q(e.getMessage());
            }
            // Any status other than 200, redirects and 204 included, counts as a failure.
            if (request.code() != 200) {
                throw new q("HTTP " + request.code());
            }
            return request.body();
        }
    }

    /**
     * Asks the cloud to wake the current camera. 0 once it is awake: its stream's address is then
     * fetched in the background into playUrl and announced (2162690), or 2162691 when the cloud
     * gives none. -100 when the camera is bound to another vehicle, -1 without a camera or on
     * failure.
     */
    public int requestRemotePreview() {
        final CameraDevice device = SdkContext.getInstance().deviceService.getCurrentDevice();
        if (device == null) {
            return -1;
        }
        try {
            int code = new JSONObject(httpClient.doGet("device/awaken/" + device.uuid)).optInt("error_code");
            if (code != 0) {
                // Any other nonzero code collapses to -1; a reply with no error_code reads as 0
                // and counts as awake, so {} gives 0 and {"error_code": 5} gives -1.
                return code == -100 ? -100 : -1;
            }
        } catch (q | JSONException e) {
            return -1;
        }
        // Both flags are set before the fetch starts, so isPreviewing is true as soon as 0 is
        // returned.
        onlineStatus = true;
        previewing = true;
        new VRunnable("remotePreview") {
            @Override
            public void vrun() {
                try {
                    playUrl = new JSONObject(httpClient.doGet("device/zhibo/playUrl/" + device.uuid)).getString("playUrl");
                    SdkContext.getInstance().msgCenter.notifyMsg(2162690, playUrl);
                } catch (q | JSONException e) {
                    // A failed fetch clears previewing but leaves onlineStatus on.
                    previewing = false;
                    SdkContext.getInstance().msgCenter.notifyMsg(2162691, null);
                }
            }
        }.start();
        return 0;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public void closePlayback(PlaybackInfo info) {
        // Only the local flag changes: the cloud is not told and onlineStatus stays as it was.
        previewing = false;
    }

    /** Ends a running preview: the cloud stops the camera's stream and lets it sleep again. */
    public void stopRemote() {
        CameraDevice device = SdkContext.getInstance().deviceService.getCurrentDevice();
        if (previewing && device != null) {
            try {
                // Both deletes share one try, so a failure of the first skips the second.
                httpClient.doDelete("device/zhibo/playUrl/" + device.uuid);
                httpClient.doDelete("device/awaken/" + device.uuid);
            } catch (q e) {
                VLog.e("VodService", e.getMessage());
            }
        }
        // The flags are cleared even when there was no device, no preview or a failed request.
        previewing = false;
        onlineStatus = false;
    }
}
