/*
 * Checks the ETC tab's button by installing a WeChat package signed with the signature the WeChat
 * SDK compares against. WeChatProvider is registered under the SDK's provider authority, and every
 * query the SDK makes is recorded as its last path segment plus arguments. onWifi sets
 * connectivity, validation and the Wi-Fi address through Robolectric shadows. Each test taps the
 * button through tapEtc and compares the recorded calls and toasts: launching at once on mobile
 * data, after a delay on a 192.168.0.x network with internet, never without internet or once the
 * screen is gone, and a toast when WeChat is absent.
 */
package com.selvonia.app;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.selvonia.app.ui.activity.MainActivity;
import com.selvonia.app.utils.BottomBar;
import com.selvonia.stubs.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.selvonia.app.TestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ETC tab: its button opens the ETC mini program in WeChat. */
@RunWith(RobolectricTestRunner.class)
public class ETCFragmentTest {

    /**
     * The expected record: the launch call's last path segment followed by the arguments the SDK
     * passes with it.
     */
    private static final String LAUNCH = "launchWXMiniprogram [WECHAT_APP_ID, MINI_PROGRAM_ID, , 0, ]";

    /** Stand-in for WeChat's SDK provider: records what the app asks WeChat to do. */
    public static class WeChatProvider extends ContentProvider {
        /**
         * Static because Robolectric, not the test, creates the provider instance; setUp clears it
         * so one test's calls never show up in another.
         */
        static final List<String> calls = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            calls.add(uri.getLastPathSegment() + " " + Arrays.toString(args));
            // The SDK gets no cursor back; the tests only need the call recorded.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private VendorServer server;
    private ActivityController<MainActivity> controller;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.vendor();
        WeChatProvider.calls.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Installs WeChat signed as the WeChat SDK checks, with the SDK's provider. */
    static void installWeChat() throws Exception {
        // The SDK's own expected signature is read by reflection, so the installed package passes
        // its check without the value appearing in the test.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[] {new Signature((String) signature.get(null))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // The authority must be the one the SDK queries, or its calls would never reach
        // WeChatProvider.
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
    }

    /** Puts the phone on a Wi-Fi network at ip; internet tells whether the network reaches the internet. */
    private static void onWifi(String ip, boolean internet) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // One connected Wi-Fi NetworkInfo serves both as the Wi-Fi entry and as the active
        // network.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Only NET_CAPABILITY_VALIDATED marks the network as reaching the internet; without it the
        // capabilities stay empty.
        if (internet) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The tests use 192.168.0.x for the recorder's network and a different address for any
        // other network.
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private void tapEtc() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Child 1 of the bottom bar is the ETC tab holding btn_etc.
        click(((BottomBar) activity.findViewById(R.id.bottom_bar)).getChildAt(1));
        click(activity.findViewById(R.id.btn_etc));
    }

    @Test
    public void opensMiniProgramOnMobileData() throws Exception {
        installWeChat();
        tapEtc();
        // With no Wi-Fi set up, the launch happens at once on the tap.
        assertEquals(Arrays.asList(LAUNCH), WeChatProvider.calls);
    }

    @Test
    public void onRecorderWifiOpensMiniProgramOnceInternetIsThere() throws Exception {
        installWeChat();
        onWifi("192.168.0.23", true);
        tapEtc();
        assertTrue(WeChatProvider.calls.isEmpty());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList(LAUNCH), WeChatProvider.calls);
    }

    @Test
    public void onRecorderWifiWithoutInternetTimesOut() throws Exception {
        installWeChat();
        onWifi("193.168.0.5", false);
        tapEtc();
        assertEquals(activity.getString(R.string.time_out), ShadowToast.getTextOfLatestToast());
        // Clearing toasts proves the second timeout toast comes from the second tap.
        ShadowToast.reset();
        onWifi("192.168.0.23", false);
        click(activity.findViewById(R.id.btn_etc));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(activity.getString(R.string.time_out), ShadowToast.getTextOfLatestToast());
        assertTrue(WeChatProvider.calls.isEmpty());
    }

    @Test
    public void leavingDuringTheInternetCheckOpensNothing() throws Exception {
        installWeChat();
        onWifi("192.168.0.23", true);
        tapEtc();
        // The activity is torn down before the 500 ms elapse, so the delayed check finds it gone
        // and must launch nothing.
        controller.pause().stop().destroy();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(WeChatProvider.calls.isEmpty());
    }

    @Test
    public void saysWhenWeChatIsMissing() {
        // installWeChat is not called here, so the SDK finds no WeChat package.
        tapEtc();
        assertEquals("未安装微信APP", ShadowToast.getTextOfLatestToast());
    }
}
