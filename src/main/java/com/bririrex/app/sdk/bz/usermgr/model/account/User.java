/*
 * Plain holder of a user's login, cloud profile and session data; UserDao stores only the login
 * name, password, nickname, lock state, last login, manual logout flag and local cover path.
 */
package com.bririrex.app.sdk.bz.usermgr.model.account;

import com.bririrex.app.sdk.bz.usermgr.model.grade.GradeInfo;

import java.util.List;
import java.util.Set;

/**
 * A user of the camera vendor's cloud: the login, the profile the cloud keeps, and the session.
 */
public class User {
    /** The cloud's id of the user, and the id the user had before the last login. */
    public int id, serverUserId;
    /**
     * plainPassword is what UserDao writes to the password column.
     */
    public String loginName, plainPassword;
    public boolean isLogon, isManualLogout;
    public long lastLoginDate, lastSessionRefreshData;
    /** 4 while the account is locked until lockTime (ms). */
    public int status;
    public long lockTime;
    public String nickName, location, phoneNo, temporaryContact, des;
    public int sex, points, fromWhere, loginDays;
    public String coverPath, backgroundPath, localCoverPath;
    public String cloudName, cloudPassword;
    public BindAccount bindAccount;
    public List<Designation> designation;
    public Set<Role> roles;
    public Points point;
    public GradeInfo grade;
}
