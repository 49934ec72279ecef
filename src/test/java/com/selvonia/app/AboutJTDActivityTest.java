/*
 * Robolectric tests of the recorder's About page. They reach it from the recorder settings, check
 * the attributes fetched from a stub recorder, confirm a call before the dialer opens, and save
 * the QR image once storage access is granted. The stub serves from a temporary folder and is
 * stopped after each test.
 */
package com.selvonia.app;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.selvonia.app.ui.activity.AboutJTDActivity;
import com.selvonia.app.ui.activity.JTDsettingActivity;
import com.selvonia.app.utils.SDPathUtils;
import com.selvonia.stubs.RecorderServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes bitmaps encode to real image data, so the saved file's JPEG marker
 * bytes can be checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutJTDActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private RecorderServer recorder;

    @Before
    public void setUp() throws Exception {
        // The stub recorder takes its files from the per-test temporary folder.
        recorder = TestSupport.recorder(tmp.getRoot().toPath());
    }

    @After
    public void tearDown() {
        recorder.stop();
    }

    @Test
    public void opensFromSettingsAndShowsTheRecordersAttributes() throws Exception {
        JTDsettingActivity settings = Robolectric.buildActivity(JTDsettingActivity.class).setup().get();
        TestSupport.click(settings.findViewById(R.id.lay_about));
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutJTDActivity.class.getName(), next.getComponent().getClassName());
        AboutJTDActivity about = Robolectric.buildActivity(AboutJTDActivity.class, next).setup().get();
        // The attributes arrive from the recorder after the page opens. The code therefore waits
        // until the time field is filled, then checks the model, version, board and time fields.
        TestSupport.waitFor(() -> !text(about, R.id.tv_time).isEmpty());
        assertEquals("HIS-DVR-01", text(about, R.id.tv_xinhao));
        assertEquals("HIS-DVR-01_V1.0.20240115", text(about, R.id.tv_version));
        assertEquals("HI3556V200", text(about, R.id.tv_zhuban));
        assertEquals("20240115", text(about, R.id.tv_time));
    }

    @Test
    public void hotlineOpensTheDialerAfterConfirming() {
        AboutJTDActivity about = Robolectric.buildActivity(AboutJTDActivity.class).setup().get();
        // Tapping the hotline shows a confirm dialog; its right button leads to the dial intent.
        TestSupport.click(about.findViewById(R.id.tv_call));
        TestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_right));
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-0000-000", dial.getDataString());
    }

    @Test
    public void qrImageIsSavedToTheGalleryOnceWriteIsGranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AboutJTDActivity about = Robolectric.buildActivity(AboutJTDActivity.class).setup().get();
        TestSupport.click(about.findViewById(R.id.btn_baocun));
        // The tap only asks for storage access; the save waits for the grant.
        assertNull(ShadowToast.getTextOfLatestToast());
        // Storage read and write are requested together, in that order.
        ShadowActivity.PermissionsRequest asked = shadowOf(about).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(asked.requestedPermissions));
        // Robolectric does not deliver the result by itself, so the grant is recorded in the
        // shadow and the callback is called by hand with both permissions granted.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        about.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        // Saved files are named with 14 digits plus .jpg; the filter ignores anything else in the
        // gallery folder.
        File[] saved = new File(SDPathUtils.getSDPath(app), "DCIM/Camera").listFiles((d, n) -> n.matches("\\d{14}\\.jpg"));
        assertEquals(1, saved.length);
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    /**
     * Trimmed so whitespace around the view text does not affect comparisons.
     */
    private static String text(AboutJTDActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }
}
