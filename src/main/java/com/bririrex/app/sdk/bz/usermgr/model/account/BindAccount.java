package com.bririrex.app.sdk.bz.usermgr.model.account;

/**
 * The accounts of other services bound to the user, as the cloud sends them (read with Jackson;
 * nothing in the app reads their fields yet).
 */
public class BindAccount {
}
