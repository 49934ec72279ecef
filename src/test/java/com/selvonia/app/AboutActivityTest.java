/*
 * Robolectric tests of the About page and the pages reached from it and from the My tab. Each tap
 * is checked by the intent it starts, and web pages are opened from that intent to check their
 * title and loaded address. The call link goes through a confirm dialog first. The two QR-code
 * screens must each save one decodable image into the gallery folder and announce it with a
 * media-scan broadcast. A vendor stub server runs for each test.
 */
package com.selvonia.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.webkit.WebView;
import android.widget.TextView;

import com.selvonia.app.ui.activity.AboutActivity;
import com.selvonia.app.ui.activity.GzhActivity;
import com.selvonia.app.ui.activity.WebViewActivity;
import com.selvonia.app.ui.activity.XcxActivity;
import com.selvonia.app.utils.SDPathUtils;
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
import java.util.Arrays;

import static com.selvonia.app.MyFragmentTest.text;
import static com.selvonia.app.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The About page and the pages it and the My page open. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.vendor();
    }

    @After
    public void tearDown() {
        // Stopped after every test, failing ones included.
        server.stop();
    }

    /** Opens the web page the intent names and checks its title and address. */
    private static void assertWebPage(Intent intent, String title, String url) {
        // Builds the page from the launching intent itself, so the title and address checked are
        // the ones the caller put into it.
        Activity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(title, text(page, R.id.base_title));
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void aboutPageShowsVersionAndOpensItsLinks() {
        // The help and About entries sit on the My tab; each tap is read back as the next started
        // activity.
        Activity my = MyFragmentTest.openMyTab();
        click(my.findViewById(R.id.lay_help));
        assertWebPage(shadowOf(my).getNextStartedActivity(), "帮助手册", "http://static.helpdocs.example/help/");
        click(my.findViewById(R.id.lay_about));
        Activity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(my).getNextStartedActivity()).setup().get();
        // The version line is the fixed prefix followed by the build's version name.
        assertEquals("APP版本V" + BuildConfig.VERSION_NAME, text(about, R.id.tv_version));

        click(about.findViewById(R.id.tv_call));
        // The call asks first. The right button confirms, closes the dialog and only then starts a
        // dial intent.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("拨打电话 400-0000-000", ((TextView) confirm.findViewById(R.id.txt_content)).getText().toString());
        click(confirm.findViewById(R.id.btn_right));
        assertFalse(confirm.isShowing());
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-0000-000", dial.getDataString());

        click(about.findViewById(R.id.tv_web));
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.app.example", web.getDataString());

        // The agreement and privacy links reuse the web page screen, each with its own title.
        click(about.findViewById(R.id.tv_xieyi));
        assertWebPage(shadowOf(about).getNextStartedActivity(), "服务协议", "http://static.app.example/sla.html");
        click(about.findViewById(R.id.tv_zhengce));
        assertWebPage(shadowOf(about).getNextStartedActivity(), "隐私政策", "http://static.app.example/privacy_policy.html");

        // These two lead to the QR screens checked in the next test.
        click(about.findViewById(R.id.lay_gzh));
        assertEquals(GzhActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        click(about.findViewById(R.id.lay_xcx));
        assertEquals(XcxActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void qrCodesAreSavedToTheGallery() {
        // Storage permissions are granted up front, so the save runs on the tap instead of waiting
        // for a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File camera = new File(SDPathUtils.getSDPath(RuntimeEnvironment.getApplication()), "DCIM/Camera");
        // Both screens write to the same folder, so each saved file is deleted before the next
        // screen's count of exactly one.
        for (Class<? extends Activity> screen : Arrays.asList(GzhActivity.class, XcxActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            click(activity.findViewById(R.id.btn_ok));
            assertEquals("已保存", ShadowToast.getTextOfLatestToast());
            File[] files = camera.listFiles();
            assertEquals(1, files.length);
            // A non-null decode shows the file is a readable image, not just any bytes.
            assertTrue(BitmapFactory.decodeFile(files[0].getPath()) != null);
            assertTrue(files[0].delete());
        }
        // other broadcasts (a Wi-Fi scan an earlier test's camera SDK left running) may come in too
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())));
    }
}
