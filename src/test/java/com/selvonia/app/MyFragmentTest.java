/*
 * Exercises the third bottom-bar tab of MainActivity, with a local VendorServer started before and
 * stopped after each test. openMyTab builds the launcher and taps bottom-bar child 2, and text
 * reads a TextView by id. Both helpers are static and package-visible so other test classes can
 * reuse them. The tests cover the profile header after a login, the header sending a logged-out
 * user to LoginActivity, the cache-size label and its clear action, and sharing to WeChat,
 * including the case where WeChat is absent.
 */
package com.selvonia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.selvonia.app.api.Constants;
import com.selvonia.app.ui.activity.LoginActivity;
import com.selvonia.app.ui.activity.MainActivity;
import com.selvonia.app.ui.activity.UserinfoActivity;
import com.selvonia.app.utils.BottomBar;
import com.selvonia.stubs.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

import static com.selvonia.app.TestSupport.click;
import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The "我" tab: profile header, cache and sharing. */
@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest {

    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.vendor();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The launcher with its "我" tab open. */
    static Activity openMyTab() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Child index 2 is the tab under test; reordering the bottom bar's children would open a
        // different tab.
        click(((BottomBar) activity.findViewById(R.id.bottom_bar)).getChildAt(2));
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsProfileAndHeaderOpensProfileEditor() throws Exception {
        TestSupport.login(server, "13800000001");
        Activity activity = openMyTab();
        // The profile loads asynchronously after login, so the test polls for the nickname before
        // checking the other fields.
        waitFor(() -> text(activity, R.id.tv_nike).equals("小明"));
        assertEquals("13800000001", text(activity, R.id.tv_phone));
        // getCreatedFromResId tells which drawable resource produced the background, here the male
        // icon.
        assertEquals(R.mipmap.sex_man, shadowOf(activity.findViewById(R.id.iv_sex).getBackground()).getCreatedFromResId());
        click(activity.findViewById(R.id.iv_head)); // the avatar, inside the header
        assertEquals(UserinfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void headerOpensLoginWhenLoggedOut() {
        Activity activity = openMyTab();
        click(activity.findViewById(R.id.lay_login));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsCacheSizeAndClearsIt() throws Exception {
        File cacheDir = RuntimeEnvironment.getApplication().getCacheDir();
        // setLength makes a 300 * 1024 = 307200 byte file, which the tab must show as "300KB", so
        // the label divides the byte count by 1024.
        try (RandomAccessFile file = new RandomAccessFile(new File(cacheDir, "thumbs.bin"), "rw")) {
            file.setLength(300 * 1024);
        }
        Activity activity = openMyTab();
        assertEquals("300KB", text(activity, R.id.tv_clear));
        click(activity.findViewById(R.id.lay_clear));
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("0KB", text(activity, R.id.tv_clear));
        // Clearing must empty the cache directory itself, not just reset the label.
        assertEquals(0, cacheDir.list().length);
    }

    @Test
    public void sharesMiniProgramCardToWeChatFriend() throws Exception {
        // Registers WeChat with the shadow package manager through ETCFragmentTest's helper, so
        // the share path finds it installed.
        ETCFragmentTest.installWeChat();
        Activity activity = openMyTab();
        click(activity.findViewById(R.id.lay_share));
        Dialog share = ShadowDialog.getLatestDialog();
        click(share.findViewById(R.id.base_share_friend));
        assertFalse(share.isShowing());
        Intent toWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        assertEquals(0, toWeChat.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1)); // WXSceneSession
        assertEquals(Constants.WX_USERNAME, toWeChat.getStringExtra("_wxminiprogram_username"));
        assertEquals(Constants.WX_SHARETITLE, toWeChat.getStringExtra("_wxobject_title"));
    }

    @Test
    public void shareSaysWhenWeChatIsMissing() {
        Activity activity = openMyTab();
        // The latest dialog before the tap may be the startup update dialog; it must still be the
        // latest afterwards, which proves no share dialog opened.
        Dialog update = ShadowDialog.getLatestDialog();
        click(activity.findViewById(R.id.lay_share));
        assertEquals("未安装微信APP", ShadowToast.getTextOfLatestToast());
        assertEquals(update, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
