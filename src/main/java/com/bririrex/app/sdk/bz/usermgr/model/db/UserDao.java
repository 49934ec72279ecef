/*
 * Maps users to and from the user table through the content resolver. Writes go through toValues,
 * which leaves out the key, so insert adds the cloud id itself and update matches on it; reads go
 * through query, which fills the same fields back and leaves the rest of User at its defaults.
 */
package com.bririrex.app.sdk.bz.usermgr.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.provider.BaseProviderDao;

import java.util.ArrayList;
import java.util.List;

/**
 * The users who logged in on this phone, in VYProvider's user table: _id is the cloud's user id.
 */
public class UserDao extends BaseProviderDao<User> {
    public static final Uri CONTENT_URI = Uri.parse("content://com.example.apps.camera.c05/user");

    public UserDao(Context context) {
        super(context);
    }

    @Override
    public List<User> queryAll() {
        return query(null, null);
    }

    /** The stored user with this login name, null when none is. */
    public User queryByLoginName(String loginName) {
        // When several rows share the login name, the first the provider returns wins.
        List<User> users = query("login_name=?", new String[]{loginName});
        return users.isEmpty() ? null : users.get(0);
    }

    @Override
    public void insert(User user) {
        ContentValues values = toValues(user);
        // toValues leaves the key out, so it is added here.
        values.put(_ID, user.id);
        getResolver().insert(CONTENT_URI, values);
    }

    @Override
    public int update(User user) {
        // Returns the number of rows changed, 0 when no row has the user's id; the key is never
        // rewritten.
        return getResolver().update(CONTENT_URI, toValues(user), _ID + "=?", new String[]{String.valueOf(user.id)});
    }

    private List<User> query(String selection, String[] args) {
        List<User> users = new ArrayList<>();
        Cursor c = getResolver().query(CONTENT_URI, null, selection, args, null);
        // A null cursor from the provider gives an empty list rather than an error.
        if (c == null) {
            return users;
        }
        try {
            while (c.moveToNext()) {
                User u = new User();
                // A missing column throws IllegalArgumentException, and the finally block still
                // closes the cursor.
                u.id = c.getInt(c.getColumnIndexOrThrow(_ID));
                u.loginName = c.getString(c.getColumnIndexOrThrow("login_name"));
                u.plainPassword = c.getString(c.getColumnIndexOrThrow("password"));
                u.nickName = c.getString(c.getColumnIndexOrThrow("nick_name"));
                u.status = c.getInt(c.getColumnIndexOrThrow("status"));
                u.lockTime = c.getLong(c.getColumnIndexOrThrow("lock_time"));
                u.lastLoginDate = c.getLong(c.getColumnIndexOrThrow("last_login_date"));
                // Stored as 1 or 0 by toValues; any other value reads as false.
                u.isManualLogout = c.getInt(c.getColumnIndexOrThrow("manual_logout")) == 1;
                u.localCoverPath = c.getString(c.getColumnIndexOrThrow("local_cover_path"));
                users.add(u);
            }
        } finally {
            c.close();
        }
        return users;
    }

    private static ContentValues toValues(User u) {
        ContentValues values = new ContentValues();
        values.put("login_name", u.loginName);
        values.put("password", u.plainPassword);
        values.put("nick_name", u.nickName);
        values.put("status", u.status);
        values.put("lock_time", u.lockTime);
        values.put("last_login_date", u.lastLoginDate);
        values.put("manual_logout", u.isManualLogout ? 1 : 0);
        values.put("local_cover_path", u.localCoverPath);
        return values;
    }
}
