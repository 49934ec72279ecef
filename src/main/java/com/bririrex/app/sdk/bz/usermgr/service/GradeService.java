/*
 * Holds the grade as a reference copied from the current user by initData and cleared by init and
 * release; it is not refreshed on its own.
 */
package com.bririrex.app.sdk.bz.usermgr.service;

import android.content.Context;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.model.grade.GradeInfo;

/**
 * The user's grade, taken from the account's user (its profile brings it).
 */
public class GradeService {
    private final AccountService account;
    /**
     * Volatile so the grade set on one thread is seen on others.
     */
    public volatile GradeInfo grade;

    public GradeService(Context context, AccountService account) {
        this.account = account;
    }

    public void init() {
        grade = null;
    }

    public void release() {
        grade = null;
    }

    public void initData() {
        User user = account.getCurrentUser();
        grade = user == null ? null : user.grade;
    }
}
