/*
 * Opens the private preferences file named account_store once, in the constructor, and exposes it.
 */
package com.bririrex.app.sdk.bz.usermgr.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the account keeps on the phone besides the user table.
 */
public class LocalStore {
    public final SharedPreferences prefs;

    public LocalStore(Context context) {
        prefs = context.getSharedPreferences("account_store", Context.MODE_PRIVATE);
    }
}
