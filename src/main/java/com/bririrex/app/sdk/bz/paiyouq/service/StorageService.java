/*
 * Holds a readiness flag that init and release clear and initData sets from the account's logon
 * state at that moment; it does not follow later logins or logouts.
 */
package com.bririrex.app.sdk.bz.paiyouq.service;

import android.content.Context;

import com.bririrex.app.sdk.bz.usermgr.service.AccountService;

/**
 * The user's tracks and stories kept with the cloud. They belong to the logged-on user: the
 * storage is ready once its data was loaded for one, until it is released.
 */
public class StorageService {
    private final AccountService account;
    /**
     * Volatile so a flag set on one thread is seen by readers on others.
     */
    private volatile boolean ready;
    /** Downloaded videos waiting for the cloud upload; null while no upload runs. */
    public JobQueue jobQueue;

    public StorageService(Context context, AccountService account) {
        this.account = account;
    }

    public void init() {
        ready = false;
    }

    public void release() {
        ready = false;
    }

    public void initData() {
        ready = account.isLogon();
    }

    public boolean isReady() {
        return ready;
    }
}
