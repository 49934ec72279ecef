/*
 * Maps CameraDevice objects to rows of the provider's device table and back, using the BSSID as
 * the key for updates and deletes. insert first names the device's folder, then tries an update by
 * BSSID, and adds a new row only when no row matched, giving it the highest stored _ID plus one.
 * queryAll rebuilds every device in _ID order.
 */
package com.bririrex.app.sdk.bz.device.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.provider.BaseProviderDao;
import com.bririrex.app.sdk.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored cameras, one row per BSSID in VYProvider's vdev table, so they are known again on
 * the next start.
 */
public class DeviceRepository extends BaseProviderDao<CameraDevice> {
    /** VYProvider's address of the cameras. */
    public static final Uri CONTENT_URI = Uri.parse("content://com.example.apps.camera.c05/device");

    public DeviceRepository(Context context) {
        super(context);
    }

    @Override
    public List<CameraDevice> queryAll() {
        List<CameraDevice> devices = new ArrayList<>();
        // Rows come back in _ID order, so devices load in the order they were first stored; a null
        // cursor gives an empty list.
        Cursor c = getResolver().query(CONTENT_URI, null, null, null, _ID);
        if (c == null) {
            return devices;
        }
        try {
            while (c.moveToNext()) {
                CameraDevice d = new CameraDevice(c.getString(c.getColumnIndexOrThrow("ip")));
                d.uuid = c.getString(c.getColumnIndexOrThrow("uuid"));
                d.name = c.getString(c.getColumnIndexOrThrow("name"));
                d.ssid = c.getString(c.getColumnIndexOrThrow("ssid"));
                d.bssid = c.getString(c.getColumnIndexOrThrow("bssid"));
                d.altBssid = c.getString(c.getColumnIndexOrThrow("alt_bssid"));
                d.connectedBssid = c.getString(c.getColumnIndexOrThrow("connected_bssid"));
                // The password column is display_name, matching what toValues writes, so the two
                // must change together.
                d.password = c.getString(c.getColumnIndexOrThrow("display_name"));
                d.devType = c.getInt(c.getColumnIndexOrThrow("dev_type"));
                d.folderName = c.getString(c.getColumnIndexOrThrow("folder_name"));
                devices.add(d);
            }
        } finally {
            // Closing in finally frees the cursor even when a column is missing and
            // getColumnIndexOrThrow throws.
            c.close();
        }
        return devices;
    }

    /** Stores the device under its BSSID, replacing what was stored there. */
    @Override
    public void insert(CameraDevice d) {
        nameFolder(d);
        // An update that touched a row keeps that row's _ID; the new row below is made only when
        // no row has this BSSID.
        if (update(d) == 0) {
            ContentValues values = toValues(d);
            // Example: with stored _IDs 1 to 4 the new row gets 5, so queryAll lists it last.
            values.put(_ID, queryMaxRowid(CONTENT_URI) + 1);
            getResolver().insert(CONTENT_URI, values);
        }
    }

    @Override
    public int update(CameraDevice d) {
        return getResolver().update(CONTENT_URI, toValues(d), "bssid=?", new String[]{d.bssid});
    }

    /** A camera without a folder gets one named after its BSSID, which identifies it. */
    public static void nameFolder(CameraDevice d) {
        if (d.folderName == null) {
            // An existing folder name is never replaced, so a device keeps its folder even if its
            // BSSID changes later.
            d.folderName = FileUtils.forceTrimFileName(d.bssid);
        }
    }

    public void deleteByBssid(String bssid) {
        getResolver().delete(CONTENT_URI, "bssid=?", new String[]{bssid});
    }

    private static ContentValues toValues(CameraDevice d) {
        ContentValues values = new ContentValues();
        values.put("uuid", d.uuid);
        values.put("name", d.name);
        values.put("ssid", d.ssid);
        values.put("bssid", d.bssid);
        values.put("alt_bssid", d.altBssid);
        values.put("connected_bssid", d.connectedBssid);
        values.put("display_name", d.password);
        values.put("ip", d.ipAddress);
        values.put("dev_type", d.devType);
        values.put("folder_name", d.folderName);
        return values;
    }
}
