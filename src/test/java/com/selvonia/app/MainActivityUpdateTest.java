/*
 * Drives MainActivity's startup version check against a local VendorServer and follows an accepted
 * update through UpdateService to the installer. Each test points the app at a server, either
 * TestSupport.vendor() with the shipped data or vendorOffering with a rewritten version and
 * status. It then builds MainActivity and inspects the latest Robolectric dialog, started services
 * and activities, and posted notifications. The server field is shared by the setup helpers and
 * tearDown, so every test must assign it, otherwise tearDown fails on null. In these tests status
 * "2" hides the cancel button and finishes the activity, while a version equal to the build's own
 * or containing letters shows no dialog.
 */
package com.selvonia.app;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selvonia.app.api.ApiHelper;
import com.selvonia.app.api.Constants;
import com.selvonia.app.ui.activity.MainActivity;
import com.selvonia.app.utils.UpdateService;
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
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import static com.selvonia.app.TestSupport.click;
import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update check on start: queryAppVersion, the dialog and UpdateService. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityUpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private VendorServer server;

    @Before
    public void setUp() {
        // The shadow package manager reports that unknown-source installs are allowed, the
        // condition under which the download test expects an installer intent.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void tearDown() {
        // Each test assigns server before this runs; a test that never did would throw
        // NullPointerException here.
        server.stop();
    }

    /** The vendor stand-in with its shipped data, offering version with the given status. */
    private void vendorOffering(String version, String status) throws Exception {
        // Copies the shipped data to a temp file so the shipped file stays untouched. replace only
        // changes text that matches exactly "app.version=1.9.0" and "app.status=1"; if the shipped
        // file differs, the offer silently stays as shipped. For example, vendorOffering("1.9.0",
        // "2") keeps the version and turns the status into 2.
        Path data = Files.createTempFile("vendor", ".properties");
        String shipped = new String(Files.readAllBytes(Paths.get("stubs/server/vendor-data.properties")), StandardCharsets.UTF_8);
        Files.write(data, shipped.replace("app.version=1.9.0", "app.version=" + version)
                .replace("app.status=1", "app.status=" + status).getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server pick a free port, read back through port().
        server = VendorServer.start(0, data);
        // Both static host fields are set together so whichever one the app reads reaches this
        // server; they are not reset after the test.
        Constants.HOST_URL = ApiHelper.HOST_URL = "http://127.0.0.1:" + server.port() + "/v1";
    }

    private static Dialog updateDialog() throws Exception {
        // The dialog appears only after the asynchronous version query returns, so the helper
        // polls instead of checking once.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void optionalUpdateDownloadsApkAndOpensInstaller() throws Exception {
        server = TestSupport.vendor();
        // A leftover cache file that confirming the update is expected to delete.
        File cached = new File(app.getCacheDir(), "old.tmp");
        assertTrue(cached.createNewFile());
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = updateDialog();
        assertEquals("V1.9.0更新啦!", ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("1. 修复已知问题\n2. 优化登录体验", ((TextView) dialog.findViewById(R.id.txt_content)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_cancel).getVisibility());

        click(dialog.findViewById(R.id.btn_confirm));
        assertFalse(dialog.isShowing());
        assertFalse(cached.exists());
        assertEquals(app.getString(R.string.downloading_apk), ShadowToast.getTextOfLatestToast());
        // Robolectric only records the start request, so the test builds the service from that
        // recorded intent and runs onStartCommand itself.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
        // The download finishes off the main thread, so the test waits until the installer
        // activity has been requested.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        byte[] served;
        // Fetches the same APK straight from the server to compare it byte for byte with the file
        // the service saved.
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + "/files/selvonia-1.9.0.apk").openStream()) {
            served = in.readAllBytes();
        }
        // The file provider URI maps to update/flag/update.apk under the external files directory,
        // which is read next.
        assertEquals("content://com.selvonia.app.fileprovider/external_files/update/flag/update.apk", install.getDataString());
        File apk = new File(app.getExternalFilesDir(null), "update/flag/update.apk");
        assertTrue(Arrays.equals(served, Files.readAllBytes(apk.toPath())));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("下载完成，点击安装", title(shadowOf(nm).getAllNotifications().get(0)));
    }

    @Test
    public void forcedUpdateHasNoCancelAndLeavesTheApp() throws Exception {
        vendorOffering("1.9.0", "2");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = updateDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        click(dialog.findViewById(R.id.btn_confirm));
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // For a forced update, confirming both starts the download and finishes MainActivity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noDialogWhenUpToDate() throws Exception {
        vendorOffering(BuildConfig.VERSION_NAME, "2");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Nothing signals that a check ended without a dialog, so the test sleeps a fixed second
        // and then drains the main looper to run any posted callback before asserting.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void versionWithLettersIsPassedOver() throws Exception {
        // A version containing letters is expected to be skipped rather than compared, even though
        // the status is 1.
        vendorOffering("V2.0", "1");
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedDownloadIsReported() throws Exception {
        server = TestSupport.vendor();
        // Builder.build starts the service directly with a path the server does not serve,
        // skipping the dialog.
        UpdateService.Builder.create("http://127.0.0.1:" + server.port() + "/files/missing.apk").build(app);
        Robolectric.buildService(UpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until the first notification carries the failure title; no installer activity may
        // follow.
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty()
                && "新版本下载失败".equals(title(shadowOf(nm).getAllNotifications().get(0))));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
