/*
 * Keeps per-camera lists in two maps that other code fills directly; the getters read them under
 * the service's lock and never return null.
 */
package com.bririrex.app.sdk.bz.playback;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.playback.model.ThumbGroup;
import com.bririrex.app.sdk.bz.playback.model.ThumbItem;
import com.bririrex.app.sdk.playback.thumb.ThumbCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each camera's recordings for playback, as its thumbnail groups and items (oldest first). Whoever
 * reads a camera's recording index puts it here; a camera not read yet has none.
 */
public class PlaybackService {
    /**
     * Keyed by CameraDevice, so lookups depend on its equals and hashCode.
     */
    public final Map<CameraDevice, List<ThumbGroup>> thumbGroups = new HashMap<>();
    public final Map<CameraDevice, List<ThumbItem>> thumbItems = new HashMap<>();
    /** The timeline's thumbnails of the camera played back, fetched from it (startThumbDownload). */
    public final ThumbCache thumbCache = new ThumbCache();

    public synchronized List<ThumbGroup> getThumbGroups(CameraDevice device) {
        List<ThumbGroup> groups = thumbGroups.get(device);
        // A missing camera gets a new empty list that is not stored, so adding to it changes
        // nothing here; a stored list is returned itself, not copied.
        return groups != null ? groups : new ArrayList<ThumbGroup>();
    }

    public synchronized List<ThumbItem> getThumbItems(CameraDevice device) {
        List<ThumbItem> items = thumbItems.get(device);
        return items != null ? items : new ArrayList<ThumbItem>();
    }
}
