package com.bririrex.app.sdk.bz.usermgr.model.grade;

/**
 * The user's grade as the cloud sends it (read with Jackson; nothing in the app reads its fields yet).
 */
public class GradeInfo {
}
