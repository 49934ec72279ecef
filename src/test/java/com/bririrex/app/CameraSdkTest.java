package com.bririrex.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.baselibrary.utils.AbSharedUtil;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.dao.DeviceRepository;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.SplashActivity;
import com.bririrex.app.ui.util.BelteTixSDK;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.selvonia.app.R;
import com.selvonia.app.TestSupport;
import com.selvonia.app.api.ApiHelper;
import com.selvonia.stubs.VendorServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Collections;

import static com.selvonia.app.TestSupport.click;
import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera SDK: its start from the home tab, its main screen (the camera tab) and the messages menu. */
@RunWith(RobolectricTestRunner.class)
public class CameraSdkTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    @Before
    public void setUp() throws Exception {
        // Nothing may reach the camera's fixed address.
        GlobalConfig.cameraHost = "127.0.0.1:9";
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("193.168.0.23"));
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
    }

    /** The screen the SDK's hand-over started: its splash on the first start, which goes on to its main screen. */
    private MainActivity openCameraScreen(Intent first) {
        Intent main = first;
        if (SplashActivity.class.getName().equals(first.getComponent().getClassName())) {
            Activity splash = Robolectric.buildActivity(SplashActivity.class, first).setup().get();
            main = shadowOf(splash).getNextStartedActivity();
        }
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    private MainActivity startSdk() {
        BelteTixSDK.startCameraMoudule(app);
        return openCameraScreen(shadowOf(app).getNextStartedActivity());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void homeButtonOnTheCameraWifiOpensTheCameraScreen() throws Exception {
        VendorServer vendor = TestSupport.vendor();
        try {
            JSONObject login = new JSONObject(ApiHelper.getInstance().loginbypassword("13800000001", "abc123"));
            AbSharedUtil.putString(app, "etc_token", login.getJSONObject("data").getString("token"));
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity home = Robolectric.buildActivity(com.selvonia.app.ui.activity.MainActivity.class).setup().get();
            click(home.findViewById(R.id.btn_vedio));
            waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
            Intent handOver = shadowOf(home).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), handOver.getComponent().getClassName());
            MainActivity camera = openCameraScreen(handOver);

            assertEquals(GlobalConfig.AppPlatform.Custom_selvonia_app, GlobalConfig.platform);
            assertEquals("连接记录仪", text(camera, R.id.tv_jac_device_connect));
            assertEquals(View.INVISIBLE, camera.findViewById(R.id.tv_jac_device_name).getVisibility());
            assertEquals(View.GONE, camera.findViewById(R.id.tv_jac_device_is_nearby).getVisibility());
        } finally {
            vendor.stop();
        }
    }

    @Test
    public void connectWithNoCameraStoredSendsTheUserToTheWifiSettings() throws Exception {
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "WifiSettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_WIFI_SETTINGS), settings);
        MainActivity camera = startSdk();

        click(camera.findViewById(R.id.tv_jac_device_connect));
        LoadingDialog dialog = (LoadingDialog) ShadowDialog.getLatestDialog();
        assertEquals("请在系统WiFi设置中连接名称以YXYT_开头的记录仪WiFi", ((TextView) dialog.findViewById(R.id.dlg_content)).getText().toString());
        click(dialog.findViewById(R.id.dlg_confirm));
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(camera).getNextStartedActivity().getAction());
    }

    /** A camera stored by an earlier run, whose access point has the given BSSID. */
    private void storeCamera(String bssid) {
        CameraDevice camera = new CameraDevice(GlobalConfig.cameraHost);
        camera.name = "YXYT_8A21";
        camera.ssid = "YXYT_8A21";
        camera.bssid = bssid;
        new DeviceRepository(app).insert(camera);
    }

    @Test
    public void storedCameraShowsOnlineOnlyWhileWifiSeesItsAccessPoint() throws Exception {
        storeCamera("c0:ff:ee:00:00:01");
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("YXYT_8A21", "c0:ff:ee:00:00:01", "[WPA2-PSK]", -40, 2412)));
        MainActivity camera = startSdk();
        assertEquals("YXYT_8A21", text(camera, R.id.tv_jac_device_name));
        waitFor(() -> text(camera, R.id.tv_jac_device_connect).equals("进入设备"));

        wifi.setWifiEnabled(false);
        MainActivity again = startSdk();
        waitFor(() -> !SdkContext.getInstance().deviceService.getDevices().get(0).isOnline);
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_jac_device_name).getVisibility());
        assertEquals("连接记录仪", text(again, R.id.tv_jac_device_connect));
    }

    @Test
    public void messagesMenuShowsTheUnreadCount() throws Exception {
        storeCamera("c0:ff:ee:00:00:02");
        MainActivity camera = startSdk();
        MenuItem msg = shadowOf(camera).getOptionsMenu().findItem(R.id.action_mine_msg);
        assertTrue(msg.isVisible());
        assertEquals(R.drawable.actionbar_msg_nomal, shadowOf(msg.getIcon()).getCreatedFromResId());

        SdkContext.getInstance().msgService.unreadCount = 3;
        SdkContext.getInstance().msgCenter.notifyMsg(201731, null);
        assertEquals(R.drawable.actionbar_msg_pre, shadowOf(msg.getIcon()).getCreatedFromResId());

        // The sync service's message removes the camera, and its unread messages with it.
        SdkContext.getInstance().syncService.notifyMsg(459013, null);
        assertEquals(0, SdkContext.getInstance().msgService.unreadCount);
        assertEquals(R.drawable.actionbar_msg_nomal, shadowOf(msg.getIcon()).getCreatedFromResId());
        assertTrue(new DeviceRepository(app).queryAll().isEmpty());
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.tv_jac_device_name).getVisibility());
    }
}
