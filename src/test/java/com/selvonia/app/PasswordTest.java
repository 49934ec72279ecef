/*
 * Walks the password screens against a local VendorServer and confirms each result by a real
 * password login through ApiHelper. setPsw logs in by SMS and opens SetPswActivity with the phone
 * and the server's last issued code, as the login screen would. type fills an EditText, toasted
 * compares the latest toast, and passwordLogin returns the JSON "code" of a password login, which
 * is 200 for success and 400 for rejection in these tests. Mismatch and empty-field checks are
 * local and synchronous, while anything that reaches the server is awaited with waitFor.
 */
package com.selvonia.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.selvonia.app.api.ApiHelper;
import com.selvonia.app.ui.activity.Anquanctivity;
import com.selvonia.app.ui.activity.EditPswActivity;
import com.selvonia.app.ui.activity.LoginActivity;
import com.selvonia.app.ui.activity.NewPswActivity;
import com.selvonia.app.ui.activity.SetPswActivity;
import com.selvonia.stubs.VendorServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.selvonia.app.TestSupport.click;
import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first password, forgetting or changing it, NewPswActivity's checks. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.vendor();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static boolean toasted(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    private static int passwordLogin(String phone, String password) throws Exception {
        // Parses the raw response as JSON; a non-JSON body or a missing "code" throws
        // JSONException and fails the test.
        return new JSONObject(ApiHelper.getInstance().loginbypassword(phone, password)).getInt("code");
    }

    /** SetPswActivity as LoginActivity opens it after an SMS login of phone. */
    private Activity setPsw(String phone) throws Exception {
        TestSupport.login(server, phone);
        // lastCode reads the most recent code the server issued for the phone, so the login above
        // must come first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetPswActivity.class)
                .putExtra("phone", phone).putExtra("code", server.lastCode(phone));
        return Robolectric.buildActivity(SetPswActivity.class, intent).setup().get();
    }

    @Test
    public void firstPasswordIsSetAfterAnSmsLogin() throws Exception {
        Activity activity = setPsw("13800000003");
        type(activity, R.id.et_newpsw, "pw1234");
        type(activity, R.id.et_newpsw2, "pw1235");
        click(activity.findViewById(R.id.btn_ok));
        // The mismatch is caught locally before any request, so the toast can be checked at once.
        assertTrue(toasted("两次密码输入不一致"));
        type(activity, R.id.et_newpsw2, "pw1234");
        click(activity.findViewById(R.id.btn_ok));
        // Success finishes the activity only after the server replies, so the test waits for it.
        waitFor(activity::isFinishing);
        assertEquals(200, passwordLogin("13800000003", "pw1234"));
    }

    @Test
    public void firstPasswordCanBeSkipped() throws Exception {
        Activity activity = setPsw("13800000003");
        click(activity.findViewById(R.id.btn_next));
        assertTrue(activity.isFinishing());
        // After skipping, the account has no password, so a login with an empty password is
        // rejected with 400.
        assertEquals(400, passwordLogin("13800000003", ""));
    }

    @Test
    public void forgottenPasswordIsResetFromTheLoginScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login.findViewById(R.id.tv_fogetpsw));
        Intent intent = shadowOf(login).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(EditPswActivity.class, intent).setup().get();
        TextView send = activity.findViewById(R.id.tv_send);
        click(send);
        // An empty phone field is rejected before any request is sent.
        assertTrue(toasted("请输入手机号"));
        type(activity, R.id.et_mobile, "13900000000");
        click(send);
        // A phone the server refuses yields the server's refusal toast, which arrives
        // asynchronously.
        waitFor(() -> toasted("该手机为非VIP,无法发送验证码"));
        type(activity, R.id.et_mobile, "13800000001");
        click(send);
        // The send button is disabled once the code request succeeds, and only then does lastCode
        // hold a code for this phone.
        waitFor(() -> !send.isEnabled());
        type(activity, R.id.et_code, server.lastCode("13800000001"));
        type(activity, R.id.et_newpsw, "new456");
        type(activity, R.id.et_newpsw2, "new456");
        click(activity.findViewById(R.id.btn_next));
        waitFor(activity::isFinishing);
        assertTrue(toasted("修改密码成功"));
        assertEquals(200, passwordLogin("13800000001", "new456"));
    }

    @Test
    public void passwordIsChangedFromAccountSecurityForTheAccountsPhone() throws Exception {
        TestSupport.login(server, "13800000001");
        Intent security = new Intent(RuntimeEnvironment.getApplication(), Anquanctivity.class).putExtra("phone", "13800000001");
        Activity anquan = Robolectric.buildActivity(Anquanctivity.class, security).setup().get();
        // The label switches to the change-password wording only after the account's state has
        // loaded asynchronously.
        waitFor(() -> ((TextView) anquan.findViewById(R.id.tv_psw)).getText().toString().equals("修改登录密码"));
        click(anquan.findViewById(R.id.lay_psw));
        Activity activity = Robolectric.buildActivity(EditPswActivity.class, shadowOf(anquan).getNextStartedActivity()).setup().get();
        EditText mobile = activity.findViewById(R.id.et_mobile);
        assertEquals("13800000001", mobile.getText().toString());
        // When opened from account security, the phone field is prefilled from the intent and
        // locked.
        assertFalse(mobile.isEnabled());
        TextView send = activity.findViewById(R.id.tv_send);
        click(send);
        waitFor(() -> !send.isEnabled());
        type(activity, R.id.et_code, server.lastCode("13800000001"));
        type(activity, R.id.et_newpsw, "new456");
        type(activity, R.id.et_newpsw2, "new457");
        click(activity.findViewById(R.id.btn_next));
        assertTrue(toasted("两次密码输入不一致"));
        type(activity, R.id.et_newpsw2, "new456");
        click(activity.findViewById(R.id.btn_next));
        waitFor(activity::isFinishing);
        assertEquals(200, passwordLogin("13800000001", "new456"));
    }

    @Test
    public void newPasswordScreenChecksItsFields() {
        // Built without extras; every check below is local, so no waiting is needed.
        Activity activity = Robolectric.buildActivity(NewPswActivity.class).setup().get();
        click(activity.findViewById(R.id.btn_next));
        assertTrue(toasted("请输入新密码"));
        type(activity, R.id.et_newpsw, "abc");
        click(activity.findViewById(R.id.btn_next));
        assertTrue(toasted("请再次输入新密码"));
        type(activity, R.id.et_newpsw2, "abd");
        click(activity.findViewById(R.id.btn_next));
        assertTrue(toasted("两次密码输入不一致"));
        assertFalse(activity.isFinishing());
        type(activity, R.id.et_newpsw2, "abc");
        click(activity.findViewById(R.id.btn_next));
        // Matching passwords finish the screen at once, with no server round trip awaited.
        assertTrue(activity.isFinishing());
    }
}
