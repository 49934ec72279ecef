/*
 * Tests the camera tab's connect button and the device search screen, with the phone's Wi-Fi
 * state, its connection and its scan results set up through Robolectric shadows. On the custom
 * platform, the button opens the one-image guide, and once a car number is saved it opens the
 * search. The search lists the camera networks in the scan and leaves out those of cameras already
 * stored. Picking one adds the camera, opens its live view and closes the search.
 */
package com.bririrex.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.dao.DeviceRepository;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.pref.PreferenceStore;
import com.bririrex.app.ui.activity.CameraGuideActivityOneImg;
import com.bririrex.app.ui.activity.DeviceSearchActivity;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.SplashActivity;
import com.bririrex.app.ui.util.BelteTixSDK;
import com.selvonia.app.R;
import com.selvonia.app.TestSupport;
import com.selvonia.stubs.CameraServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.Collections;

import static com.selvonia.app.TestSupport.click;
import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera tab's guides and its device search, on the platforms that open them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSearchTest {
    /**
     * Gives the camera server a folder of its own for each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same WifiManager whose shadow wifiSees sets, and which the SDK reads through the
     * application.
     */
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private CameraServer camera;

    @Before
    public void setUp() {
        // The host is static, so it is set again before every test.
        GlobalConfig.cameraHost = "127.0.0.1:9";
        wifi.setWifiEnabled(true);
    }

    @After
    public void tearDown() {
        // Only the test that picks a camera starts a camera server, so there may be none to stop.
        if (camera != null) {
            camera.stop();
        }
    }

    private MainActivity cameraTab() {
        BelteTixSDK.startCameraMoudule(app);
        // The start call queues the splash as the application's next activity, and the splash
        // queues the main screen.
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    /**
     * Takes the next activity that from started, checks that it is of the expected type and builds
     * it through setup so that its views exist.
     */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test
    public void connectOnTheAmiPlatformOpensTheOneImageGuideThenWithACarNumberTheSearch() throws Exception {
        TestSupport.installWifiSettings();
        MainActivity tab = cameraTab();
        // The platform is set after the tab is built, and the connect button reads it when it is
        // clicked.
        GlobalConfig.platform = GlobalConfig.AppPlatform.Custom_ami_app;

        click(tab.findViewById(R.id.tv_jac_device_connect));
        CameraGuideActivityOneImg guide = open(tab, CameraGuideActivityOneImg.class);
        ImageView picture = guide.findViewById(R.id.guide_image);
        assertEquals(R.drawable.camera_guide_img, shadowOf(picture.getDrawable()).getCreatedFromResId());
        click(guide.findViewById(R.id.guide_wifi_settings));
        // The guide's button opens the system Wi-Fi settings screen.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(guide).getNextStartedActivity().getAction());

        // With a car number saved under this key, the same button skips the guide and opens the
        // search.
        PreferenceStore.put("carnumber_save_tagstring", "粤B12345");
        click(tab.findViewById(R.id.tv_jac_device_connect));
        // The search is only checked as the intent the tab started, and is not built here.
        assertEquals(DeviceSearchActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
    }

    /** The phone on the camera Wi-Fi ssid/bssid; the scan sees the given access points (ssid, bssid pairs). */
    private void wifiSees(String ssid, String bssid, String... seen) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The arguments come in ssid and bssid pairs, so six strings give three scan results; an
        // odd last string would be dropped.
        android.net.wifi.ScanResult[] results = new android.net.wifi.ScanResult[seen.length / 2];
        for (int i = 0; i < results.length; i++) {
            results[i] = ShadowScanResult.newInstance(seen[2 * i], seen[2 * i + 1], "[WPA2-PSK]", -40, 2412);
        }
        shadowOf(wifi).setScanResults(Arrays.asList(results));
    }

    @Test
    public void pickingACameraWifiAddsTheCameraAndOpensItsLiveView() throws Exception {
        camera = TestSupport.camera(folder.newFolder().toPath());
        wifiSees("YXYT_1111", "c0:ff:ee:00:01:01", "YXYT_1111", "c0:ff:ee:00:01:01",
                "HomeNet", "c0:ff:ee:00:0f:0f", "YXYT_2222", "c0:ff:ee:00:02:02");
        BelteTixSDK.startCameraMoudule(app);
        // Clears the splash that the start call queued, so that the activities checked later are
        // only those the search screen starts.
        shadowOf(app).clearNextStartedActivities();
        DeviceSearchActivity search = Robolectric.buildActivity(DeviceSearchActivity.class).setup().get();
        ListView list = search.findViewById(R.id.device_search_list);
        // The list fills in the background, so its count is polled; HomeNet is in the scan but not
        // in the list.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("YXYT_1111", list.getAdapter().getItem(0));
        assertEquals("YXYT_2222", list.getAdapter().getItem(1));

        shadowOf(list).performItemClick(0);
        // Peeked rather than taken, so the same intent can still be read below.
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        // The device list of the SDK starts out empty in this test, so the first entry is the
        // camera the click added.
        CameraDevice added = SdkContext.getInstance().deviceService.getDevices().get(0);
        assertEquals("c0:ff:ee:00:01:01", added.bssid);
        assertEquals("YXYT_1111", added.ssid);
        Intent live = shadowOf(search).getNextStartedActivity();
        assertEquals(LivePlayerActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("c0:ff:ee:00:01:01", live.getStringExtra("extra_bssid"));
        // The search closes itself once it hands over to the live view.
        assertTrue(search.isFinishing());
    }

    @Test
    public void aStoredCamerasWifiIsNotOffered() throws Exception {
        CameraDevice stored = new CameraDevice(GlobalConfig.cameraHost);
        // The stored camera has the ssid and bssid of a network the scan will see, which keeps
        // that network out of the list.
        stored.ssid = stored.name = "YXYT_1111";
        stored.bssid = "c0:ff:ee:00:01:01";
        new DeviceRepository(app).insert(stored);
        wifiSees("HomeNet", "c0:ff:ee:00:0f:0f", "YXYT_1111", "c0:ff:ee:00:01:01");
        BelteTixSDK.startCameraMoudule(app);
        shadowOf(app).clearNextStartedActivities();
        DeviceSearchActivity search = Robolectric.buildActivity(DeviceSearchActivity.class).setup().get();
        View empty = search.findViewById(R.id.device_search_empty);
        // The empty view is waited for because the scan result reaches the list in the background.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) search.findViewById(R.id.device_search_list)).getAdapter().getCount());
    }
}
