/*
 * Tests remote live, which plays a camera through the cloud when the phone is not on the camera's
 * Wi-Fi. The phone is set on connected mobile data, so the first remote live asks whether to go on
 * over mobile data. The second connect button of the camera tab opens the remote player with the
 * camera's uuid. The player gets its stream from the cloud, and each preview raises the day's
 * count, which later previews are checked against. Remote live is refused when no camera is stored
 * or when the cloud says the camera is bound elsewhere.
 */
package com.bririrex.app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.dao.DeviceRepository;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.vod.service.RemoteVodInfo;
import com.bririrex.app.sdk.player.IjkVideoPlayer;
import com.bririrex.app.sdk.pref.PreferenceStore;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.RemoteLiveQiniuPlayerActivity;
import com.bririrex.app.ui.activity.SplashActivity;
import com.bririrex.app.ui.util.BelteTixSDK;
import com.selvonia.app.R;
import com.selvonia.app.TestSupport;
import com.selvonia.stubs.CameraServer;
import com.selvonia.stubs.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static com.selvonia.app.TestSupport.click;
import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Remote live: the camera tab's second connect button, the cloud's preview and the remote player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraSdkTest.SurfaceViewWithSurface.class)
public class RemoteLiveTest {

    /**
     * A folder for the camera server's files in the test that starts one.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private CameraServer cameraServer;

    @Before
    public void setUp() throws Exception {
        cloud = TestSupport.cloud();
        // Mobile data is the only connected network, which is what makes the SDK ask its
        // mobile-data question.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        cloud.stop();
        // Only the refused-binding test starts a camera server.
        if (cameraServer != null) {
            cameraServer.stop();
        }
    }

    /**
     * Builds a camera whose uuid is "uuid-" followed by its bssid, the form the cloud server knows
     * it under.
     */
    private static CameraDevice camera(String bssid) {
        CameraDevice camera = new CameraDevice("127.0.0.1:9");
        camera.name = "YXYT_8A21";
        camera.bssid = bssid;
        camera.uuid = "uuid-" + bssid;
        return camera;
    }

    private MainActivity startSdk() {
        BelteTixSDK.startCameraMoudule(app);
        Intent splash = shadowOf(app).getNextStartedActivity();
        Activity first = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
    }

    /** Taps the second connect button and confirms the mobile-data question when it is asked. */
    private void remoteLive(MainActivity screen, boolean mobileQuestion) throws Exception {
        // The question dialog is polled for because it may show only after the click returns.
        click(screen.findViewById(R.id.tv_jac_device_connect2));
        if (mobileQuestion) {
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog question = ShadowDialog.getLatestDialog();
            assertEquals("您当前正在使用移动网络，请确认是否继续？", ((TextView) question.findViewById(R.id.dlg_content)).getText().toString());
            click(question.findViewById(R.id.dlg_confirm));
        }
    }

    @Test
    public void remoteLivePlaysTheCloudsStreamAndCountsAgainstTheDay() throws Exception {
        new DeviceRepository(app).insert(camera("c0:ff:ee:00:00:11"));
        MainActivity screen = startSdk();
        // the camera is not nearby: the tab offers remote live
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_jac_device_connect2).getVisibility());
        assertEquals("远程连接", ((TextView) screen.findViewById(R.id.tv_jac_device_connect)).getText().toString());
        // Runs twice: the first pass answers the mobile-data question and the second shows that it
        // is not asked again.
        for (int n = 1; n <= 2; n++) {
            // the mobile-data question comes once
            remoteLive(screen, n == 1);
            waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
            Intent open = shadowOf(screen).getNextStartedActivity();
            assertEquals(RemoteLiveQiniuPlayerActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("uuid-c0:ff:ee:00:00:11", open.getStringExtra("extra_uuid"));

            ActivityController<RemoteLiveQiniuPlayerActivity> player = Robolectric.buildActivity(RemoteLiveQiniuPlayerActivity.class, open).setup();
            // The player is reached through private fields by reflection, first controller and
            // then player, to read the path it was given.
            IjkVideoPlayer ijk = ReflectionHelpers.getField(ReflectionHelpers.getField(player.get(), "controller"), "player");
            // The stream path ends in the camera's bssid with its colons dropped, so
            // "c0:ff:ee:00:00:11" gives "c0ffee000011".
            waitFor(() -> "rtmp://127.0.0.1:1935/live/c0ffee000011".equals(ijk.dataSourcePath));
            assertEquals("YXYT_8A21", ((TextView) player.get().findViewById(R.id.player_video_title)).getText().toString());
            // Going back and then through pause, stop and destroy ends the preview, which is
            // polled until the vod service no longer reports it.
            player.get().onBackPressed();
            player.pause().stop().destroy();
            waitFor(() -> !SdkContext.getInstance().vodService.isPreviewing());
            // Both saved values equal the number of previews played so far, so 1 after the first
            // pass and 2 after the second.
            assertEquals(n, PreferenceStore.get("remote_last_num_tagint", 0));
            assertEquals(n, PreferenceStore.get("remote_last_time_tagint", 0));
        }

        // The day's count is kept: with a limit of two previews the next is refused.
        RemoteVodInfo.maxCount = 2;
        try {
            click(screen.findViewById(R.id.tv_jac_device_connect2));
            // The click goes straight to the toast, with no mobile-data question asked.
            waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("您今天的远程预览次数已达上限"));
        } finally {
            RemoteVodInfo.maxCount = 20;
        }
    }

    @Test
    public void remoteLiveWithoutACameraOrWithACameraBoundElsewhereIsRefused() throws Exception {
        MainActivity screen = startSdk();
        // With no camera stored, the button only shows the no-device toast.
        click(screen.findViewById(R.id.tv_jac_device_connect2));
        waitFor(() -> app.getString(R.string.text_no_device).equals(ShadowToast.getTextOfLatestToast()));

        // a camera added on its Wi-Fi: it logs on with its Wi-Fi key and gives the uuid (its serial's) the cloud binds
        cameraServer = TestSupport.camera(folder.newFolder().toPath(), "sn=c0:ff:ee:00:00:13");
        CameraDevice added = camera("c0:ff:ee:00:00:13");
        added.ipAddress = GlobalConfig.cameraHost;
        added.password = GlobalConfig.defaultPassword;
        // Adding the camera logs on to it at the shared camera host with the default password, so
        // it is connected before remote live is tried.
        SdkContext.getInstance().deviceService.addDevice(added);
        assertTrue(added.isConnected);
        remoteLive(screen, true);
        // The instanceof check is also false for a dialog without that view, so the loop keeps
        // polling until the binding message replaces the earlier question.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dlg_content) instanceof TextView
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_content)).getText().toString().startsWith("途记宝已绑定其他车辆"));
        assertFalse(SdkContext.getInstance().vodService.isPreviewing());
        // Peeked only, to show that the refused preview started no activity.
        assertTrue(shadowOf(screen).peekNextStartedActivity() == null);
    }
}
