package com.bririrex.app.sdk.bz.usermgr.model.db;

/**
 * Store of the users the user follows (nothing is stored in it yet).
 */
public class AttentionNao {
}
