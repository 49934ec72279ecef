package com.selvonia.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.provider.Settings;

import com.selvonia.app.ui.activity.MainActivity;
import com.selvonia.app.ui.activity.PinActivity;
import com.selvonia.app.ui.activity.PinNextActivity;
import com.selvonia.app.ui.activity.VedioActivity;
import com.selvonia.stubs.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

import static com.selvonia.app.TestSupport.click;
import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Entering the recorder from the home tab: the live view on its Wi-Fi, else the connection guide (PinActivity, PinNextActivity, Wi-Fi settings). */
@RunWith(RobolectricTestRunner.class)
public class PinActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private VendorServer vendor;

    @Before
    public void setUp() throws Exception {
        vendor = TestSupport.vendor();
        TestSupport.login(vendor, "13800000001");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        vendor.stop();
    }

    /** Taps the home tab's button on a phone whose Wi-Fi address is ip (null: no Wi-Fi) and returns the screen it opens. */
    private Intent enterFromHome(String ip) throws Exception {
        // With ip null the fresh WifiInfo keeps no address, which models a phone without Wi-Fi.
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ip != null) {
            shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        }
        // The connection info must be in place before MainActivity is built, so the tap sees it.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.btn_vedio));
        // The choice of screen is made asynchronously, so the test waits for a started activity
        // before taking it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void recorderWifiOpensTheLiveView() throws Exception {
        assertEquals(VedioActivity.class.getName(), enterFromHome("192.168.0.23").getComponent().getClassName());
    }

    @Test
    public void otherWifiLeadsThroughTheGuideToWifiSettings() throws Exception {
        Intent guide = enterFromHome("10.0.0.5");
        assertEquals(PinActivity.class.getName(), guide.getComponent().getClassName());

        Activity pin = Robolectric.buildActivity(PinActivity.class, guide).setup().get();
        click(pin.findViewById(R.id.btn_next));
        // PinActivity finishes itself when moving on to the next guide step.
        assertTrue(pin.isFinishing());
        Intent next = shadowOf(pin).getNextStartedActivity();
        assertEquals(PinNextActivity.class.getName(), next.getComponent().getClassName());

        Activity pinNext = Robolectric.buildActivity(PinNextActivity.class, next).setup().get();
        click(pinNext.findViewById(R.id.btn_next));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(pinNext).getNextStartedActivity().getAction());
        assertTrue(pinNext.isFinishing());
        // PinNextActivity also kills its own process after opening Wi-Fi settings; ShadowProcess
        // only records this, so the test JVM keeps running.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void noWifiOpensTheGuide() throws Exception {
        assertEquals(PinActivity.class.getName(), enterFromHome(null).getComponent().getClassName());
    }
}
