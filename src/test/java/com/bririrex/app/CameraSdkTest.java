/*
 * Drives the camera SDK's screens under Robolectric without a camera. setUp points
 * GlobalConfig.cameraHost at a loopback port and gives the phone a Wi-Fi address without a
 * network, and tests that need an answer swap in the small HTTP server from cameraAt or a closed
 * port. The helpers store a camera row, put the phone on that camera's Wi-Fi and start the SDK
 * through the splash to MainActivity. Tests then click the camera tab, read its labels, menu icons
 * and dialogs, and follow the intents it starts into LivePlayerActivity, CameraGuideActivity or
 * the system Wi-Fi settings. GlobalConfig.cameraHost is static and shared, so setUp resets it
 * before each test and tests change it before storing a camera or starting the SDK.
 */
package com.bririrex.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.graphics.SurfaceTexture;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.dao.DeviceRepository;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.ui.activity.CameraGuideActivity;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.SplashActivity;
import com.bririrex.app.ui.util.BelteTixSDK;
import com.bririrex.app.ui.widget.dialog.LoadingDialog;
import com.selvonia.app.R;
import com.selvonia.app.TestSupport;
import com.selvonia.stubs.VendorServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import static com.selvonia.app.TestSupport.click;
import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera SDK: its start from the home tab, its main screen (the camera tab) and the messages menu. */
@RunWith(RobolectricTestRunner.class)
public class CameraSdkTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadowed WifiManager that setUp, joinCameraWifi and the scan tests program.
     */
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    @Before
    public void setUp() throws Exception {
        // Nothing may reach the camera's fixed address.
        GlobalConfig.cameraHost = "127.0.0.1:9";
        // Only an address is set, with no SSID or BSSID, so the phone is on no camera's network
        // until joinCameraWifi.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("193.168.0.23"));
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
    }

    /** The screen the SDK's hand-over started: its splash on the first start, which goes on to its main screen. */
    private MainActivity openCameraScreen(Intent first) {
        Intent main = first;
        // On the first start the hand-over goes to SplashActivity, whose next intent opens the
        // main screen; otherwise the given intent is used as is.
        if (SplashActivity.class.getName().equals(first.getComponent().getClassName())) {
            Activity splash = Robolectric.buildActivity(SplashActivity.class, first).setup().get();
            main = shadowOf(splash).getNextStartedActivity();
        }
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    private MainActivity startSdk() {
        BelteTixSDK.startCameraMoudule(app);
        // Robolectric records the start instead of launching it, so the intent is read from the
        // application's shadow.
        return openCameraScreen(shadowOf(app).getNextStartedActivity());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void homeButtonOnTheCameraWifiOpensTheCameraScreen() throws Exception {
        VendorServer vendor = TestSupport.vendor();
        try {
            TestSupport.login(vendor, "13800000001");
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The app's own MainActivity, the home tab, not the SDK's MainActivity imported above.
            Activity home = Robolectric.buildActivity(com.selvonia.app.ui.activity.MainActivity.class).setup().get();
            click(home.findViewById(R.id.btn_vedio));
            waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
            Intent handOver = shadowOf(home).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), handOver.getComponent().getClassName());
            MainActivity camera = openCameraScreen(handOver);

            assertEquals(GlobalConfig.AppPlatform.Custom_selvonia_app, GlobalConfig.platform);
            assertEquals("连接记录仪", text(camera, R.id.tv_jac_device_connect));
            // With no camera stored, the name keeps its space but is hidden, the nearby line takes
            // none, and the button shows the connect label.
            assertEquals(View.INVISIBLE, camera.findViewById(R.id.tv_jac_device_name).getVisibility());
            assertEquals(View.GONE, camera.findViewById(R.id.tv_jac_device_is_nearby).getVisibility());
        } finally {
            vendor.stop();
        }
    }

    @Test
    public void connectWithNoCameraStoredSendsTheUserToTheWifiSettings() throws Exception {
        // Installed so the Wi-Fi settings intent has an activity to resolve to.
        TestSupport.installWifiSettings();
        MainActivity camera = startSdk();

        click(camera.findViewById(R.id.tv_jac_device_connect));
        // The dialog shown on the click is a LoadingDialog, which this cast requires.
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
        // The uuid is derived from the BSSID, for example uuid-c0:ff:ee:00:00:01.
        camera.uuid = "uuid-" + bssid;
        new DeviceRepository(app).insert(camera);
    }

    @Test
    public void storedCameraShowsOnlineOnlyWhileWifiSeesItsAccessPoint() throws Exception {
        storeCamera("c0:ff:ee:00:00:01");
        // The phone is not connected to the camera; the scan alone listing its BSSID is enough for
        // the enter label.
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("YXYT_8A21", "c0:ff:ee:00:00:01", "[WPA2-PSK]", -40, 2412)));
        MainActivity camera = startSdk();
        assertEquals("YXYT_8A21", text(camera, R.id.tv_jac_device_name));
        waitFor(() -> text(camera, R.id.tv_jac_device_connect).equals("进入设备"));

        // With Wi-Fi off, a fresh start marks the stored camera offline but still shows its name,
        // with the remote label on the button.
        wifi.setWifiEnabled(false);
        MainActivity again = startSdk();
        waitFor(() -> !SdkContext.getInstance().deviceService.getDevices().get(0).isOnline);
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_jac_device_name).getVisibility());
        assertEquals("远程连接", text(again, R.id.tv_jac_device_connect));
    }

    @Test
    public void messagesMenuShowsTheUnreadCount() throws Exception {
        storeCamera("c0:ff:ee:00:00:02");
        MainActivity camera = startSdk();
        MenuItem msg = shadowOf(camera).getOptionsMenu().findItem(R.id.action_mine_msg);
        assertTrue(msg.isVisible());
        // getCreatedFromResId shows which drawable resource the icon was loaded from.
        assertEquals(R.drawable.actionbar_msg_nomal, shadowOf(msg.getIcon()).getCreatedFromResId());

        SdkContext.getInstance().msgService.unreadCount = 3;
        // The unread count is set directly; notifying 201731 makes the menu reload its icon, and
        // the next line checks at once, so the reload runs on this call.
        SdkContext.getInstance().msgCenter.notifyMsg(201731, null);
        assertEquals(R.drawable.actionbar_msg_pre, shadowOf(msg.getIcon()).getCreatedFromResId());

        // The sync service's message removes the camera, and its unread messages with it.
        SdkContext.getInstance().syncService.notifyMsg(459013, null);
        // The unread count returns to 0, the icon returns to the plain one, the row is deleted and
        // the name is hidden, all without waiting.
        assertEquals(0, SdkContext.getInstance().msgService.unreadCount);
        assertEquals(R.drawable.actionbar_msg_nomal, shadowOf(msg.getIcon()).getCreatedFromResId());
        assertTrue(new DeviceRepository(app).queryAll().isEmpty());
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.tv_jac_device_name).getVisibility());
    }

    /** A camera at 127.0.0.1: it answers HTTP requests (the device-info query and the commands) with 200, no fault and its name. */
    private static ServerSocket cameraAt() throws Exception {
        // Port 0 makes the system pick a free port, with a backlog of 50, bound to loopback only;
        // callers read the port back with getLocalPort.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            // Serves one request per connection until closed; once the server is closed, accept
            // throws and the catch ends the thread.
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    String line = in.readLine();
                    if (line != null && (line.startsWith("GET ") || line.startsWith("POST "))) {
                        int length = 0;
                        // Reads header lines up to the blank line and keeps Content-Length; its
                        // name plus colon is 15 characters, so substring(15) leaves the number.
                        for (String h; (h = in.readLine()) != null && !h.isEmpty(); ) {
                            length = h.toLowerCase().startsWith("content-length:") ? Integer.parseInt(h.substring(15).trim()) : length;
                        }
                        // The body is read past, not looked at, so every command gets the same
                        // reply.
                        in.skip(length);
                        OutputStream out = socket.getOutputStream();
                        // The 36 in Content-Length is the exact length of the JSON body, and
                        // HTTP/1.0 with a close marks the end of the reply.
                        out.write("HTTP/1.0 200 OK\r\nContent-Length: 36\r\n\r\n{\"faultNo\":0,\"nickname\":\"YXYT_8A21\"}".getBytes());
                        socket.close();
                    }
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
        return server;
    }

    /** The phone on the stored camera's Wi-Fi (YXYT_8A21 with the given BSSID), which the scan also sees. */
    private void joinCameraWifi(String bssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("193.168.0.23"));
        shadowOf(info).setSSID("YXYT_8A21");
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The scan lists the same BSSID the phone is connected to.
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("YXYT_8A21", bssid, "[WPA2-PSK]", -40, 2412)));
    }

    /** Robolectric's SurfaceView has no Surface, which a phone's always has. */
    @Implements(SurfaceView.class)
    public static class SurfaceViewWithSurface extends ShadowSurfaceView {
        /**
         * One holder per shadow, so every getHolder call returns the same Surface.
         */
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(false));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    @Test
    @Config(shadows = SurfaceViewWithSurface.class)
    public void enterDeviceOpensTheCamerasLiveView() throws Exception {
        // try-with-resources closes the server at the end, which stops its thread.
        try (ServerSocket cameraServer = cameraAt()) {
            // Set before storeCamera so the stored row is built on this server's host.
            GlobalConfig.cameraHost = "127.0.0.1:" + cameraServer.getLocalPort();
            storeCamera("c0:ff:ee:00:00:03");
            joinCameraWifi("c0:ff:ee:00:00:03");
            MainActivity camera = startSdk();
            waitFor(() -> text(camera, R.id.tv_jac_device_connect).equals("进入设备"));

            click(camera.findViewById(R.id.tv_jac_device_connect));
            waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null);
            Intent enter = shadowOf(camera).getNextStartedActivity();
            assertEquals(LivePlayerActivity.class.getName(), enter.getComponent().getClassName());
            assertEquals("c0:ff:ee:00:00:03", enter.getStringExtra("extra_bssid"));
            ActivityController<LivePlayerActivity> screen = Robolectric.buildActivity(LivePlayerActivity.class, enter).setup();
            LivePlayerActivity live = screen.get();
            // The stream itself: CameraLiveTest.
            assertEquals("YXYT_8A21", text(live, R.id.player_video_title));
            assertEquals(View.VISIBLE, live.findViewById(R.id.live_controls).getVisibility());

            live.onBackPressed();
            // The positive button confirms leaving; the screen must finish with result code 102.
            click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
            assertTrue(live.isFinishing());
            assertEquals(102, shadowOf(live).getResultCode());
            // Destroys the live view while the server is still open.
            screen.destroy();
        }
    }

    @Test
    @Config(shadows = SurfaceViewWithSurface.class)
    public void liveViewWithNothingAnsweringShowsThePlayButtonAgain() throws Exception {
        // Binding and closing at once leaves a port on which nothing listens, so every connect is
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            GlobalConfig.cameraHost = "127.0.0.1:" + closed.getLocalPort();
        }
        // Starts the SDK first; the live view is then built straight from an intent, with no
        // camera stored and no tab click.
        startSdk();
        Intent enter = new Intent(app, LivePlayerActivity.class).putExtra("extra_bssid", "c0:ff:ee:00:00:04");
        LivePlayerActivity live = Robolectric.buildActivity(LivePlayerActivity.class, enter).setup().get();
        ImageView pause = live.findViewById(R.id.pause);
        // After the failed start the pause button goes back to the play drawable and stays
        // enabled.
        waitFor(() -> shadowOf(pause.getDrawable()).getCreatedFromResId() == R.drawable.player_sel_play);
        assertTrue(pause.isEnabled());
    }

    @Test
    public void enterDeviceAfterTwoFailedConnectsOpensTheGuide() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            GlobalConfig.cameraHost = "127.0.0.1:" + closed.getLocalPort();
        }
        storeCamera("c0:ff:ee:00:00:05");
        joinCameraWifi("c0:ff:ee:00:00:05");
        MainActivity camera = startSdk();
        waitFor(() -> text(camera, R.id.tv_jac_device_connect).equals("进入设备"));
        for (int i = 0; i < 2; i++) {
            // Both failures show the same text, so without the reset the first toast would satisfy
            // the second wait at once.
            ShadowToast.reset();
            click(camera.findViewById(R.id.tv_jac_device_connect));
            waitFor(() -> app.getString(R.string.camera_connect_fail).equals(ShadowToast.getTextOfLatestToast()));
        }
        assertNull(shadowOf(camera).peekNextStartedActivity());

        // The third click after two failures opens the guide at once, with no wait before taking
        // the intent.
        click(camera.findViewById(R.id.tv_jac_device_connect));
        Intent guide = shadowOf(camera).getNextStartedActivity();
        assertEquals(CameraGuideActivity.class.getName(), guide.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(CameraGuideActivity.class, guide).setup().get();
        assertEquals("请在系统WiFi设置中连接名称以YXYT_开头的记录仪WiFi", text(screen, R.id.guide_text));
        // Installed before the click so the settings intent resolves.
        TestSupport.installWifiSettings();
        click(screen.findViewById(R.id.guide_wifi_settings));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
