package com.bririrex.app.sdk.bz.vod.service;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.vod.model.PlaybackInfo;
import com.bririrex.app.sdk.common.HttpHelper;
import com.bririrex.app.sdk.net.http.request.SdkStarter;

import org.b.a.a.a.q;

import java.io.IOException;

/**
 * Remote preview of the current camera through the cloud. A request wakes the camera; the cloud
 * then announces the live stream (message 2162690) while onlineStatus says the service is up.
 */
public class VodService {
    public boolean isCancelRemotePreview;
    public boolean onlineStatus;
    public final HttpClient httpClient = new HttpClient();
    private boolean previewing;

    /** Cloud requests on paths under ServerUrls.baseUrl; a failed one throws q. */
    public static class HttpClient {

        public String doGet(String path) throws q {
            return request(SdkStarter.get(ServerUrls.baseUrl + "/" + path));
        }

        public String doDelete(String path) throws q {
            return request(SdkStarter.delete(ServerUrls.baseUrl + "/" + path));
        }

        private String request(SdkStarter request) throws q {
            HttpHelper.prepare(request, false);
            try {
                request.send(null);
            } catch (IOException e) {
                throw new q(e.getMessage());
            }
            if (request.code() != 200) {
                throw new q("HTTP " + request.code());
            }
            return request.body();
        }
    }

    /** 0 once the cloud has been asked to wake the camera, -1 without a camera or on failure. */
    public int requestRemotePreview() {
        CameraDevice device = SdkContext.getInstance().deviceService.getCurrentDevice();
        if (device == null) {
            return -1;
        }
        try {
            httpClient.doGet("device/awaken/" + device.uuid);
            previewing = true;
            return 0;
        } catch (q e) {
            return -1;
        }
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public void closePlayback(PlaybackInfo info) {
        previewing = false;
    }

    public void stopRemote() {
        previewing = false;
    }
}
