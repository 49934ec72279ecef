package com.bririrex.app.sdk.bz.usermgr.model.db;

/**
 * Store of the user's points (nothing is stored in it yet).
 */
public class UserPointNao {
}
