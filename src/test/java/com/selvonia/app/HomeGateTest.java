/*
 * Drives the home tab's recorder button on a fresh MainActivity while the vendor stub server from
 * TestSupport.vendor runs until tearDown stops it. Without a stored "etc_token" the button starts
 * LoginActivity. With a token, the tab asks for storage permissions one request at a time, and
 * answer plays the system dialog's reply back into the activity. Granting both lets the flow reach
 * the server check. Refusing the first request stops it with a toast.
 */
package com.selvonia.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.baselibrary.utils.AbSharedUtil;
import com.selvonia.app.ui.activity.LoginActivity;
import com.selvonia.app.ui.activity.MainActivity;
import com.selvonia.stubs.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static com.selvonia.app.TestSupport.click;
import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The home tab's recorder button lets only a live session through. */
@RunWith(RobolectricTestRunner.class)
public class HomeGateTest {

    private VendorServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.vendor();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Answers the pending permission request of the home tab as the user would; returns what was asked. */
    private String[] answer(boolean grant) {
        // This consumes the permission dialog intent Robolectric recorded, so the next answer call
        // sees the following request; calls must follow the order in which the tab asks.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (grant) {
            // The grant is made in the shadow application before the result is delivered, so later
            // permission checks pass as well as the callback.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        // Results use the platform's integer form, where 0 is PackageManager.PERMISSION_GRANTED
        // and -1 is PERMISSION_DENIED. One entry is sent, matching the single name each request
        // carries here.
        Intent result = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant ? 0 : -1});
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        return names;
    }

    @Test
    public void withoutATokenTheButtonOpensLogin() {
        click(activity.findViewById(R.id.btn_vedio));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withATokenThePermissionsThenTheServerDecide() throws Exception {
        AbSharedUtil.putString(activity, "etc_token", "ended-session");
        click(activity.findViewById(R.id.btn_vedio));
        // Read storage is asked first and write storage only after it is granted; swapping the two
        // checks would fail them.
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, answer(true));
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, answer(true));
        // After both grants, the stored token goes to the server off the main thread, so its toast
        // can only be awaited, not read at once.
        waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refusedStorageKeepsTheRecorderClosed() {
        AbSharedUtil.putString(activity, "etc_token", "ended-session");
        click(activity.findViewById(R.id.btn_vedio));
        // The refusal toast is shown from the permission callback itself, so it is checked without
        // waiting.
        answer(false);
        assertEquals("取消授权无法进入记录仪", ShadowToast.getTextOfLatestToast());
    }
}
