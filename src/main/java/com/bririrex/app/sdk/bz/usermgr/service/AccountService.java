/*
 * Manages the app's user account: it restores a stored user from the local database, logs in with
 * an HTTP form post, keeps the session cookie and timeout, and fetches the user's profile into a
 * User object. The constructor builds the storage, grade and local-store helpers. initServices
 * must run before restoreSession, since it creates the lock, mapper, collections and DAOs that
 * later calls use. restoreSession picks the first stored user, starts a background auto-logon and
 * registers a request listener that logs in again when requests fail after the session has likely
 * expired. A network-change message schedules another auto-logon two seconds later.
 */
package com.bririrex.app.sdk.bz.usermgr.service;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.GlobalConfig.AppPlatform;
import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.feedback.service.FeedbackService;
import com.bririrex.app.sdk.bz.paiyouq.service.StorageService;
import com.bririrex.app.sdk.bz.usermgr.UserManager;
import com.bririrex.app.sdk.bz.usermgr.UserUrls;
import com.bririrex.app.sdk.bz.network.NetworkDelegate;
import com.bririrex.app.sdk.bz.usermgr.model.account.BindAccount;
import com.bririrex.app.sdk.bz.usermgr.model.account.Designation;
import com.bririrex.app.sdk.bz.usermgr.model.account.Points;
import com.bririrex.app.sdk.bz.usermgr.model.account.Role;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.model.db.AttentionNao;
import com.bririrex.app.sdk.bz.usermgr.model.db.UserDao;
import com.bririrex.app.sdk.bz.usermgr.model.db.UserPointNao;
import com.bririrex.app.sdk.bz.usermgr.model.grade.GradeInfo;
import com.bririrex.app.sdk.core.BaseService;
import com.bririrex.app.sdk.msg.Listener;
import com.bririrex.app.sdk.net.http.request.CloudRequest;
import com.bririrex.app.sdk.net.callback.RequestListener;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户账户功能逻辑
 */
public class AccountService extends BaseService implements Listener {
    /**
     * Session lifetime in milliseconds. It is 180,000 (three minutes) until a successful login
     * replaces it with the server's session_timeout. It is static, so every instance shares it.
     */
    private static      long                    sessionTimeout = 3 * 60 * 1000;
    /**
     * Read only through getSessionCheckInterval; nothing here changes it.
     */
    private static      long                    sessionCheckInterval = 60;
    private User                 currentUser;
    private NetworkDelegate      netService;
    private FeedbackService      feedbackService;
    private boolean              initialized    = false;
    /**
     * Cookie header value sent with authenticated requests. It is empty until a login succeeds,
     * then becomes "JSESSIONID=" plus the server's session id.
     */
    public String sessionCookie = "";
    public StorageService storageService;
    public GradeService gradeService;
    private boolean              refreshing     = false;
    private ObjectMapper mapper;
    /**
     * Keeps autoLogon from starting a second background logon thread; the thread's onEnd clears
     * it.
     */
    private boolean autoLogonRunning = false;
    public List<Integer> designationTypes;
    public HashMap<String, List<String>> groupMap;
    private boolean paused = false;
    /**
     * Set for the whole of login, so autoLogon and the network-change handler skip starting
     * another attempt.
     */
    private boolean loginInProgress = false;
    public LocalStore localStore;
    public UserDao userDao;
    public UserPointNao userPointNao;
    public AttentionNao attentionNao;
    /**
     * Monitor for doLogin, created in initServices, so doLogin must not run before initServices.
     */
    private Object        lock;

    /**
     * Builds only the helpers that take this service as owner; the network, feedback and database
     * members stay null until initServices runs.
     */
    public AccountService(Context context) {
        super(context);
        storageService = new StorageService(this.context, this);
        gradeService = new GradeService(this.context, this);
        localStore = new LocalStore(context);
    }

    @Override
    public void initServices() {
        netService = SdkContext.getInstance().networkDelegate;
        feedbackService = SdkContext.getInstance().feedbackManager;
        lock = new Object();
        mapper = JsonUtils.getObjectMapper();
        groupMap = new HashMap<>();
        designationTypes = new ArrayList<>();
        userDao = new UserDao(context);
        userPointNao = new UserPointNao();
        attentionNao = new AttentionNao();
        // Subscribes to message 131841, which msgArrival treats as a network change.
        SdkContext.getInstance().msgCenter.register(131841, this);
        storageService.init();
        gradeService.init();
    }
    
    @Override
    public void restoreSession() {
        // Takes the first stored user as current but marks it logged out, so autoLogon logs in
        // again with its saved password.
        List<User> users = userDao.queryAll();
        if(users != null && users.size() > 0) {
            currentUser = users.get(0);
            currentUser.isLogon = false;
        }
        storageService.release();
        gradeService.release();
        
        // Each call appends 1 and 2, so calling restoreSession twice leaves duplicates in
        // designationTypes.
        initDesignationTypes();
        
        // The login runs on a worker thread, so restoreSession returns before it finishes.
        autoLogon();
        registerSessionListener();
    }
    
    public boolean isLogon() {
        return currentUser != null && currentUser.isLogon;
    }
    
    public boolean isReady() {
        // Ready needs a logged-in user, a connected network, and either a ready storage service or
        // an enabled feedback service.
        return currentUser != null && currentUser.isLogon && netService.networkManager.isNetworkConnected() && (storageService.isReady() || feedbackService.isEnabled());
    }
    
    /**
     * Status 4 with a lockTime still in the future means locked. Once that time passes, status and
     * lockTime are reset to 0 and saved, so later calls return false at once. Example: a lockTime
     * one hour ahead returns true; one second in the past returns false and clears the lock.
     */
    public boolean isLocked() {
        if(isLogon()) {
            if(currentUser.status == 4) {
                if(currentUser.lockTime != 0) {
                    if(currentUser.lockTime - System.currentTimeMillis() > 0) {
                        VLog.v("AccountService", "user.lockTime=" + currentUser.lockTime);
                        return true;
                    }
                    else {
                        currentUser.status = 0;
                        currentUser.lockTime = 0;
                        userDao.update(currentUser);
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Expects currentUser to be set. Returns an empty string once the lock time has passed or is
     * zero.
     */
    public String getLockTimeText() {
        if(currentUser.lockTime - System.currentTimeMillis() > 0) {
            return TimeUtils.formatFull(currentUser.lockTime, true);
        }
        
        return "";
    }


    @Override
    public void startBackgroundInit() {
        // Each initData runs on its own thread, so the two run in parallel and neither waits for
        // the other.
        new VRunnable("StorageService_initData") {
            @Override
            public void vrun() {
                storageService.initData();
            }
        }.start();

        new VRunnable("GradeService_initData") {
            @Override
            public void vrun() {
                gradeService.initData();
            }
        }.start();
    }

    private void initDesignationTypes(){
        designationTypes.add(1);
        designationTypes.add(2);
   }

    /**
     * With no stored user, it logs in with the package name as login name and a fixed password.
     * The method is synchronized on this object, so the flag check and set cannot interleave, and
     * two callers cannot both start a thread.
     */
    private synchronized void autoLogon() {
        if(loginInProgress)return;
        if(currentUser == null) {
            currentUser = new User();
            currentUser.loginName = GlobalConfig.packageName;
            currentUser.plainPassword = "<DEFAULT_PASSWORD>";
        }
        if(!autoLogonRunning && !currentUser.isLogon) {
            autoLogonRunning = true;
            new VRunnable("doAutoLogon()"){
                @Override
                protected void onEnd() {
                    autoLogonRunning = false;
                };
                
                @Override
                public void vrun() {
                    login(currentUser);
                    // On Custom_jac_app, doLogin returns 0 without sending a request, so the
                    // session is marked updated here instead.
                    if(GlobalConfig.platform == AppPlatform.Custom_jac_app) {
                        SdkContext.getInstance().sessionManager.updateSession(true);
                    }
                }
            }.start();
        }
    }
    
    /**
     * 登录
     */
    public int login(User user) {
        // The flag is cleared in finally, so an exception thrown from doLogin cannot leave later
        // auto-logons blocked.
        try {
            loginInProgress = true;
            return doLogin(user);
        }
        finally {
            loginInProgress = false;
        }
    }

    /**
     * 用户登录
     *
     */
    public int doLogin(User user) {
        // Returns 0 (success) without touching currentUser or the network.
        if(GlobalConfig.platform == AppPlatform.Custom_jac_app) {
            return 0;
        }
        // Serializes logins from autoLogon and the session listener, so only one request and one
        // update of currentUser run at a time.
        synchronized (lock) {
            try {
                CloudRequest request = CloudRequest.post(UserUrls.LOGIN_URL);
                request.contentType("application/x-www-form-urlencoded");
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", user.loginName);
                params.put("password", user.plainPassword);
                params.put("pcode", "0x100A");
                params.put("client", "app");
                params.put("from", "6");
                // Builds a form body with URL-encoded values joined by &, in HashMap iteration
                // order. For example, username "a b" becomes username=a+b.
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> p : params.entrySet()) {
                    form.append(form.length() == 0 ? "" : "&").append(p.getKey()).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
                }
                int rspCode = request.send(form.toString()).code();
                String body = request.body();
                VLog.v("AccountService", String.format("url:%s|param:%s|rsp:%s", UserUrls.LOGIN_URL, user.loginName, rspCode));
                // Return codes are 0 on success and 65541 when a 200 response carries a nonzero
                // error_code. Any other status, or any exception, including a body that fails to
                // parse, falls through to 7340032.
                if(rspCode == 200) {
                    try {
                        JSONObject jo = new JSONObject(body);
                        int errorCode = jo.optInt("error_code");
                        if(errorCode == 0) {
                            // error_info is itself a JSON string holding session_timeout in
                            // seconds and the session id. A session_timeout of "1800" sets
                            // sessionTimeout to 1,800,000 ms.
                            JSONObject errorInfo = new JSONObject(jo.optString("error_info"));
                            sessionTimeout = Integer.valueOf(errorInfo.getString("session_timeout")) * 1000;
                            sessionCookie = "JSESSIONID=" + errorInfo.optString("session");
                            //登录成功
                            currentUser = user;
                            currentUser.id = jo.optInt("user_id");
                            currentUser.serverUserId = user.id;
                            currentUser.isLogon = true;
                            currentUser.isManualLogout = false;
                            currentUser.lastSessionRefreshData = System.currentTimeMillis();
                            // An existing row keeps its other columns and takes only the login
                            // date, logout flag and password from this login, and its cover path
                            // is copied back onto the live user. A login name not yet stored is
                            // inserted whole.
                            User stored = userDao.queryByLoginName(currentUser.loginName);
                            if( stored != null ) {
                                stored.lastLoginDate = currentUser.lastLoginDate;
                                stored.isManualLogout = currentUser.isManualLogout;
                                stored.plainPassword = currentUser.plainPassword;
                                userDao.update(stored);
                                currentUser.localCoverPath = stored.localCoverPath;
                            }
                            else {
                                userDao.insert(currentUser);
                            }
                            SdkContext.getInstance().sessionManager.updateSession(true);
                            return 0;
                        } else {
                            return 65541;
                        }
                    }
                    catch (Exception e) {
                        VLog.e("AccountService", e);
                    }
                }
                else {
                    return 7340032;
                }
            }
            catch (Exception e) {
                VLog.e("AccountService", e);
            }
        }
        return 7340032;
    }

    /**
     * 获取用户信息
     */
    public User fetchUserInfo(User user) throws Exception {
        // Needs a prior login: the request sends sessionCookie, and the URL is formatted with
        // user.id.
        CloudRequest request = CloudRequest.get(String.format(UserUrls.USER_INFO_URL, user.id));
        request.contentType("application/json");
        request.header("Cookie", sessionCookie);
        int rspCode = request.send(null).code();
        String body = request.body();
        VLog.v("AccountService", String.format("url:%s|param:%s|rsp:%s", UserUrls.USER_INFO_URL, user.id, rspCode));
        // Fills the passed user in place and returns it. A parse error is logged, and the user
        // comes back with whatever fields were set before the error. A non-200 response goes to
        // ErrorHandler and throws instead.
        if(rspCode == 200) {
            try {
                JSONObject jo = new JSONObject(body);
                user.nickName = StringUtils.removeNull(jo.optString("name"));
                user.loginName = StringUtils.removeNull(jo.optString("loginName"));
                user.location = StringUtils.removeNull(jo.optString("location"));
                user.sex = jo.optInt("sex");
                user.phoneNo = StringUtils.removeNull(jo.optString("phoneNo"));
                user.temporaryContact = StringUtils.removeNull(jo.optString("temporaryContact"));
                user.des = StringUtils.removeNull(jo.optString("des"));
                user.coverPath = StringUtils.removeNull(jo.optString("coverPath"));
                user.backgroundPath = StringUtils.removeNull(jo.optString("backgroundPath"));
                // A missing lastLoginDate defaults to the current time.
                user.lastLoginDate = jo.optLong("lastLoginDate", System.currentTimeMillis());
                user.points = jo.optInt("points");
                user.fromWhere = jo.optInt("fromWhere");
                user.loginDays = jo.optInt("loginDays");
                user.status = jo.optInt("status");
                user.lockTime = jo.optLong("lockTime");
                //绑定账号信息
                if(jo.has("bindAccount")) {
                    user.bindAccount = mapper.readValue(jo.getJSONObject("bindAccount").toString(), BindAccount.class);
                }
                //认证信息
                JSONArray jsonArray = jo.optJSONArray("designation");
                // designation and roles are replaced only when the array is non-empty; otherwise
                // the user keeps its earlier lists. Missing ids and types default to -1.
                if (jsonArray != null && jsonArray.length() > 0) {
                    List<Designation> designations = new ArrayList<Designation>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject designationJson = jsonArray.getJSONObject(i);
                        Designation designation = new Designation();
                        designation.id = designationJson.optInt("id", -1);
                        designation.type = designationJson.optInt("type", -1);
                        designation.des = designationJson.optString("des");
                        designations.add(designation);
                    }
                    user.designation = designations;
                }
                //云名称和密码
                user.cloudName = jo.optString("cloudName");
                user.cloudPassword = jo.optString("cloudPassword");
                // 获取角色列表
                JSONArray roleArray = jo.optJSONArray("roles");
                if (roleArray != null && roleArray.length() > 0) {
                    // Roles go into a HashSet, so entries equal under Role's equals and hashCode
                    // collapse into one.
                    Set<Role> roles = new HashSet<>();
                    for (int i = 0; i < roleArray.length(); i++) {
                        JSONObject roleJson = roleArray.getJSONObject(i);
                        Role role = new Role();
                        role.id = roleJson.optLong("id", -1);
                        role.role = roleJson.optString("role");
                        role.roleDes = roleJson.optString("roleDes");
                        roles.add(role);
                    }
                    user.roles = roles;
                }

                // pointsObj is mapped field by field into a new Points object on this user.
                parsePoints(jo.optJSONObject("pointsObj"), user);

                if (jo.has("grade")) {
                    JSONObject grade = jo.optJSONObject("grade");
                    if (null != grade) {
                        user.grade = mapper.readValue(grade.toString(), GradeInfo.class);
                    }
                }
            } catch (Exception e) {
                VLog.e("AccountService", e);
            }
            return user;
        } else {
            ErrorHandler.handleError(body);
            throw new Exception("queryUser info failed");
        }
    }

    /**
     * 注册监听（自动登录监听）
     */
    private void registerSessionListener(){
        // Listens to requests of both session actions. A successful request keeps the session
        // clock fresh, and a failed one may trigger a new login.
        List<Integer> action = new ArrayList<>();
        action.add(UserManager.SESSION_ACTION_MAIN);
        action.add(UserManager.SESSION_ACTION_SUB);
        CloudRequest.register(new RequestListener(action) {
            // Stops the failure handler from starting a second login while doLogin is already
            // running inside it.
            boolean running = false;
            @Override
            public void onResponse(int action, String url, String result, int code, final HttpURLConnection conn){
                // Any 200 response, other than from the login or session URLs, that carried the
                // current cookie counts as activity and resets the session clock.
                if(code == 200) {
                    if(!running && currentUser != null && !currentUser.isManualLogout
                            && !UserUrls.LOGIN_URL.equals(url) && !UserUrls.SESSION_URL.equals(url)) {
                        String requestCookie = conn.getRequestProperty("Cookie");
                        if(sessionCookie != null && sessionCookie.equals(requestCookie)){
                            currentUser.lastSessionRefreshData = System.currentTimeMillis();
                        }
                    }
                }
            }

            @Override
            public void onComplete(int action, String url, String result, String extra){}

            @Override
            public void onFailure(int action, String url, String result) {
                if(!running && currentUser != null && !currentUser.isManualLogout
                        && !UserUrls.LOGIN_URL.equals(url) && !UserUrls.SESSION_URL.equals(url)) {
                    // Skips the new login while the session is within its timeout minus 15
                    // seconds. With a 1,800,000 ms timeout, failures are ignored until 1,785,000
                    // ms after the last refresh.
                    if(System.currentTimeMillis() - currentUser.lastSessionRefreshData < sessionTimeout - 15000){
                        return;
                    }
                    if(!netService.networkManager.isNetworkConnected()) {
                        return;
                    }
                    running = true;
                    try {
                        // Runs synchronously on the thread that reported the failure, waiting on
                        // the same lock as other logins.
                        doLogin(currentUser);
                    } catch (Exception e) {
                        VLog.e("AccountService", e);
                    } finally {
                        running = false;
                    }
                }
            }
        });
    }

    public User getCurrentUser() {
        return currentUser;
    }

    @Override
    public boolean msgArrival(int what, Object data) {
        switch (what) {
            case 131841://网络变更
                // Skips the retry while a login is running. Otherwise autoLogon runs on the shared
                // handler after 2 seconds, and does nothing there if the user is already logged
                // on.
                if(loginInProgress)
                    break;
                SdkContext.getInstance().handler.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        autoLogon();
                    }
                }, 2 * 1000);
                break;
        }
        
        return false;
    }

    /**
     * Missing keys become 0 through optInt and optLong. The new Points replaces any earlier one on
     * the given user, which is the parameter, not the field of the same name.
     */
    private void parsePoints(JSONObject data, User currentUser) {
        Points point = new Points();
        point.id = data.optLong("id");
        point.totalPoints = data.optInt("totalPoints");
        point.lastSyncPoints = data.optInt("lastSyncPoints");
        point.lastWeekPoints = data.optInt("lastWeekPoints");
        point.curWeekPoints = data.optInt("curWeekPoints");
        point.curWeekSort = data.optInt("curWeekSort");
        currentUser.point = point;
    }
    /**
     * Returns the static value, 60, unless other code changes the field.
     */
    public long getSessionCheckInterval() {
        return sessionCheckInterval;
    }
}
