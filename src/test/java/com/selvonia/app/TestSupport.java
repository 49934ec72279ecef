package com.selvonia.app;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baselibrary.utils.AbSharedUtil;
import com.selvonia.app.api.ApiHelper;
import com.selvonia.app.api.Constants;
import com.selvonia.app.utils.ClickUtils;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.usermgr.ServerUrls;
import com.bririrex.app.sdk.bz.usermgr.UserUrls;
import com.bririrex.app.sdk.net.http.request.CloudRequest;
import com.selvonia.stubs.CloudServer;
import com.selvonia.stubs.RecorderServer;
import com.selvonia.stubs.VendorServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the tests: the stand-ins on free ports, waiting, clicking and finding texts. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the vendor server with its shipped data and points the app at it. */
    public static VendorServer vendor() throws Exception {
        VendorServer server = VendorServer.start(0, Paths.get("stubs/server/vendor-data.properties"));
        Constants.HOST_URL = ApiHelper.HOST_URL = "http://127.0.0.1:" + server.port() + "/v1";
        return server;
    }

    /** Logs phone in by SMS code over the app's API and stores the session as LoginActivity does; returns the token. */
    public static String login(VendorServer server, String phone) throws Exception {
        // The server keeps the code it sent to each phone, and lastCode reads it back for the
        // login call.
        ApiHelper.getInstance().sendcode(phone);
        JSONObject data = new JSONObject(ApiHelper.getInstance().login(phone, server.lastCode(phone), "true"))
                .getJSONObject("data");
        Context app = RuntimeEnvironment.getApplication();
        // getJSONObject and getString throw when a key is missing, which fails the caller; any
        // keys already stored by then stay in the preferences.
        AbSharedUtil.putString(app, "etc_token", data.getString("token"));
        AbSharedUtil.putString(app, "etc_userid", data.getString("id"));
        AbSharedUtil.putString(app, "etc_phone", data.getString("mobile"));
        return data.getString("token");
    }

    /** Starts the recorder stand-in on the given SD folder and points the app at it. */
    public static RecorderServer recorder(Path sd) throws Exception {
        RecorderServer server = RecorderServer.start(0, sd);
        // Only host and port, with no scheme or path, unlike the vendor URL.
        Constants.JTD_HOST = "127.0.0.1:" + server.port();
        return server;
    }

    /** Runs the main looper until the condition holds; fails after 10 seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is drained before every check, so main-thread work posted by background
            // threads has run when the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked only after the condition, so a condition that holds on the last pass still
            // passes. The 20 ms sleep gives worker threads real time, since idle does not move the
            // looper clock.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Clicks a view with ClickUtils' last click forgotten, so ClickUtils.isFastClick lets it through. */
    public static void click(View view) {
        ReflectionHelpers.setStaticField(ClickUtils.class, "lastClickTime", -1000L);
        // Moves the paused looper's clock on by a second and runs whatever falls due, so
        // uptimeMillis is well past the -1000 written above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // performClick is false for a view with no click listener, so clicking such a view fails
        // here.
        assertTrue(SystemClock.uptimeMillis() > 0 && view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True when the view or one of its descendants is a visible TextView showing the text. */
    public static boolean hasText(View view, String text) {
        // Only this view's own flag is read: a hidden or gone view ends the search of its subtree,
        // and the parents of the starting view are never checked.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // The whole text must match exactly; a TextView showing more than the text does not count.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts the camera SDK's cloud stand-in with its shipped data and points the SDK (and its internet check) at it.
     * The request listeners of earlier tests' SDKs are dropped, so that only this test's account answers a failure.
     */
    public static CloudServer cloud() throws Exception {
        ReflectionHelpers.<List<?>>getStaticField(CloudRequest.class, "listeners").clear();
        CloudServer server = CloudServer.start(0, Paths.get("stubs/server/cloud-data.properties"));
        // Each URL is rewritten by replacing the current base, so a URL not containing old stays
        // unchanged. baseUrl changes last so the replacements can still find it, and the next call
        // swaps this test's port out.
        String old = ServerUrls.baseUrl, url = "http://127.0.0.1:" + server.port() + "/api";
        ServerUrls.markReadUrl = ServerUrls.markReadUrl.replace(old, url);
        ServerUrls.alarmListUrl = ServerUrls.alarmListUrl.replace(old, url);
        ServerUrls.eventCountUrl = ServerUrls.eventCountUrl.replace(old, url);
        UserUrls.LOGIN_URL = UserUrls.LOGIN_URL.replace(old, url);
        UserUrls.SESSION_URL = UserUrls.SESSION_URL.replace(old, url);
        UserUrls.USER_INFO_URL = UserUrls.USER_INFO_URL.replace(old, url);
        ServerUrls.baseUrl = url;
        GlobalConfig.internetProbeUrl = "http://127.0.0.1:" + server.port() + "/";
        return server;
    }

    /** The phone's Settings app, so that the system's Wi-Fi settings can be opened. */
    public static void installWifiSettings() {
        // Without this entry, an ACTION_WIFI_SETTINGS intent resolves to no activity under
        // Robolectric's package manager.
        android.content.pm.ResolveInfo settings = new android.content.pm.ResolveInfo();
        settings.activityInfo = new android.content.pm.ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "WifiSettings";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new android.content.Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), settings);
    }
    /** Starts the camera stand-in on the data folder, with these lines of its unit.properties over a new camera's, and points the camera SDK at it. */
    public static com.selvonia.stubs.CameraServer camera(Path data, String... unit) throws Exception {
        // Replaces any earlier unit.properties with one line per argument; with no arguments the
        // file is empty.
        java.nio.file.Files.write(data.resolve("unit.properties"), List.of(unit));
        com.selvonia.stubs.CameraServer server = com.selvonia.stubs.CameraServer.start(0, data);
        com.bririrex.app.sdk.GlobalConfig.cameraHost = "127.0.0.1:" + server.port();
        return server;
    }
}
