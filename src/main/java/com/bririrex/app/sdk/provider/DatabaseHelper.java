/*
 * Creates six tables the first time vy_provider.db is opened: users, camera images and videos
 * (each with a dev_id), GPS tracks and their points (each with a dev_bssid), and cameras (vdev).
 * Every table keys its rows by _id, an INTEGER PRIMARY KEY that SQLite fills in when an insert
 * leaves it out.
 */
package com.bririrex.app.sdk.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * VYProvider's database. It holds the tables a DAO writes through the provider: so far the
 * users' (UserDao) and the cameras' (vdev, DeviceRepository).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // SQLiteOpenHelper calls onCreate only when the file is new, and onUpgrade only when this
        // version rises above the stored one. A changed CREATE below therefore reaches existing
        // databases only that way.
        super(context, "vy_provider.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY, login_name TEXT, password TEXT, nick_name TEXT,"
                + " status INTEGER, lock_time INTEGER, last_login_date INTEGER, manual_logout INTEGER, local_cover_path TEXT)");
        db.execSQL("CREATE TABLE vimage (_id INTEGER PRIMARY KEY, name TEXT, dev_id INTEGER, local_path TEXT,"
                + " remote_path TEXT, device_path TEXT, file_size INTEGER, type INTEGER, crop_state INTEGER,"
                + " downloaded INTEGER, deleted INTEGER, ext_info TEXT)");
        db.execSQL("CREATE TABLE vvideo (_id INTEGER PRIMARY KEY, name TEXT, dev_id INTEGER, local_path TEXT,"
                + " remote_path TEXT, device_path TEXT, file_size INTEGER, type INTEGER, crop_state INTEGER,"
                + " downloaded INTEGER, deleted INTEGER, gps_primary TEXT, gps_secondary TEXT, special_record INTEGER)");
        db.execSQL("CREATE TABLE track (_id INTEGER PRIMARY KEY, create_time INTEGER, dev_bssid TEXT, track_file TEXT,"
                + " start_pos TEXT, end_pos TEXT, sensor_status INTEGER, peak_speed REAL, total_time INTEGER,"
                + " total_mileage INTEGER, total_elevation TEXT, top_elevation REAL, add_elevation REAL)");
        db.execSQL("CREATE TABLE trackpoint (_id INTEGER PRIMARY KEY, track_time INTEGER, type INTEGER, time INTEGER,"
                + " dev_bssid TEXT, latitude REAL, longitude REAL, speed REAL, elevation REAL, original_flag TEXT)");
        db.execSQL("CREATE TABLE vdev (_id INTEGER PRIMARY KEY, uuid TEXT, name TEXT, ssid TEXT, bssid TEXT, alt_bssid TEXT,"
                + " connected_bssid TEXT, display_name TEXT, ip TEXT, dev_type INTEGER, folder_name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
