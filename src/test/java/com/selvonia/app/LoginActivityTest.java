/*
 * Drives LoginActivity against the vendor stub server, which issues SMS codes readable through
 * lastCode and decides which numbers may log in and which already have a password. Requests
 * complete off the main thread, so tests wait for toasts, for the activity to finish or for stored
 * values rather than checking at once. A successful login stores "etc_userid", "etc_phone" and
 * "etc_token" through AbSharedUtil. The first SMS login of an account without a password also
 * starts SetPswActivity with the phone as an extra. The last test opens the notes dialog and both
 * web pages and checks their titles and URLs.
 */
package com.selvonia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.baselibrary.utils.AbSharedUtil;
import com.selvonia.app.ui.activity.LoginActivity;
import com.selvonia.app.ui.activity.SetPswActivity;
import com.selvonia.app.ui.activity.WebViewActivity;
import com.selvonia.app.utils.ClickUtils;
import com.selvonia.stubs.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.selvonia.app.TestSupport.click;
import static com.selvonia.app.TestSupport.hasText;
import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SMS and password login, the notes, terms and privacy pages. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private VendorServer server;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.vendor();
        ClickUtils.isFastClick(); // a click left by an earlier test at this very time would block the next one
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static boolean toasted(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    private String pref(String key) {
        return AbSharedUtil.getString(activity, key);
    }

    @Test
    public void smsLoginStoresTheSessionAndAsksForAFirstPassword() throws Exception {
        TextView send = activity.findViewById(R.id.tv_send);
        type(R.id.et_mobile, "13800000003");
        click(send);
        // While the resend countdown runs, the send button is disabled and its text ends with the
        // countdown suffix.
        waitFor(() -> !send.isEnabled());
        assertTrue(send.getText().toString().endsWith("秒重发"));
        // The code is taken from the server, so the test never depends on a fixed value.
        type(R.id.et_code, server.lastCode("13800000003"));
        click(activity.findViewById(R.id.btn_login));
        waitFor(activity::isFinishing);
        assertEquals("1003", pref("etc_userid"));
        assertEquals("13800000003", pref("etc_phone"));
        // Only presence is checked, because the server issues the token.
        assertNotNull(pref("etc_token"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetPswActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13800000003", next.getStringExtra("phone"));
    }

    @Test
    public void smsLoginOfAnAccountWithAPasswordJustCloses() throws Exception {
        type(R.id.et_mobile, "13800000001");
        click(activity.findViewById(R.id.tv_send));
        waitFor(() -> server.lastCode("13800000001") != null);
        type(R.id.et_code, server.lastCode("13800000001"));
        click(activity.findViewById(R.id.btn_login));
        waitFor(activity::isFinishing);
        // An account that already has a password finishes without starting any other screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void smsLoginRefusesAnEmptyPhoneANonVipAndAWrongCode() throws Exception {
        click(activity.findViewById(R.id.tv_send));
        // An empty phone is refused locally, so this toast is checked at once; the next two
        // refusals come from the server and are awaited.
        assertTrue(toasted("请输入手机号"));
        type(R.id.et_mobile, "13900000000");
        click(activity.findViewById(R.id.tv_send));
        waitFor(() -> toasted("该手机为非VIP,无法登录"));
        type(R.id.et_mobile, "13800000002");
        type(R.id.et_code, "000000");
        click(activity.findViewById(R.id.btn_login));
        waitFor(() -> toasted("验证码错误或已过期"));
        assertFalse(activity.isFinishing());
        // After the failed attempts, no session is stored.
        assertEquals(null, pref("etc_token"));
    }

    @Test
    public void accountMissingAfterLoginIsReported() throws Exception {
        type(R.id.et_mobile, "13800000009");
        click(activity.findViewById(R.id.tv_send));
        waitFor(() -> server.lastCode("13800000009") != null);
        type(R.id.et_code, server.lastCode("13800000009"));
        // The phone is edited while the login is on its way: checkPassword asks about the new text.
        activity.findViewById(R.id.btn_login).performClick();
        type(R.id.et_mobile, "13800000008");
        waitFor(() -> toasted("该账号不存在"));
        // The activity stays open when the account lookup fails.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void passwordLoginNeedsTheAgreementAndShowsThePasswordOnTheEye() throws Exception {
        click(activity.findViewById(R.id.tv_right_login));
        type(R.id.et_mobile, "13800000001");
        type(R.id.et_psw, "abc123");
        click(activity.findViewById(R.id.lay_eye));
        // lay_eye switches the field to HideReturnsTransformationMethod, so the password shows in
        // clear.
        assertTrue(((EditText) activity.findViewById(R.id.et_psw)).getTransformationMethod()
                instanceof HideReturnsTransformationMethod);
        ((CheckBox) activity.findViewById(R.id.cb_box)).setChecked(false);
        click(activity.findViewById(R.id.btn_login));
        assertTrue(toasted("请同意协议"));
        ((CheckBox) activity.findViewById(R.id.cb_box)).setChecked(true);
        click(activity.findViewById(R.id.btn_login));
        waitFor(activity::isFinishing);
        // A password login shows its success toast before finishing, and it stores the same keys
        // as SMS login.
        assertTrue(toasted("登录成功"));
        assertEquals("1001", pref("etc_userid"));
        assertEquals("13800000001", pref("etc_phone"));
    }

    @Test
    public void notesTermsAndPrivacyPagesOpen() throws Exception {
        click(activity.findViewById(R.id.tv_zhuyi));
        Dialog notes = ShadowDialog.getLatestDialog();
        // The notes open as a dialog; btn_right must dismiss it.
        assertTrue(notes.isShowing() && hasText(notes.getWindow().getDecorView(), "注意事项"));
        click(notes.findViewById(R.id.btn_right));
        assertFalse(notes.isShowing());
        // Each row holds the view id name, the URL the page must load and the title text it must
        // show.
        String[][] pages = {{"tv_xieyi", "http://static.service.example/sla.html", "服务协议"},
                {"tv_zhengce", "http://static.service.example/privacy_policy.html", "隐私政策"}};
        for (String[] page : pages) {
            // The id is resolved by name at run time through getIdentifier, which lets the table
            // hold ids as strings.
            click(activity.findViewById(activity.getResources().getIdentifier(page[0], "id", activity.getPackageName())));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // The intent the row started is fed to a new WebViewActivity, which must show the
            // title and load the URL.
            Activity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            assertTrue(hasText(web.getWindow().getDecorView(), page[2]));
            assertEquals(page[1], shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        }
    }
}
