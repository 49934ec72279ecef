package com.bririrex.app.sdk.bz.device.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored cameras, one JSON record per BSSID, so they are known again on the next start.
 */
public class DeviceRepository {
    /** VYProvider's address of the cameras. */
    public static final Uri CONTENT_URI = Uri.parse("content://com.example.apps.camera.c05/device");
    private final SharedPreferences store;

    public DeviceRepository(Context context) {
        store = context.getSharedPreferences("sdk_devices", Context.MODE_PRIVATE);
    }

    public List<CameraDevice> queryAll() {
        List<CameraDevice> devices = new ArrayList<>();
        for (Object value : store.getAll().values()) {
            try {
                JSONObject o = new JSONObject((String) value);
                CameraDevice d = new CameraDevice(o.optString("ip", null));
                d.uuid = o.optString("uuid", null);
                d.name = o.optString("name", null);
                d.ssid = o.optString("ssid", null);
                d.bssid = o.optString("bssid", null);
                d.altBssid = o.optString("altBssid", null);
                d.connectedBssid = o.optString("connectedBssid", null);
                d.displayName = o.optString("displayName", null);
                d.devType = o.optInt("devType");
                devices.add(d);
            } catch (JSONException e) {
                VLog.e("DeviceRepository", e);
            }
        }
        return devices;
    }

    /** Stores the device under its BSSID, replacing what was stored there. */
    public void insert(CameraDevice d) {
        try {
            JSONObject o = new JSONObject().put("uuid", d.uuid).put("name", d.name).put("ssid", d.ssid)
                    .put("bssid", d.bssid).put("altBssid", d.altBssid).put("connectedBssid", d.connectedBssid)
                    .put("displayName", d.displayName).put("ip", d.ipAddress).put("devType", d.devType);
            store.edit().putString(d.bssid, o.toString()).apply();
        } catch (JSONException e) {
            VLog.e("DeviceRepository", e);
        }
    }

    public void deleteByBssid(String bssid) {
        store.edit().remove(bssid).apply();
    }
}
