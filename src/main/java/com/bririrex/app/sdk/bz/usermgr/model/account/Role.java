/*
 * Plain holder of one role's id, name and text.
 */
package com.bririrex.app.sdk.bz.usermgr.model.account;

/**
 * A role of the user in the cloud.
 */
public class Role {
    public long id;
    public String role, roleDes;
}
