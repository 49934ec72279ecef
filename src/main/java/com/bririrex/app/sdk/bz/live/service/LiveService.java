/*
 * Tracks which cameras are sharing a live stream and keeps the last live JSON text; as a MsgCenter
 * it also carries the live message ids to registered listeners. Sharing changes are synchronized
 * on the service, so starts and stops from different threads do not interleave.
 */
package com.bririrex.app.sdk.bz.live.service;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.device.model.LiveInfo;
import com.bririrex.app.sdk.msg.MsgCenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The cameras' live streams: which cameras share theirs, and the live messages they send.
 * Listeners of its message ids register on it.
 */
public class LiveService extends MsgCenter {
    /** The cameras sharing their stream now. */
    public final List<CameraDevice> sharingDevices = new ArrayList<>();
    public final JsonHandler jsonHandler = new JsonHandler();

    /** The camera has started sharing; from tells who started it (0 the camera itself). */
    public synchronized void onSharingStarted(CameraDevice device, int from) {
        // contains goes by CameraDevice.equals, so a camera that starts twice is listed once; from
        // does not affect the list.
        if (!sharingDevices.contains(device)) {
            sharingDevices.add(device);
        }
    }

    public synchronized void onSharingStopped(LiveInfo info) {
        // Walks backwards so a removal does not skip the next entry; it matches the LiveInfo by
        // identity, so an equal but different instance removes nothing.
        for (int i = sharingDevices.size() - 1; i >= 0; i--) {
            if (sharingDevices.get(i).liveInfo == info) {
                sharingDevices.remove(i);
            }
        }
    }

    /** The live messages a camera passes on as they are (JSON text), the latest kept. */
    public static class JsonHandler {
        /**
         * volatile so a reader on another thread sees the latest handle call without locking; each
         * message overwrites the one before.
         */
        public volatile String lastJson;

        public void handle(String json) {
            lastJson = json;
        }
    }
}
