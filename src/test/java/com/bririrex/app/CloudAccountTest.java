/*
 * Tests the camera SDK's account handling against a cloud server started fresh for every test.
 * Each test stores or omits a user before starting the SDK, then drives the AccountService taken
 * from the SDK context. The tests cover the user the SDK logs in on first run, a stored user whose
 * session the cloud ends, and a login the cloud refuses. LoginGuard is then checked against the
 * UserManager's logged-in state.
 */
package com.bririrex.app;

import android.app.Activity;
import android.app.Application;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.usermgr.UserManager;
import com.bririrex.app.sdk.bz.usermgr.UserUrls;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.model.db.UserDao;
import com.bririrex.app.sdk.bz.usermgr.service.AccountService;
import com.bririrex.app.sdk.net.http.request.CloudRequest;
import com.bririrex.app.ui.util.BelteTixSDK;
import com.bririrex.app.ui.util.LoginGuard;
import com.selvonia.app.R;
import com.selvonia.app.TestSupport;
import com.selvonia.stubs.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The camera SDK's own account with its vendor cloud: login, profile, session and the login guard. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        // A new cloud server for each test, so no session or login carries over from one test to
        // the next.
        cloud = TestSupport.cloud();
    }

    @After
    public void tearDown() {
        // Stopped after every test so the next setUp can start its own.
        cloud.stop();
    }

    private AccountService startSdk() {
        // Starting the SDK is what runs the login, so the account service is read from the SDK
        // context only after it.
        BelteTixSDK.startCameraMoudule(app);
        return SdkContext.getInstance().userService;
    }

    /**
     * Written straight through UserDao before the SDK starts, so the start finds this user and
     * logs in with its name and plain password.
     */
    private void storeUser(int id, String login, String password) {
        User user = new User();
        user.id = id;
        user.loginName = login;
        user.plainPassword = password;
        new UserDao(app).insert(user);
    }

    @Test
    public void firstRunLogsInTheSdksUserAndReadsItsProfile() throws Exception {
        AccountService account = startSdk();
        // the login marks the user logged in, then stores it
        waitFor(() -> UserManager.isLoggedIn() && new UserDao(app).queryByLoginName("com.selvonia.app") != null);
        // Id 7 is what the cloud server gives the user logged in on first run.
        User user = account.getCurrentUser();
        assertEquals(7, user.id);

        account.fetchUserInfo(user);
        assertEquals("Selvonia", user.nickName);
        assertEquals("13800000001", user.phoneNo);
        assertEquals(2, user.designation.size());
        assertEquals("安全驾驶", user.designation.get(1).des);
        assertEquals("driver", user.roles.iterator().next().role);
        assertEquals(120, user.point.totalPoints);

        // An AtomicBoolean because the anonymous callback can only change an effectively final
        // local; it holds !cancel, so true means the callback ran with cancel false.
        AtomicBoolean called = new AtomicBoolean();
        Activity screen = Robolectric.buildActivity(Activity.class).get();
        assertTrue(LoginGuard.checkLogin(screen, new LoginGuard.LoginCallback() {
            @Override
            public void onLoginResult(boolean cancel) {
                called.set(!cancel);
            }
        }));
        // True here shows the callback has already run by the time checkLogin returns, with no
        // waiting.
        assertTrue(called.get());
    }

    @Test
    public void storedUserLogsInAndLogsInAgainWhenItsSessionIsEnded() throws Exception {
        storeUser(8, "driver2", "pass2");
        AccountService account = startSdk();
        waitFor(UserManager::isLoggedIn);
        User user = account.getCurrentUser();
        assertEquals("driver2", user.loginName);
        assertEquals(8, user.id);
        // A request under the current session refreshes it.
        user.lastSessionRefreshData = 0;
        assertEquals("李雷", account.fetchUserInfo(user).nickName);
        assertEquals(2, user.roles.size());
        assertTrue(user.lastSessionRefreshData > 0);

        // The same user logs in on another phone: the cloud ends this session.
        String cookie = account.sessionCookie;
        // Sent directly rather than through the account service, so the cloud opens a second
        // session that the account knows nothing about.
        CloudRequest.post(UserUrls.LOGIN_URL).send("username=driver2&password=pass2");
        try {
            account.fetchUserInfo(user);
            fail("the ended session was accepted");
        } catch (Exception e) {
            assertEquals("queryUser info failed", e.getMessage());
        }
        // The failed fetch leaves a different cookie behind, and the next fetch succeeds on it.
        assertNotEquals(cookie, account.sessionCookie);
        assertEquals("上海市", account.fetchUserInfo(user).location);
    }

    @Test
    public void refusedLoginLeavesTheUserLoggedOutAndTheGuardSaysSo() throws Exception {
        storeUser(8, "driver2", "wrong");
        AccountService account = startSdk();
        // The login returns a numeric result code rather than throwing; 65541 is the value for a
        // wrong password.
        assertEquals(65541, account.login(account.getCurrentUser()));
        assertFalse(UserManager.isLoggedIn());
        // a login the cloud answers with an HTTP error (401 at an address it keeps for sessions) fails as well
        String login = UserUrls.LOGIN_URL;
        // LOGIN_URL is static, so it is restored in finally; otherwise later tests in the same run
        // would log in at the session address.
        UserUrls.LOGIN_URL = UserUrls.SESSION_URL;
        try {
            assertEquals(7340032, account.login(account.getCurrentUser()));
        } finally {
            UserUrls.LOGIN_URL = login;
        }
        assertFalse(UserManager.isLoggedIn());

        Activity screen = Robolectric.buildActivity(Activity.class).get();
        // With a null callback and no user logged in, checkLogin returns false and shows a toast,
        // which is waited for rather than read at once.
        assertFalse(LoginGuard.checkLogin(screen, null));
        waitFor(() -> app.getString(R.string.user_need_logon).equals(ShadowToast.getTextOfLatestToast()));
    }
}
