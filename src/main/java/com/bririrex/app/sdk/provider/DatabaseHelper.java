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
        super(context, "vy_provider.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY, login_name TEXT, password TEXT, nick_name TEXT,"
                + " status INTEGER, lock_time INTEGER, last_login_date INTEGER, manual_logout INTEGER, local_cover_path TEXT)");
        db.execSQL("CREATE TABLE vdev (_id INTEGER PRIMARY KEY, uuid TEXT, name TEXT, ssid TEXT, bssid TEXT, alt_bssid TEXT,"
                + " connected_bssid TEXT, display_name TEXT, ip TEXT, dev_type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
