/*
 * Checks logout from the third tab of MainActivity against the vendor stub server.
 * TestSupport.login stores a session before the activity starts, so the tab fills in the nickname
 * and shows the logout row. dialogWith then finds the confirmation by its text among every dialog
 * shown so far. Cancelling keeps the token. Confirming clears the three stored keys, resets the
 * tab and leaves the server reporting the old token as logged out.
 */
package com.selvonia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.baselibrary.utils.AbSharedUtil;
import com.selvonia.app.api.ApiHelper;
import com.selvonia.app.ui.activity.MainActivity;
import com.selvonia.app.utils.BottomBar;
import com.selvonia.stubs.VendorServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.selvonia.app.TestSupport.click;
import static com.selvonia.app.TestSupport.hasText;
import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Logging out from the "我" tab. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.vendor();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The showing dialog that holds text. */
    private static Dialog dialogWith(String text) {
        // Only a dialog that is still showing counts, so an earlier dismissed copy with the same
        // text is skipped; none found fails the test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && hasText(dialog.getWindow().getDecorView(), text)) {
                return dialog;
            }
        }
        throw new AssertionError("no dialog shows " + text);
    }

    @Test
    public void confirmedLogoutEndsTheSessionAndShowsTheLoggedOutPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String token = TestSupport.login(server, "13800000001");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Child 2 of the bar is the third tab item.
        click(((BottomBar) activity.findViewById(R.id.bottom_bar)).getChildAt(2));
        View logout = activity.findViewById(R.id.lay_logout);
        TextView nick = activity.findViewById(R.id.tv_nike);
        // The tab loads the profile off the main thread, so the test waits until both the row and
        // the nickname appear.
        waitFor(() -> logout.getVisibility() == View.VISIBLE && nick.getText().toString().equals("小明"));

        click(logout);
        Dialog confirm = dialogWith("您要退出登录吗？");
        click(confirm.findViewById(R.id.btn_left));
        assertFalse(confirm.isShowing());
        // btn_left cancels, so the token must be unchanged.
        assertEquals(token, AbSharedUtil.getString(app, "etc_token"));

        click(logout);
        click(dialogWith("您要退出登录吗？").findViewById(R.id.btn_right));
        // Stored values are cleared after the server replies, so the test waits for the token to
        // go before checking the others.
        waitFor(() -> AbSharedUtil.getString(app, "etc_token") == null);
        assertNull(AbSharedUtil.getString(app, "etc_phone"));
        assertNull(AbSharedUtil.getString(app, "etc_userid"));
        assertEquals("请登录", nick.getText().toString());
        assertEquals(View.GONE, logout.getVisibility());
        // The old token is asked about directly through ApiHelper, and the server must answer with
        // status "false".
        assertEquals("false", new JSONObject(ApiHelper.getInstance().checkloginstate(token)).getString("status"));
    }
}
