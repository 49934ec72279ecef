/*
 * Plain holder of a title's ids and its text.
 */
package com.bririrex.app.sdk.bz.usermgr.model.account;

/**
 * A title the cloud has given the user.
 */
public class Designation {
    public int id, type;
    public String des;
}
