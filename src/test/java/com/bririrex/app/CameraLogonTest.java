/*
 * Exercises the camera SDK's logon flow under Robolectric against a CameraServer that each test
 * starts in a fresh temporary folder. Tests chain the helpers in a fixed order. startCamera runs
 * first, then storeCamera and joinWifi seed the device database and the shadowed Wi-Fi, then
 * startSdk walks the hand-over to MainActivity. Last, enter or enterAndShakeHands clicks into the
 * live view and runs ShakeHandsService by hand. Tests then push camera events or change Wi-Fi
 * state and poll with waitFor until device fields, stored rows, toasts or stopped services match.
 * The camera and shakeHands fields are shared with tearDown, which releases the service first and
 * then the camera, skipping any a test never created.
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
import android.os.Looper;
import android.widget.TextView;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.dao.DeviceRepository;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.SplashActivity;
import com.bririrex.app.ui.fragment.JACMainFragment;
import com.bririrex.app.ui.service.ShakeHandsService;
import com.bririrex.app.ui.util.BelteTixSDK;
import com.selvonia.app.R;
import com.selvonia.app.TestSupport;
import com.selvonia.stubs.CameraServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

import static com.selvonia.app.TestSupport.click;
import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera SDK logging on to a camera (the camera stand-in): adding it, entering it, its connection state and deleting it. */
@RunWith(RobolectricTestRunner.class)
public class CameraLogonTest {
    /**
     * The rule gives each test its own directory tree for camera folders and deletes it after the
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadowed WifiManager; joinWifi and the scan tests program its connection info and scan
     * results, which the SDK reads back.
     */
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * Set by startCamera so tests can push events and so tearDown can stop the camera even when an
     * assertion fails part way.
     */
    private CameraServer camera;
    /**
     * Only enterAndShakeHands sets it; tests that stop at enter leave it null, which tearDown
     * checks before destroying.
     */
    private ServiceController<ShakeHandsService> shakeHands;

    @After
    public void tearDown() {
        if (shakeHands != null) {
            shakeHands.destroy();
        }
        if (camera != null) {
            camera.stop();
        }
    }

    /** Starts the camera with the given lines of its unit.properties over a new camera's. */
    private CameraServer startCamera(String... unit) throws Exception {
        // newFolder returns a distinct directory on every call, so each camera starts from its own
        // files.
        camera = TestSupport.camera(folder.newFolder().toPath(), unit);
        return camera;
    }

    /** The phone on the Wi-Fi with this SSID and BSSID, which the scan also sees. */
    private void joinWifi(String ssid, String bssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The phone's address on the network; CameraSdkTest gives the phone the same one.
        shadowOf(info).setInetAddress(InetAddress.getByName("193.168.0.23"));
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifi).setConnectionInfo(info);
        // The SDK sees the network three ways: as the current WifiInfo, as a CONNECTED Wi-Fi in
        // ConnectivityManager, and in the scan list below; all three describe the same SSID and
        // BSSID.
        wifi.setWifiEnabled(true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The scan holds only this network at -40 dBm on 2412 MHz, so a test that needs other scan
        // results must set them after calling this, as
        // enteringWhileOnAnotherCameraReplacesTheStoredOneWithIt does.
        shadowOf(wifi).setScanResults(Collections.singletonList(ShadowScanResult.newInstance(ssid, bssid, "[WPA2-PSK]", -40, 2412)));
    }

    private MainActivity startSdk() {
        // Robolectric records the started activity instead of launching it, so its intent is read
        // back from the application's shadow.
        BelteTixSDK.startCameraMoudule(app);
        Intent next = shadowOf(app).getNextStartedActivity();
        // When the hand-over goes to SplashActivity, the splash is built and set up so its own
        // next intent can be taken; any other intent is used as is to build MainActivity.
        if (SplashActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(Robolectric.buildActivity(SplashActivity.class, next).setup().get()).getNextStartedActivity();
        }
        // setup runs create, start and resume, so the camera tab's views and options menu exist
        // when this returns.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static String text(Activity activity, int id) {
        // The id must name a TextView; any other view type fails with ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper one task at a time until the toast shows the text (the SDK reuses one Toast); fails after 10 seconds. */
    private static void waitForToast(String text) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The toast text is checked before every single task, so the loop stops at the first
        // moment the wanted text shows; idling the whole looper could run a later task that
        // overwrites the shared Toast first.
        for (long end = System.currentTimeMillis() + 10000; !text.equals(ShadowToast.getTextOfLatestToast()); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // An idle looper means background work has not posted its result yet, so the loop
            // sleeps 5 ms instead of spinning.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
    }

    /** A camera stored by an earlier run at the stand-in's address. */
    private void storeCamera(String bssid) {
        // The row is built on GlobalConfig.cameraHost, so it points at the same host the SDK will
        // log on to.
        CameraDevice device = new CameraDevice(com.bririrex.app.sdk.GlobalConfig.cameraHost);
        device.name = "YXYT_8A21";
        device.ssid = "YXYT_8A21";
        device.bssid = bssid;
        device.password = "1234567890";
        // Inserted before startSdk so the SDK finds one stored camera when the camera tab loads.
        new DeviceRepository(app).insert(device);
    }

    /** The stored camera entered from the camera tab: the live view opens on it. */
    private CameraDevice enter(MainActivity tab) throws Exception {
        // The click only tries to log on once the button shows the label these tests wait for when
        // the stored camera is in reach.
        waitFor(() -> text(tab, R.id.tv_jac_device_connect).equals("进入设备"));
        click(tab.findViewById(R.id.tv_jac_device_connect));
        // Logon finishes off the main thread, so the live view's intent appears later; peek leaves
        // it queued for the next line to take and check.
        waitFor(() -> shadowOf(tab).peekNextStartedActivity() != null);
        assertEquals(LivePlayerActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
        // Only one camera is stored, so index 0 is the one just entered.
        return SdkContext.getInstance().deviceService.getDevices().get(0);
    }

    /** The stored camera entered, and the service the camera tab started for it running. */
    private CameraDevice enterAndShakeHands() throws Exception {
        storeCamera("c0:ff:ee:00:01:05");
        joinWifi("YXYT_8A21", "c0:ff:ee:00:01:05");
        CameraDevice device = enter(startSdk());
        // Drops the stop from the tab's restart so a later getNextStoppedService in a test sees
        // only a stop caused by the test itself.
        shadowOf(app).getNextStoppedService(); // the tab restarts it: stop, then start
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ShakeHandsService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run started services, so the captured intent is used to build the
        // service and run create and then startCommand with flags 0 and start id 1.
        shakeHands = Robolectric.buildService(ShakeHandsService.class, service).create().startCommand(0, 1);
        return device;
    }

    @Test
    public void theMailPollDeliversTheCamerasEventsToTheirHandlers() throws Exception {
        startCamera();
        CameraDevice device = enterAndShakeHands();
        // An event name the SDK does not know sits between two known ones, and the wait below
        // needs both known events handled, so an unknown name must not stop delivery of the rest.
        camera.pushEvent("RecordStatus", "{\"record_status\":\"on\"}");
        camera.pushEvent("NoSuchEvent", "{}");
        camera.pushEvent("SdError", "{\"error\":1}");
        waitFor(() -> device.recordController.recording && device.sdState == 1);
        // The SdError event must also leave an active alarm under key 327939.
        assertTrue(SdkContext.getInstance().msgService.activeAlarms.containsKey(327939));

        camera.pushEvent("RearCamera", "{\"state\":1}");
        // The RearCamera event adds a connected sub-device whose BSSID is the camera's with
        // "_ddp_rear" appended, here c0:ff:ee:00:01:05_ddp_rear, and stores it beside the camera,
        // giving two rows.
        waitFor(() -> device.hasSubDevices() && device.subDevices.get(0).isConnected);
        assertEquals("c0:ff:ee:00:01:05_ddp_rear", device.subDevices.get(0).bssid);
        assertEquals(2, new DeviceRepository(app).queryAll().size());

        camera.pushEvent("ButtonBattery", "{\"button_battery\":80}");
        camera.pushEvent("RecordStatus", "{\"record_status\":\"off\"}");
        waitFor(() -> !device.recordController.recording && device.params.buttonBattery == 80);
        // The flag is still set while the mailbox answers, in contrast to the next test.
        assertTrue(device.supportMailMsg);
    }

    @Test
    public void aCameraWithoutAMailboxIsNotPolledAgain() throws Exception {
        // The mail_msg command is answered with FAULT_UNKNOWN_CMD; the SDK must clear
        // supportMailMsg while keeping the connection, as the two checks below require.
        startCamera().on("mail_msg", body -> CameraServer.fault(CameraServer.FAULT_UNKNOWN_CMD));
        CameraDevice device = enterAndShakeHands();
        waitFor(() -> !device.supportMailMsg);
        assertTrue(device.isConnected);
    }

    @Test
    public void theConnectionStateFollowsConnectAndPowerOff() throws Exception {
        startCamera();
        CameraDevice device = enterAndShakeHands();
        assertTrue(device.isConnected);
        camera.pushEvent("PowerOff", "{}");
        // A one-element array lets the lambda hand out the intent it took; getNextStoppedService
        // removes it, so calling it again after the wait would return the next one or null.
        Intent[] stopped = new Intent[1];
        waitFor(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        assertEquals(ShakeHandsService.class.getName(), stopped[0].getComponent().getClassName());
        assertFalse(device.isConnected);

        // With an empty scan the camera is no longer seen. The broadcast is sent on every poll
        // because the SDK rescans at most once in 2 s, so a single broadcast may change nothing.
        shadowOf(wifi).setScanResults(Collections.emptyList());
        waitFor(() -> {
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            return !device.isOnline;
        });
    }

    @Test
    public void deletingTheCameraReleasesAndForgetsIt() throws Exception {
        startCamera();
        storeCamera("c0:ff:ee:00:01:06");
        joinWifi("YXYT_8A21", "c0:ff:ee:00:01:06");
        MainActivity tab = startSdk();
        CameraDevice device = enter(tab);
        // The restart's stop, dropped for the same reason as in enterAndShakeHands.
        shadowOf(app).getNextStoppedService();
        // The fragment in sdk_tab_container is the camera tab; calling confirmDeleteDevice
        // directly shows the delete dialog without going through a menu.
        JACMainFragment cameraTab = (JACMainFragment) tab.getFragmentManager().findFragmentById(R.id.sdk_tab_container);
        cameraTab.confirmDeleteDevice();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dlg_confirm));
        // These checks run right after the click with no wait, so releasing, deleting the row,
        // clearing the device list and resetting the label all finish before the click returns.
        // Only the service stop is waited for.
        assertFalse(device.isConnected);
        assertTrue(new DeviceRepository(app).queryAll().isEmpty());
        assertTrue(SdkContext.getInstance().deviceService.getDevices().isEmpty());
        assertEquals("连接记录仪", text(tab, R.id.tv_jac_device_connect));
        Intent[] stopped = new Intent[1];
        waitFor(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        assertEquals(ShakeHandsService.class.getName(), stopped[0].getComponent().getClassName());

        // With nothing stored, a second delete shows the camera_delete_null toast instead of a
        // dialog.
        cameraTab.confirmDeleteDevice();
        waitFor(() -> app.getString(R.string.camera_delete_null).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theCameraThePhoneIsOnIsLoggedOnToAndStored() throws Exception {
        // The unit lines override the camera's name and model, so the checks below show these come
        // from the camera, not from the SSID.
        startCamera("name=Front Cam", "model=YX-C2");
        joinWifi("YXYT_8A21", "c0:ff:ee:00:01:01");
        MainActivity tab = startSdk();
        // No camera is stored and nothing is clicked: being on a camera's network is enough for
        // the SDK to log on, store it and open the live view.
        waitFor(() -> shadowOf(tab).peekNextStartedActivity() != null);
        Intent live = shadowOf(tab).getNextStartedActivity();
        assertEquals(LivePlayerActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("c0:ff:ee:00:01:01", live.getStringExtra("extra_bssid"));
        assertEquals(app.getString(R.string.device_add_success), ShadowToast.getTextOfLatestToast());

        List<CameraDevice> stored = new DeviceRepository(app).queryAll();
        assertEquals(1, stored.size());
        assertEquals("Front Cam", stored.get(0).name);
        assertEquals("YXYT_8A21", stored.get(0).ssid);
        CameraDevice device = SdkContext.getInstance().deviceService.getCurrentDevice();
        assertTrue(device.isConnected);
        assertEquals("YX-C2", device.model);
        // A second start reads the row the first one stored, so the tab shows the camera's name
        // and the enter label.
        MainActivity again = startSdk();
        assertEquals("Front Cam", text(again, R.id.tv_jac_device_name));
        assertEquals("进入设备", text(again, R.id.tv_jac_device_connect));
    }

    @Test
    public void enteringWhileOnAnotherCameraReplacesTheStoredOneWithIt() throws Exception {
        startCamera("name=Garage Cam");
        storeCamera("c0:ff:ee:00:01:07");
        // The stored camera's network (…:07) is in the scan, but the phone is connected to a
        // different camera's network (…:08). Entering asks for confirmation, and confirming must
        // swap the stored row for the camera at hand, leaving one row named from that camera.
        joinWifi("YXYT_9B32", "c0:ff:ee:00:01:08");
        shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance("YXYT_8A21", "c0:ff:ee:00:01:07", "[WPA2-PSK]", -40, 2412),
                ShadowScanResult.newInstance("YXYT_9B32", "c0:ff:ee:00:01:08", "[WPA2-PSK]", -40, 2437)));
        MainActivity tab = startSdk();
        waitFor(() -> text(tab, R.id.tv_jac_device_connect).equals("进入设备"));
        click(tab.findViewById(R.id.tv_jac_device_connect));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dlg_confirm));
        waitFor(() -> shadowOf(tab).peekNextStartedActivity() != null);
        assertEquals("c0:ff:ee:00:01:08", shadowOf(tab).getNextStartedActivity().getStringExtra("extra_bssid"));
        List<CameraDevice> stored = new DeviceRepository(app).queryAll();
        assertEquals(1, stored.size());
        assertEquals("Garage Cam", stored.get(0).name);
        assertEquals("YXYT_9B32", stored.get(0).ssid);
    }

    @Test
    public void aNetworkThatIsNotACamerasIsNotAdded() throws Exception {
        startCamera();
        // An SSID without the YXYT_ prefix that CameraSdkTest's guidance text names.
        joinWifi("HomeNet", "c0:ff:ee:00:01:02");
        MainActivity tab = startSdk();
        // Runs every queued main-looper task, so a live view started from them would show up in
        // the check below.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(tab).peekNextStartedActivity());
        assertTrue(new DeviceRepository(app).queryAll().isEmpty());
        assertEquals("连接记录仪", text(tab, R.id.tv_jac_device_connect));
    }

    @Test
    public void enteringAStoredCameraLogsOnAndReadsItsInformation() throws Exception {
        // The unit's sdcapacity is multiplied by 1024: 1000 gives a totalSize of 1,024,000.
        startCamera("sdcapacity=1000");
        storeCamera("c0:ff:ee:00:01:03");
        joinWifi("YXYT_8A21", "c0:ff:ee:00:01:03");
        CameraDevice device = enter(startSdk());
        assertTrue(device.isConnected);
        // A connectResult of 0 marks a successful logon; the manufacturer, model, version and sn
        // below are a new camera's values, since the unit overrides only sdcapacity.
        assertEquals(0, device.connectResult);
        assertFalse(device.acSessionId.isEmpty());
        assertEquals("selvonia", device.manufacturer);
        assertEquals("YX-C1", device.model);
        assertEquals("V1.0.3", device.version);
        assertEquals("YX8A21000001", device.sn);
        assertEquals(1000 * 1024L, device.storageInfo.totalSize);
        assertTrue(device.detailParsed);
        assertFalse(SdkContext.getInstance().msgService.hasActiveAlarm(1281));
    }

    @Test
    public void aCameraWithoutACardIsReportedSoOnceConnected() throws Exception {
        // A capacity of 0 must give sdState 2, an alarm under 327937, and false as the last
        // argument sent to handlers of message 327936.
        startCamera("sdcapacity=0");
        storeCamera("c0:ff:ee:00:01:0b");
        joinWifi("YXYT_8A21", "c0:ff:ee:00:01:0b");
        MainActivity tab = startSdk();
        // A CopyOnWriteArrayList because the handler may be called from SDK threads while the test
        // reads the list. It is registered before enter so messages sent during logon are caught.
        List<Object> cardMessages = new java.util.concurrent.CopyOnWriteArrayList<>();
        SdkContext.getInstance().msgCenter.register(327936, (what, arg) -> {
            cardMessages.add(arg);
            return false;
        });
        CameraDevice device = enter(tab);
        assertEquals(2, device.sdState);
        assertTrue(SdkContext.getInstance().msgService.activeAlarms.containsKey(327937));
        // Only the last message is checked, since more than one may be sent during logon.
        assertEquals(false, cardMessages.get(cardMessages.size() - 1));
    }

    @Test
    public void aCardErrorInTheStorageReadIsReportedOnceConnected() throws Exception {
        // A capacity of -1 in the storage_info reply raises an alarm under 327938 instead of
        // 327937.
        startCamera().on("storage_info", body -> "{\"faultNo\":0,\"sdcapacity\":-1,\"sdspare\":0}");
        storeCamera("c0:ff:ee:00:01:0c");
        joinWifi("YXYT_8A21", "c0:ff:ee:00:01:0c");
        enter(startSdk());
        assertTrue(SdkContext.getInstance().msgService.activeAlarms.containsKey(327938));
    }

    /** The phone's Wi-Fi connection changes state (CONNECTED: onto the network it is on now). */
    private void wifiState(NetworkInfo.DetailedState state) {
        Intent change = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Any state but CONNECTED is reported with State.DISCONNECTED, so the DISCONNECTED round
        // and the CONNECTED round differ only in DetailedState and State.
        change.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(change);
    }

    /** Scan results come in (at most one rescan in 2 s) until the camera tab's button shows the label. */
    private void scanUntil(MainActivity tab, String label) throws Exception {
        waitFor(() -> {
            // Sent on every poll because the SDK rescans at most once in 2 s, so a single
            // broadcast may be skipped.
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            return text(tab, R.id.tv_jac_device_connect).equals(label);
        });
    }

    @Test
    public void leavingTheCamerasWifiOrJoiningAnotherNetworkEndsTheConnection() throws Exception {
        startCamera();
        storeCamera("c0:ff:ee:00:01:09");
        MainActivity tab = startSdk();
        // The same scenario runs twice against one stored camera: first the Wi-Fi reports
        // DISCONNECTED, then CONNECTED onto another network. Both must end the connection, and the
        // second round logs on again from scratch.
        for (NetworkInfo.DetailedState leaving : new NetworkInfo.DetailedState[] {
                NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.DetailedState.CONNECTED}) {
            joinWifi("YXYT_8A21", "c0:ff:ee:00:01:09");
            // startSdk ran before the phone joined the camera's Wi-Fi, so the tab only learns the
            // camera is in reach from a scan, hence scanUntil and not a plain wait.
            scanUntil(tab, "进入设备");
            CameraDevice device = enter(tab);
            shadowOf(app).getNextStoppedService();
            // a scan that still holds the camera's network changes nothing
            Thread.sleep(2100);
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(device.isConnected);
            // Null here means the scan stopped no service.
            assertNull(shadowOf(app).getNextStoppedService());

            // on another network, which the scan does not list (a scan without a camera would run on after the test)
            joinWifi("HomeNet", "c0:ff:ee:00:09:09");
            // Cleared before the state change, so the scan run after leaving does not list the
            // camera.
            shadowOf(wifi).setScanResults(Collections.emptyList());
            wifiState(leaving);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(device.isConnected);
            // The stop is checked right after idling, so ending the connection stops
            // ShakeHandsService within the main looper's queued tasks.
            assertEquals(ShakeHandsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            scanUntil(tab, "远程连接");
        }
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheLogonMessage() throws Exception {
        // The camera expects a different key for user admin, so the stored password 1234567890 is
        // refused.
        startCamera("user.admin=another key");
        storeCamera("c0:ff:ee:00:01:04");
        joinWifi("YXYT_8A21", "c0:ff:ee:00:01:04");
        MainActivity tab = startSdk();
        waitFor(() -> text(tab, R.id.tv_jac_device_connect).equals("进入设备"));
        // Clicked without running the looper, which would run both the refusal's and the failure's toast at once.
        assertTrue(tab.findViewById(R.id.tv_jac_device_connect).performClick());
        waitForToast(app.getString(R.string.device_msg_login_rejectee));
        CameraDevice device = SdkContext.getInstance().deviceService.getDevices().get(0);
        // The refusal leaves this code in connectResult; the wait is needed because it is set off
        // the main thread.
        waitFor(() -> device.connectResult == 0x77000055);
        assertFalse(device.isConnected);
        assertNull(shadowOf(tab).peekNextStartedActivity());
    }
}
