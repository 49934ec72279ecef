/*
 * Tests the SDK's alarm manager with a camera stored before start-up, so the SDK's current device
 * has a uuid the cloud server holds alarms for. The cloud alarms come in pages, and the unread
 * count drives the messages menu icon and resets as alarms are marked read. The camera's SD-card
 * alarms are raised and cleared by device error responses, and they reach listeners in the message
 * centre until the manager unregisters. A collision push opens its detail screen, through the
 * splash while the SDK is not running and directly once it is.
 */
package com.bririrex.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.TextView;

import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.alarm.manager.JacAlarmManager;
import com.bririrex.app.sdk.bz.alarm.model.AlarmRecord;
import com.bririrex.app.sdk.bz.device.dao.DeviceRepository;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.msg.Listener;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.activity.JACAlarmDetailActivity;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.SplashActivity;
import com.bririrex.app.ui.util.BelteTixSDK;
import com.bririrex.app.ui.util.weak.SdkUtils;
import com.selvonia.app.R;
import com.selvonia.app.TestSupport;
import com.selvonia.stubs.CloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera SDK's alarms: the camera's local SD-card alarms and the cloud's collision alarms. */
@RunWith(RobolectricTestRunner.class)
public class CloudAlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own cloud server, so read marks and alarm pages start fresh.
        cloud = TestSupport.cloud();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** Stores a camera as an earlier run would have, then starts the SDK on its splash and main screen. */
    private MainActivity startSdkWithCamera(String bssid) {
        // The host is only where the device object points; these tests reach the camera through
        // the SDK and the cloud, not over this address.
        CameraDevice camera = new CameraDevice("127.0.0.1:9");
        camera.name = "YXYT_8A21";
        camera.bssid = bssid;
        // The uuid is built from the bssid, so "c0:ff:ee:00:00:11" becomes
        // "uuid-c0:ff:ee:00:00:11", which is the uuid the cloud's alarms are filed under.
        camera.uuid = "uuid-" + bssid;
        new DeviceRepository(app).insert(camera);
        BelteTixSDK.startCameraMoudule(app);
        // The start call launches the splash; building it with setup lets it start the main
        // screen, which is popped in turn.
        Intent splash = shadowOf(app).getNextStartedActivity();
        Activity first = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
    }

    /**
     * Keeps the order in which the manager returned the alarms, so comparing lists checks both the
     * content and the order.
     */
    private static List<Long> ids(List<AlarmRecord> alarms) {
        Long[] ids = new Long[alarms.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = alarms.get(i).getId();
        }
        return Arrays.asList(ids);
    }

    @Test
    public void cloudAlarmsPageByPageAndTheirUnreadCountOnTheMessagesMenu() throws Exception {
        MainActivity screen = startSdkWithCamera("c0:ff:ee:00:00:11");
        MenuItem msg = shadowOf(screen).getOptionsMenu().findItem(R.id.action_mine_msg);
        JacAlarmManager alarms = SdkContext.getInstance().msgService;
        // The icon is polled because the unread count arrives in the background; the _pre drawable
        // stands for unread alarms.
        waitFor(() -> shadowOf(msg.getIcon()).getCreatedFromResId() == R.drawable.actionbar_msg_pre);
        assertEquals(2, alarms.unreadCount);

        CameraDevice camera = SdkContext.getInstance().deviceService.getCurrentDevice();
        // Pages are numbered from 1. With three alarms and a page size of 2, page 1 holds 502 and
        // 501 and page 2 holds 503; page 3 is past the end and gives null, not an empty list.
        List<AlarmRecord> page1 = alarms.queryJacAlarms(camera, 1, 2);
        assertEquals(Arrays.asList(502L, 501L), ids(page1));
        assertEquals("http://127.0.0.1/hd/502.mp4", page1.get(0).getHdUrl());
        assertEquals(Arrays.asList(503L), ids(alarms.queryJacAlarms(camera, 2, 2)));
        assertNull(alarms.queryJacAlarms(camera, 3, 2));

        // Zero is the success result of the mark call; the count is only re-read by the
        // queryUnreadCount call that follows.
        assertEquals(0, alarms.markAlarmsRead(Arrays.asList(502L, 501L)));
        alarms.queryUnreadCount(camera);
        waitFor(() -> shadowOf(msg.getIcon()).getCreatedFromResId() == R.drawable.actionbar_msg_nomal);
        assertEquals(0, alarms.unreadCount);

        // The user's second camera keeps its own alarms.
        CameraDevice second = new CameraDevice("127.0.0.1:9");
        second.uuid = "uuid-c0:ff:ee:00:00:12";
        List<AlarmRecord> list = alarms.queryJacAlarms(second, 1, 10);
        assertEquals(Arrays.asList(504L), ids(list));
        assertEquals("http://127.0.0.1/video/504.mp4", list.get(0).getVideoUrl());
        alarms.queryUnreadCount(second);
        // unreadCount is a single field that the last query overwrites, so it now holds the second
        // camera's count, not a total.
        assertEquals(1, alarms.unreadCount);
    }

    @Test
    public void sdCardAlarmsAreRaisedAndClearedByCameraEventsUntilUnregistered() throws Exception {
        startSdkWithCamera("c0:ff:ee:00:00:11");
        JacAlarmManager alarms = SdkContext.getInstance().msgService;
        CameraDevice camera = SdkContext.getInstance().deviceService.getCurrentDevice();
        // Records the data of each message under this code, in order of arrival, so the last
        // element shows the most recent card state.
        List<Object> cardOk = new CopyOnWriteArrayList<>();
        SdkContext.getInstance().msgCenter.register(327936, new Listener() {
            @Override
            public boolean msgArrival(int what, Object data) {
                cardOk.add(data);
                return false;
            }
        });

        // Error 1 adds an entry to activeAlarms and sends false to the listener; error 4 then
        // removes the alarm and sends true.
        SdkContext.getInstance().deviceMsgHandler.handleErrorResponse(camera, new JSONObject("{\"error\":1}"));
        assertTrue(alarms.activeAlarms.containsKey(327939));
        // The last element is read because earlier messages may already be in the list.
        assertEquals(false, cardOk.get(cardOk.size() - 1));
        SdkContext.getInstance().deviceMsgHandler.handleErrorResponse(camera, new JSONObject("{\"error\":4}"));
        assertFalse(alarms.hasActiveAlarm(1281));
        assertEquals(true, cardOk.get(cardOk.size() - 1));

        // A disconnect is heard while registered, and no longer once unregistered.
        camera.isConnected = true;
        cardOk.clear();
        SdkContext.getInstance().deviceService.releaseDevice(camera);
        // One release while registered gives exactly one message, with true.
        assertEquals(Arrays.asList((Object) true), cardOk);
        cardOk.clear();
        alarms.unregister();
        camera.isConnected = true;
        SdkContext.getInstance().deviceService.releaseDevice(camera);
        assertTrue(cardOk.isEmpty());
        // nor the alarm state messages of the SDK's message centre
        SdkContext.getInstance().msgCenter.notifyMsg(131331, false);
        assertFalse(alarms.activeAlarms.containsKey(328193));
    }

    /**
     * Reads a view's text as a plain String, so it can be compared with the expected labels.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void collisionMessageOpensTheAlarmDetailThroughTheSplashUntilTheSdkRuns() throws Exception {
        // The push sets a thumbnail, a video URL and an HD URL, and the detail screen below shows
        // the HD one under its own label.
        String push = "{\"id\":501,\"uuid\":\"uuid-c0:ff:ee:00:00:11\",\"eventType\":7,\"time\":1765850400000,"
                + "\"latitude\":39.9087,\"longitude\":116.3975,\"detail\":{\"speed\":42,"
                + "\"thumbnailurl\":\"http://127.0.0.1/thumb/501.jpg\",\"videourl\":\"http://127.0.0.1/video/501.mp4\","
                + "\"hdurl\":\"http://127.0.0.1/hd/501.mp4\"}}";
        // The SDK has not been started in this test, so the push opens the splash, which starts
        // the SDK and then forwards to the detail screen.
        SdkUtils.showCollisionDetail(app, push);
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Activity first = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        Intent open = shadowOf(first).getNextStartedActivity();
        Activity detail = Robolectric.buildActivity(JACAlarmDetailActivity.class, open).setup().get();
        assertEquals("时间：" + TimeUtils.formatFull(1765850400000L, true), text(detail, R.id.alarm_time));
        // Coordinates are printed with five decimals, so 39.9087 shows as 39.90870 and 116.3975 as
        // 116.39750.
        assertEquals("位置：39.90870, 116.39750", text(detail, R.id.alarm_place));
        assertEquals("车速：42 km/h", text(detail, R.id.alarm_speed));
        assertEquals("缩略图：http://127.0.0.1/thumb/501.jpg", text(detail, R.id.alarm_thumbnail));
        assertEquals("高清视频：http://127.0.0.1/hd/501.mp4", text(detail, R.id.alarm_hd_video));

        // With the SDK running, the next message opens its detail at once.
        SdkUtils.showCollisionDetail(app, push.replace("501", "502").replace("\"speed\":42", "\"speed\":0"));
        // Now that the splash has started the SDK, the application starts the detail screen itself
        // with no splash in between.
        open = shadowOf(app).getNextStartedActivity();
        assertEquals(JACAlarmDetailActivity.class.getName(), open.getComponent().getClassName());
        detail = Robolectric.buildActivity(JACAlarmDetailActivity.class, open).setup().get();
        assertEquals("车速：0 km/h", text(detail, R.id.alarm_speed));
        // The video label comes from the video URL of the message.
        assertEquals("视频：http://127.0.0.1/video/502.mp4", text(detail, R.id.alarm_video));
    }
}
