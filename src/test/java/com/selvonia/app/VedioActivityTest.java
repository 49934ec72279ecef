/*
 * Tests VedioActivity against a RecorderServer whose SD card is a temporary folder. Before each
 * test, the phone's IP is stored under etc_ip and storage permissions are granted. The screen
 * sends recorder requests on Presenter.LIMITED_TASK_EXECUTOR and handles the replies on the main
 * looper. settle waits for that pool to empty and then drains the looper. tick moves the looper
 * clock to drive timed work, such as the blinking record mark and the SD card poll. Tests check
 * the recorder's state (recording, clients, camera parameters, photo files) and the screen's
 * views, toasts, sounds and started activities.
 */
package com.selvonia.app;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.baselibrary.utils.AbSharedUtil;
import com.selvonia.app.api.ApiHelper;
import com.selvonia.app.presenters.Presenter;
import com.selvonia.app.ui.activity.CamearActivity;
import com.selvonia.app.ui.activity.JTDsettingActivity;
import com.selvonia.app.ui.activity.PinActivity;
import com.selvonia.app.ui.activity.VedioActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import static com.selvonia.app.TestSupport.click;
import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recorder's live view against the recorder stand-in: live stream, SD card, recording, photo, full screen, leaving. */
@RunWith(RobolectricTestRunner.class)
public class VedioActivityTest {

    /**
     * The address the recorder must list among its clients while the live view is open.
     */
    private static final String PHONE_IP = "192.168.0.23";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private RecorderServer recorder;
    private Path sd;

    @Before
    public void setUp() throws Exception {
        // A test takes the card away by deleting this folder and puts it back by creating it
        // again.
        sd = tmp.getRoot().toPath().resolve("sd");
        Files.createDirectories(sd);
        // Started before any activity, so the recorder host is already set when a screen reads it.
        recorder = TestSupport.recorder(sd);
        AbSharedUtil.putString(app, "etc_ip", PHONE_IP);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        recorder.stop();
    }

    /** Opens the live view and waits until its first requests are answered, the stream plays and the recorder records. */
    private ActivityController<VedioActivity> open() throws Exception {
        ActivityController<VedioActivity> c = Robolectric.buildActivity(VedioActivity.class).setup();
        settle();
        assertEquals(View.GONE, c.get().findViewById(R.id.progressBar).getVisibility());
        assertTrue(recorder.isRecording());
        return c;
    }

    /** Waits until every recorder request sent so far is answered and its reply handled. */
    private static void settle() throws InterruptedException {
        // Done means no task running and none queued; the idle after waitFor handles what the last
        // task posted.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) Presenter.LIMITED_TASK_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tick(int seconds) {
        // Moves Robolectric's looper clock and runs what falls due; no real time passes, so
        // recorder requests still need settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void liveViewSyncsTimeRegistersFlipsMirrorsAndPlays() throws Exception {
        VedioActivity a = open().get();
        // Opening synchronises the recorder's time and registers the phone.
        assertTrue(recorder.systime() != null && recorder.clients().contains(PHONE_IP));
        assertEquals("ON", recorder.camParams().get("FLIP"));
        assertEquals("ON", recorder.camParams().get("MIRROR"));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.tv_sdcard).getVisibility());
        assertEquals("停止录像", ((TextView) a.findViewById(R.id.tv_luxiang)).getText().toString());

        // Flip and mirror are set on the first open only.
        a.finish();
        // Switching FLIP off directly on the recorder, outside the screen, and then reopening
        // shows that a second open leaves it off.
        ApiHelper.getInstance().getJTD("/cgi-bin/hisnet/setcamparam.cgi?-workmode=NORM_REC&-type=FLIP&-value=OFF");
        open();
        assertEquals("OFF", recorder.camParams().get("FLIP"));
    }

    @Test
    public void withoutSdCardWarnsAndCommandsFailUntilACardIsPolled() throws Exception {
        // No folder means the recorder has no card.
        Files.delete(sd);
        VedioActivity a = Robolectric.buildActivity(VedioActivity.class).setup().get();
        View warning = a.findViewById(R.id.tv_sdcard);
        settle();
        // The warning shows once the first replies are handled; photo and record then fail with
        // toasts, and recording stays off.
        assertEquals(View.VISIBLE, warning.getVisibility());
        click(a.findViewById(R.id.lay_paizhao));
        waitFor(() -> "拍照失败,请检查SD卡".equals(ShadowToast.getTextOfLatestToast()));
        click(a.findViewById(R.id.lay_luxiang));
        waitFor(() -> "录像失败,请检查SD卡".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(recorder.isRecording());

        Files.createDirectories(sd);
        // Four seconds of looper time give the screen's periodic card check a chance to run and
        // find the folder.
        tick(4);
        waitFor(() -> warning.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void recordButtonStopsAndStartsWithBlinkingMarkAndPhotoTriggers() throws Exception {
        VedioActivity a = open().get();
        // The activity's SoundPool is read by reflection so that its shadow can tell which sounds
        // were played.
        SoundPool sounds = ReflectionHelpers.getField(a, "soundPool");
        View mark = a.findViewById(R.id.iv_tag2);
        // After open, the mark is hidden at 1 s, shown at 4 s and hidden again at 5 s.
        tick(1);
        assertEquals(View.GONE, mark.getVisibility());
        tick(3);
        assertEquals(View.VISIBLE, mark.getVisibility());
        tick(1);
        assertEquals(View.GONE, mark.getVisibility());

        // A confirmed stop hides the mark for good; each start blinks it again.
        for (int round = 0; round < 2; round++) {
            click(a.findViewById(R.id.lay_luxiang));
            waitFor(() -> "停止录像".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(recorder.isRecording());
            assertEquals("开始录像", ((TextView) a.findViewById(R.id.tv_luxiang)).getText().toString());
            // Over the four seconds after a stop, the mark is never shown.
            assertEquals(Set.of(View.GONE), markStates(mark));
            click(a.findViewById(R.id.lay_luxiang));
            waitFor(() -> "开始录像".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(recorder.isRecording());
            // After a start, the mark is both hidden and shown within four seconds.
            assertEquals(Set.of(View.GONE, View.VISIBLE), markStates(mark));
        }
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.click_vdo));

        click(a.findViewById(R.id.lay_paizhao));
        waitFor(() -> "拍照成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.click_cam));
        // The recorder writes the photo under photo in the SD folder with a .JPG name; exactly one
        // such file must exist.
        try (Stream<Path> photos = Files.list(sd.resolve("photo"))) {
            assertEquals(1, photos.filter(p -> p.toString().endsWith(".JPG")).count());
        }
    }

    @Test
    public void refusedStopKeepsTheMarkBlinking() throws Exception {
        VedioActivity a = open().get();
        View mark = a.findViewById(R.id.iv_tag2);
        // Stopping the recorder after open makes the stop request fail, so the screen must leave
        // recording as it was.
        recorder.stop();
        click(a.findViewById(R.id.lay_luxiang));
        waitFor(() -> "停止录像失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Set.of(View.GONE, View.VISIBLE), markStates(mark));
    }

    @Test
    public void photoTappedBeforeTheResumeStartIsAnsweredKeepsBothReplies() throws Exception {
        // A slow recorder: every request waits until the photo is tapped, so the start sent on resume is still open.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) Presenter.LIMITED_TASK_EXECUTOR;
        CountDownLatch slow = new CountDownLatch(1);
        // Each core thread gets a task blocked on the latch, so tasks the activity submits
        // afterwards wait in the queue until countDown. This holds only while the pool queues
        // tasks rather than starting threads beyond its core size.
        for (int i = 0; i < pool.getCorePoolSize(); i++) {
            pool.execute(() -> {
                try {
                    slow.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        VedioActivity a = Robolectric.buildActivity(VedioActivity.class).setup().get();
        click(a.findViewById(R.id.lay_paizhao));
        slow.countDown();
        settle();
        // Exactly one toast, the photo's; the blinking mark shows that the start reply was handled
        // too.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("拍照成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Set.of(View.GONE, View.VISIBLE), markStates(a.findViewById(R.id.iv_tag2)));
    }

    @Test
    public void interruptedPermissionRequestKeepsTheLiveView() throws Exception {
        VedioActivity a = open().get();
        // Android delivers empty arrays when a permission request is interrupted; request code 1
        // with no results must not close the screen.
        a.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertFalse(a.isFinishing());
    }

    /** The mark's visibilities over the next four seconds of the blink loop. */
    private static Set<Integer> markStates(View mark) {
        // A set holding only GONE means the mark never showed; GONE and VISIBLE together mean it
        // blinked.
        Set<Integer> states = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            tick(1);
            states.add(mark.getVisibility());
        }
        return states;
    }

    @Test
    public void albumAndSettingsButtonsStopRecordingAndOpenTheirScreens() throws Exception {
        VedioActivity a = open().get();
        click(a.findViewById(R.id.top_right));
        assertEquals(JTDsettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Opening settings also stops recording, asynchronously, hence the wait.
        waitFor(() -> !recorder.isRecording());
        click(a.findViewById(R.id.lay_jlycam));
        assertEquals(CamearActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fullScreenAndBack() throws Exception {
        ActivityController<VedioActivity> c = open();
        VedioActivity a = c.get();
        click(a.findViewById(R.id.lay_all));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(View.GONE, a.findViewById(R.id.lay_head).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_right_view).getVisibility());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Requesting an orientation does not change Robolectric's configuration. The test
        // therefore switches the qualifiers to landscape and delivers the change itself, as a
        // rotation would.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange(a.getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
        View player = a.findViewById(R.id.videoplayer);
        // In landscape the player fills the window's height.
        assertEquals(a.getWindow().getDecorView().getHeight(), player.getHeight());

        click(a.findViewById(R.id.iv_all));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_head).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lay_right_view).getVisibility());
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Back in portrait the player returns to 210 dp, converted by the screen's own dip2px.
        assertEquals(VedioActivity.dip2px(a, 210), player.getLayoutParams().height);
    }

    @Test
    public void backUnregistersThenCloses() throws Exception {
        VedioActivity a = open().get();
        assertTrue(recorder.clients().contains(PHONE_IP));
        click(a.findViewById(R.id.top_left));
        waitFor(a::isFinishing);
        // The back button unregisters the phone before the screen closes.
        assertFalse(recorder.clients().contains(PHONE_IP));
    }

    @Test
    public void unreachableRecorderFallsBackToConnectionGuide() throws Exception {
        // Stopped before the screen opens, so its first requests fail and it hands over to
        // PinActivity.
        recorder.stop();
        VedioActivity a = Robolectric.buildActivity(VedioActivity.class).setup().get();
        waitFor(a::isFinishing);
        assertEquals(PinActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void liveViewBindsToWifiAndLeavingRestoresDefaultNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ActivityController<VedioActivity> c = open();
        // The live view binds the process to a Wi-Fi network; destroying the screen clears the
        // binding.
        assertTrue(cm.getNetworkCapabilities(cm.getBoundNetworkForProcess()).hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
        c.pause().stop().destroy();
        assertNull(cm.getBoundNetworkForProcess());
    }
}
