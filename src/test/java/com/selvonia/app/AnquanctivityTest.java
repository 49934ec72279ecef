/*
 * Drives the account-security screens under Robolectric against a VendorServer that is started for
 * each test and stopped after it. Each test logs in a phone number through TestSupport. One test
 * goes from the main screen's third bottom-bar tab to the security screen, then into the new-phone
 * screen, which newPhone fills with a number before requesting a code; after the change it checks
 * that the main screen shows the new number once resumed. The other tests enter a code that cannot
 * match the issued one, or open the security screen for an account with no password and check the
 * row's text.
 */
package com.selvonia.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.selvonia.app.ui.activity.Anquanctivity;
import com.selvonia.app.ui.activity.MainActivity;
import com.selvonia.app.ui.activity.NewPhoneNextActivity;
import com.selvonia.app.utils.BottomBar;
import com.selvonia.stubs.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.selvonia.app.MyFragmentTest.text;
import static com.selvonia.app.TestSupport.click;
import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Account security: the password row and changing the bound phone. */
@RunWith(RobolectricTestRunner.class)
public class AnquanctivityTest {

    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, so codes and logins never carry over between tests;
        // @After stops it even when an assertion fails.
        server = TestSupport.vendor();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The "新手机号" screen with the new phone and the code sent to it filled in. */
    private NewPhoneNextActivity newPhone(Intent intent, String phone) throws Exception {
        // The intent is whatever the previous screen started, or an empty one when a test opens
        // the screen directly; setup() takes it through create, start and resume so its views
        // exist before text is typed.
        NewPhoneNextActivity activity = Robolectric.buildActivity(NewPhoneNextActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.et_mobile)).setText(phone);
        click(activity.findViewById(R.id.tv_send));
        // The send button turning disabled is taken as the sign that the code request went out, so
        // lastCode has a code for this phone afterwards.
        waitFor(() -> !activity.findViewById(R.id.tv_send).isEnabled());
        return activity;
    }

    @Test
    public void changesBoundPhoneShownOnMyPage() throws Exception {
        TestSupport.login(server, "13800000001");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Child 2 of the bottom bar is the tab holding tv_phone and lay_psw.
        click(((BottomBar) main.get().findViewById(R.id.bottom_bar)).getChildAt(2));
        waitFor(() -> text(main.get(), R.id.tv_phone).equals("13800000001"));
        click(main.get().findViewById(R.id.lay_psw));
        // Pausing main before the next screen starts mirrors a real hand-off, so that the later
        // resume() runs onResume again, and that is when tv_phone must show the new number.
        main.pause();
        // Robolectric records started activities instead of launching them, so the recorded intent
        // is passed to buildActivity to bring up the security screen with the same extras.
        Activity security = Robolectric.buildActivity(Anquanctivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        waitFor(() -> text(security, R.id.tv_psw).equals("修改登录密码"));

        click(security.findViewById(R.id.lay_phone));
        NewPhoneNextActivity activity = newPhone(shadowOf(security).getNextStartedActivity(), "13800000009");
        ((EditText) activity.findViewById(R.id.et_code)).setText(server.lastCode("13800000009"));
        click(activity.findViewById(R.id.btn_next));
        waitFor(activity::isFinishing);
        assertEquals("更改绑定手机成功", ShadowToast.getTextOfLatestToast());

        // Only after main resumes does the waitFor expect tv_phone to switch to 13800000009.
        main.resume();
        waitFor(() -> text(main.get(), R.id.tv_phone).equals("13800000009"));
    }

    @Test
    public void wrongCodeKeepsThePhone() throws Exception {
        TestSupport.login(server, "13800000001");
        NewPhoneNextActivity activity = newPhone(new Intent(), "13800000009");
        String code = server.lastCode("13800000009");
        ((EditText) activity.findViewById(R.id.et_code)).setText(code.equals("000000") ? "000001" : "000000");
        click(activity.findViewById(R.id.btn_next));
        waitFor(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
        // Unlike a successful change, a wrong code must leave the screen open for another try.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void accountWithoutPasswordOffersToSetOne() throws Exception {
        TestSupport.login(server, "13800000003");
        Activity security = Robolectric.buildActivity(Anquanctivity.class,
                new Intent().putExtra("phone", "13800000003")).setup().get();
        waitFor(() -> text(security, R.id.tv_psw).equals("设置登录密码"));
    }
}
