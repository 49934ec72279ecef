/*
 * Robolectric tests that run the app's camera players against a stub camera server on localhost.
 * Each test writes generated H.264 streams into the stub's data folder and points a player at the
 * stub's TCP, UDP, RTSP or HTTP endpoint. It then waits on the ids the players post through the
 * shared EventHandler. setUp must run before any player starts, since it writes stream 1 and sets
 * the static VPlayerConst ports the raw stream player connects to. The live view test walks the
 * whole screen: title, battery, pause, auto-hiding controls, swipes, fit, snapshot, reconnect and
 * exit.
 */
package com.bririrex.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.network.wifi.PathConfig;
import com.bririrex.app.sdk.player.IjkVideoPlayer;
import com.bririrex.app.sdk.player.PlayerConfig;
import com.bririrex.app.sdk.player.RtspDirectMediaPlayer;
import com.bririrex.app.sdk.player.RtspIjkPlayer;
import com.bririrex.app.sdk.player.TcpDirectMediaPlayer;
import com.bririrex.app.sdk.player.VPlayerConst;
import com.bririrex.app.ui.activity.LivePlayerActivity;
import com.bririrex.app.ui.player.PlayerFrameLayout;
import com.selvonia.app.R;
import com.selvonia.app.TestSupport;
import com.selvonia.stubs.CameraServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.EventHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.selvonia.app.TestSupport.click;
import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera's live stream: the raw stream player, the RTSP and ijk players, and the live view. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraSdkTest.SurfaceViewWithSurface.class)
public class CameraLiveTest {

    /**
     * The stub camera built in setUp; its data folder holds the streams and files the players
     * fetch, and its stream part owns the TCP, UDP and RTSP sockets.
     */
    private CameraServer camera;
    /** The players' events (EventHandler ids) in order, and their data. */
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    /**
     * Kept index-aligned with events, so data.get(i) belongs to events.get(i); copy-on-write lists
     * let waitFor conditions iterate them while the handler appends.
     */
    private final List<Bundle> data = new CopyOnWriteArrayList<>();
    /**
     * Receives every message the players post through EventHandler on the main looper, from its
     * registration in setUp until its removal in tearDown.
     */
    private final Handler eventSink = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The bundle is added before the id, so once a waiter sees an id its data is already
            // at the same index; a message without data gets an empty bundle to keep both lists
            // aligned.
            data.add(msg.peekData() == null ? new Bundle() : msg.getData());
            events.add(msg.what);
        }
    };

    /** The data of the first event id. */
    private Bundle first(int id) {
        // indexOf gives -1 for an id not yet seen, and get(-1) throws, so callers wait for the id
        // first.
        return data.get(events.indexOf(id));
    }

    /**
     * Counts repeats of an id, used to tell the ijk player's first start from each restart.
     */
    private long count(int id) {
        return events.stream().filter(e -> e == id).count();
    }

    @Before
    public void setUp() throws Exception {
        // The name given here is the title the live view test expects to read back.
        camera = TestSupport.camera(Files.createTempDirectory("camera"), "name=YXYT_LIVE");
        // Every test starts with stream 1 at 320x240; tests that need another size or stream write
        // it again.
        live("1", 320, 240);
        // The raw stream player connects to these static ports, so they must point at this run's
        // stub before any player is made.
        VPlayerConst.tcpPort = camera.stream.tcp.getLocalPort();
        VPlayerConst.avDataPort = camera.stream.udp.getLocalPort();
        EventHandler.getInstance().addHandler(eventSink);
    }

    @After
    public void tearDown() {
        EventHandler.getInstance().removeHandler(eventSink);
        camera.stream.stop();
        camera.stop();
        // Tests switch this static flag to choose TCP or UDP, so it is put back for the next test.
        PlayerConfig.isTcpMode = false;
    }

    /**
     * Writes the camera's stream n: an H.264 stream of a width x height picture, one IDR and three P
     * pictures, each longer than a datagram.
     */
    private Path live(String n, int width, int height) throws Exception {
        // Four pictures of 2000 bytes each; rewriting the same n swaps the stream the camera
        // serves, which is how tests change the picture size.
        return write("live/" + n + ".h264", h264(width, height, 4, 2000));
    }

    private Path write(String name, byte[] content) throws Exception {
        Path file = camera.data.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.write(file, content);
    }

    /** An H.264 stream of a width x height picture: an SPS, a PPS, an IDR and P pictures (size bytes each). */
    private static byte[] h264(int width, int height, int pictures, int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first 32 bits, given literally, are the NAL header byte and the profile, constraint
        // and level bytes of the H.264 sequence parameter set.
        StringBuilder sps = new StringBuilder("01100111" + "01000010" + "00000000" + "00011110");
        // Exp-Golomb fields in order: parameter set id 0, log2 max frame number minus 4 as 0,
        // picture order count type 2 and one reference frame.
        for (int v : new int[] {0, 0, 2, 1}) {
            ue(sps, v);
        }
        // Gaps in frame numbers are not allowed.
        sps.append('0');
        // Sizes are in 16-pixel macroblocks minus one: 320 gives 19, written as 000010100, and 240
        // gives 14, written as 0001111.
        ue(sps, width / 16 - 1);
        ue(sps, height / 16 - 1);
        // Frame macroblocks only, direct 8x8 inference, no cropping and no VUI, then the RBSP stop
        // bit.
        sps.append("11001");
        // Pads with zero bits to whole bytes so the loop below can cut the string into 8-bit
        // groups.
        while (sps.length() % 8 != 0) {
            sps.append('0');
        }
        out.write(new byte[] {0, 0, 0, 1});
        for (int i = 0; i < sps.length(); i += 8) {
            out.write(Integer.parseInt(sps.substring(i, i + 8), 2));
        }
        // A fixed PPS after its own four-byte start code.
        out.write(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80});
        for (int i = 0; i < pictures; i++) {
            // Each picture is a three-byte start code 00 00 01 followed by size bytes; the first
            // of those bytes is overwritten with the NAL header.
            byte[] slice = new byte[3 + size];
            Arrays.fill(slice, 3, slice.length, (byte) 0x5a);
            slice[2] = 1;
            // The first picture is an IDR slice and the rest are non-IDR slices, giving the one
            // IDR and the P pictures the callers describe.
            slice[3] = (byte) (i == 0 ? 0x65 : 0x41);
            out.write(slice);
        }
        return out.toByteArray();
    }

    /** Appends v as an unsigned Exp-Golomb number. */
    private static void ue(StringBuilder bits, int v) {
        // The code of v is v+1 in binary, preceded by one zero for each bit beyond the first: 0
        // gives 1, 2 gives 011 and 19 gives 000010100.
        String s = Integer.toBinaryString(v + 1);
        bits.append("0".repeat(s.length() - 1)).append(s);
    }

    private SurfaceView surface() {
        // Each call builds a new activity, so every player gets a fresh view attached to a window.
        return new SurfaceView(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private static int icon(View view) {
        // The resource id the image's drawable was made from, so tests can compare icons by
        // drawable id.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** A vertical swipe on the view from (x, y) by dy. */
    private static void swipe(View view, float x, float y, float dy) {
        // All events share one down time; the four moves advance 20 ms apart, each adding a
        // quarter of dy, and the up comes at 100 ms; a negative dy swipes upward.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** The frame players' drawing threads alive now. */
    private static List<Thread> drawing() {
        // Tests take this list before starting a player and later wait until every live drawing
        // thread was already in it, so no thread the player started outlives stop.
        List<Thread> alive = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("frame_refresh") && t.isAlive()) {
                alive.add(t);
            }
        }
        return alive;
    }

    private ActivityController<LivePlayerActivity> openLiveView() throws Exception {
        // The bssid extra matches the device the live view test registers.
        ActivityController<LivePlayerActivity> screen = Robolectric.buildActivity(LivePlayerActivity.class,
                new Intent().putExtra("extra_bssid", "c0:ff:ee:00:01:01")).setup();
        LivePlayerActivity live = screen.get();
        // Returns only once event 0 has arrived and the fit button is visible.
        waitFor(() -> events.contains(0) && live.findViewById(R.id.full_srceen_adater_img).getVisibility() == View.VISIBLE);
        return screen;
    }

    @Test
    public void liveViewPlaysTheConnectedCamerasStreamUnderItsControls() throws Exception {
        // Here the live view reaches the stub over TCP.
        PlayerConfig.isTcpMode = true;
        CameraDevice device = new CameraDevice("127.0.0.1:" + camera.port());
        device.bssid = "c0:ff:ee:00:01:01";
        // the camera's Wi-Fi key, which logs on as its default user; the camera gives its name
        device.password = GlobalConfig.defaultPassword;
        // The application is initialised before the device service registers the device under the
        // bssid that openLiveView passes in its intent.
        VApplication.getApplication().initApplication(RuntimeEnvironment.getApplication());
        SdkContext.getInstance().deviceService.addDevice(device);
        BatteryManager battery = (BatteryManager) RuntimeEnvironment.getApplication().getSystemService(Context.BATTERY_SERVICE);
        // An 80% charge while charging is expected to show 80%, the battery_level_4 icon and the
        // charging image.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        shadowOf(battery).setIsCharging(true);

        ActivityController<LivePlayerActivity> screen = openLiveView();
        LivePlayerActivity live = screen.get();
        View root = live.findViewById(android.R.id.content);
        View pause = live.findViewById(R.id.pause);
        View controls = live.findViewById(R.id.live_controls);
        assertEquals("YXYT_LIVE", ((TextView) live.findViewById(R.id.player_video_title)).getText().toString());
        assertEquals(R.drawable.player_sel_pause, icon(pause));
        assertEquals("80%", ((TextView) live.findViewById(R.id.battery_level_text)).getText().toString());
        assertEquals(R.drawable.battery_level_4, icon(live.findViewById(R.id.battery_level_image)));
        assertEquals(View.VISIBLE, live.findViewById(R.id.battery_charging_image).getVisibility());
        assertTrue(((TextView) live.findViewById(R.id.time_text)).getText().toString().matches(".*\\d\\d:\\d\\d.*"));

        click(pause);
        // Each click toggles between pause and play; 600 ms of idling lets the icon change and the
        // button come back enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(icon(pause) == R.drawable.player_sel_play && pause.isEnabled());
        click(pause);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(icon(pause) == R.drawable.player_sel_pause && pause.isEnabled());
        // Seven idle seconds hide the controls and a tap on the root brings them back; the second
        // round checks that hiding still happens after a tap showed them again.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
            assertEquals(View.GONE, controls.getVisibility());
            click(root);
            assertEquals(View.VISIBLE, controls.getVisibility());
        }

        // An upward swipe of a fifth of the height at three quarters of the width sets the volume;
        // the same swipe at one quarter sets brightness; both hints read 19.
        swipe(root, root.getWidth() * 3 / 4f, root.getHeight() / 2f, -root.getHeight() / 5f);
        TextView hint = live.findViewById(R.id.control_hint);
        assertEquals("音量：19", hint.getText().toString());
        AudioManager audio = (AudioManager) live.getSystemService(Context.AUDIO_SERVICE);
        // The stream volume is 19 percent of the maximum under integer division: a maximum of 15
        // gives 2.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 19 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        swipe(root, root.getWidth() / 4f, root.getHeight() / 2f, -root.getHeight() / 5f);
        assertEquals("亮度：19", hint.getText().toString());
        // Brightness lands in the window attributes as 0.19, and the swipes left the controls
        // shown.
        assertEquals(0.19f, live.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(View.VISIBLE, controls.getVisibility());

        PlayerFrameLayout frame = live.findViewById(R.id.live_frame);
        assertFalse(frame.playerView.fitToScreen);
        // The fit button toggles the player view's fitToScreen and swaps its icon.
        click(live.findViewById(R.id.full_srceen_adater_img));
        assertTrue(frame.playerView.fitToScreen);
        assertEquals(R.drawable.full_screen_close, icon(live.findViewById(R.id.full_srceen_adater_img)));

        click(live.findViewById(R.id.menu_snapshot));
        assertEquals(live.getString(R.string.live_snapshot_saved), ShadowToast.getTextOfLatestToast());
        // Exactly one snapshot_ file is expected in the download folder, and it must not be empty.
        File[] saved = new File(PathConfig.DOWNLOAD_COMPLETE_PATH).listFiles((dir, name) -> name.startsWith("snapshot_"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);

        // The camera drops the stream: play starts it again.
        events.clear();
        // Dropping the viewers turns the icon to play; a click on it brings event 0 again and
        // restores the pause icon.
        camera.stream.dropViewers();
        waitFor(() -> icon(pause) == R.drawable.player_sel_play);
        click(pause);
        waitFor(() -> events.contains(0) && icon(pause) == R.drawable.player_sel_pause);

        // Back asks first; the activity finishes only after the dialog's positive button, with
        // result code 102.
        live.onBackPressed();
        assertFalse(live.isFinishing());
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(live.isFinishing());
        assertEquals(102, shadowOf(live).getResultCode());

        // Another stream, with the fit remembered.
        screen.destroy();
        events.clear();
        // Stream 1 is rewritten at 640x480 for the second opening; fitToScreen, left on by the
        // first screen, is on again before any click.
        live("1", 640, 480);
        ActivityController<LivePlayerActivity> again = openLiveView();
        assertTrue(((PlayerFrameLayout) again.get().findViewById(R.id.live_frame)).playerView.fitToScreen);
        click(again.get().findViewById(R.id.full_srceen_adater_img));
        assertFalse(((PlayerFrameLayout) again.get().findViewById(R.id.live_frame)).playerView.fitToScreen);
        assertEquals(R.drawable.full_screen_open, icon(again.get().findViewById(R.id.full_srceen_adater_img)));
        again.destroy();
    }

    @Test
    public void rawStreamPlayerOverTcpAndUdpCountsFramesAndRestarts() throws Exception {
        // Drawing threads already alive from earlier players are excluded from this test's check.
        List<Thread> earlier = drawing();
        // The same run happens once over TCP and once over UDP, with the second setMediaPath
        // argument chosen per mode.
        for (boolean tcp : new boolean[] {true, false}) {
            PlayerConfig.isTcpMode = tcp;
            live("1", 320, 240);
            events.clear();
            SurfaceView view = surface();
            TcpDirectMediaPlayer player = new TcpDirectMediaPlayer(view, view.getContext());
            player.initPlayer();
            player.setMediaPath("127.0.0.1", tcp ? 2 : 3);
            // Both the decoder's frame count and event 0 must be seen before size and playing
            // state are read.
            waitFor(() -> player.decoder.frameCount >= 6);
            waitFor(() -> events.contains(0));
            assertEquals(320, player.getVideoWidth());
            assertEquals(240, player.getVideoHeight());
            assertTrue(player.isPlaying());
            // play while the first frame's drawing runs, pause, then play and stop at once: no drawing is left
            player.play();
            player.pause();
            player.play();
            player.stop();
            waitFor(() -> earlier.containsAll(drawing()));

            // A second stop on a stopped player, then a new 640x480 stream through the same
            // player.
            player.stop();
            live("1", 640, 480);
            player.setMediaPath("127.0.0.1", tcp ? 2 : 3);
            waitFor(() -> player.getVideoWidth() == 640 && player.decoder.frameCount >= 2);
            assertEquals(480, player.getVideoHeight());
            // Events were cleared at the loop's start, so two 0 ids mean one per setMediaPath.
            assertEquals(2, events.stream().filter(e -> e == 0).count());
            player.destroy();
        }
    }

    @Test
    public void rawStreamPlayerReportsNoStreamAndALostStream() throws Exception {
        // Binding port 0 takes a free port; closing it leaves a port where nothing listens, used
        // for both TCP and UDP.
        try (ServerSocket closed = new ServerSocket(0)) {
            VPlayerConst.tcpPort = VPlayerConst.avDataPort = closed.getLocalPort();
        }
        for (boolean tcp : new boolean[] {true, false}) {
            PlayerConfig.isTcpMode = tcp;
            events.clear();
            data.clear();
            SurfaceView view = surface();
            TcpDirectMediaPlayer player = new TcpDirectMediaPlayer(view, view.getContext());
            player.initPlayer();
            player.setMediaPath("127.0.0.1", tcp ? 2 : 3);
            // With nothing to connect to, event 266 comes with isOutFromVlc set and no playingurl,
            // in either mode.
            waitFor(() -> events.contains(266));
            assertTrue(first(266).getBoolean("isOutFromVlc"));
            assertNull(first(266).getString("playingurl"));
            player.destroy();
        }

        PlayerConfig.isTcpMode = true;
        // Back to the stub's TCP port, to get a stream that is then dropped.
        VPlayerConst.tcpPort = camera.stream.tcp.getLocalPort();
        events.clear();
        data.clear();
        SurfaceView view = surface();
        TcpDirectMediaPlayer player = new TcpDirectMediaPlayer(view, view.getContext());
        player.initPlayer();
        player.setMediaPath("127.0.0.1", 2);
        waitFor(() -> events.contains(0));
        camera.stream.dropViewers();
        // When a stream is lost after it started, 266 carries the host and port it was playing.
        waitFor(() -> events.contains(266));
        assertEquals("127.0.0.1", first(266).getString("playingurl"));
        assertEquals(VPlayerConst.tcpPort, first(266).getInt("playingport"));
        player.destroy();
    }

    @Test
    public void rtspPlayersPlayTheCamerasStreamsAndTheIjkOneReconnects() throws Exception {
        // Stream 2 is written at 1280x720; stream 3 is never written, so that path has nothing to
        // serve.
        live("2", 1280, 720);
        String base = "rtsp://127.0.0.1:" + camera.stream.rtsp.getLocalPort() + "/livestream/";
        SurfaceView view = surface();
        List<Thread> earlier = drawing();
        RtspDirectMediaPlayer direct = new RtspDirectMediaPlayer(view, view.getContext());
        direct.initPlayer();
        direct.setMediaPath(base + "1", 0);
        // Stream 1 is still 320x240 from setUp.
        waitFor(() -> events.contains(0) && direct.getVideoWidth() == 320 && direct.decoder.frameCount >= 3);
        direct.play();
        direct.pause();
        direct.play();
        direct.stop();
        waitFor(() -> earlier.containsAll(drawing()));
        events.clear();
        direct.setMediaPath(base + "2", 0);
        waitFor(() -> events.contains(0) && direct.getVideoWidth() == 1280);
        assertEquals(720, direct.getVideoHeight());
        direct.stop();
        events.clear();
        direct.setMediaPath(base + "3", 0);
        // For the missing stream 3, 266 arrives and 0 never does.
        waitFor(() -> events.contains(266));
        assertFalse(events.contains(0));
        direct.destroy();

        events.clear();
        RtspIjkPlayer ijk = new RtspIjkPlayer(view, view.getContext());
        ijk.setMediaPath(base + "1", 0);
        // Event 260 arriving once, together with 274, marks the first start; count(260) then grows
        // with each restart.
        waitFor(() -> count(260) == 1 && events.contains(274));
        assertEquals(320, ijk.getVideoWidth());
        assertTrue(ijk.isPlaying());
        camera.stream.dropViewers();
        // After the stub drops viewers, the ijk player restarts by itself: 260 a second time, and
        // playing again.
        waitFor(() -> count(260) == 2 && ijk.isPlaying());
        // the surface goes (stop releases the player); play takes the stream up again
        ijk.stop();
        ijk.play();
        waitFor(() -> count(260) == 3 && ijk.isPlaying());
        ijk.stop();
    }

    @Test
    public void ijkPlayerPlaysRecordedFilesFromThePhoneAndTheCamera() throws Exception {
        SurfaceView view = surface();
        // 50 pictures of 4 bytes; the player reports 2000 ms for them, 40 ms per picture.
        Path local = write("phone/rec1.h264", h264(320, 240, 50, 4));
        IjkVideoPlayer player = new IjkVideoPlayer(view, view.getContext());
        // Before any media is set, snapshot returns false.
        assertFalse(player.snapshot(camera.data.resolve("none.jpg").toString()));
        player.setLooping(true);
        // The seek is made before setMediaPath; once 260 arrives the position is at least 1000.
        player.seekTo(1000);
        player.setMediaPath(local.toString(), 0);
        waitFor(() -> events.contains(260));
        assertTrue(player.getCurrentPosition() >= 1000);
        assertEquals(2000, player.getDuration());
        // Idling 2.5 s runs past the 2 s end; with looping on, the player still plays, event 265
        // never came and the position wrapped below 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(player.isPlaying());
        assertFalse(events.contains(265));
        assertTrue(player.getCurrentPosition() < 2000);
        Path snapshot = camera.data.resolve("snap/1.jpg");
        assertTrue(player.snapshot(snapshot.toString()));
        assertTrue(Files.size(snapshot) > 0);
        player.setMuted(true);
        // Muting sets the volume field of the wrapped ijkPlayer, read by reflection, to 0.
        assertEquals(0f, (float) ReflectionHelpers.getField(ReflectionHelpers.getField(player, "ijkPlayer"), "volume"), 0f);
        player.stop();

        // From the camera over HTTP: 8 s of video, played once 3 s of it are buffered.
        events.clear();
        data.clear();
        // 200 pictures of 300 bytes give 8000 ms at 40 ms each, served by the stub over HTTP.
        write("DCIM/rec2.h264", h264(640, 480, 200, 300));
        IjkVideoPlayer web = new IjkVideoPlayer(view, view.getContext());
        web.setCacheSeconds(3);
        web.setMediaPath("http://127.0.0.1:" + camera.port() + "/DCIM/rec2.h264", 0);
        waitFor(() -> web.isPlaying() && web.getVideoWidth() == 640);
        int opened = 0;
        // Finds the first 259 whose cache_value is 100 and takes the percent reported with it.
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i) == 259 && data.get(i).getInt("cache_value") == 100) {
                opened = data.get(i).getInt("percent");
                break;
            }
        }
        // percent*8000/100 is the buffered time in ms: 3 s need at least 38%, since 37 gives 2960
        // and 38 gives 3040; the upper bound keeps it under half the file.
        assertTrue("played at " + opened + "%", opened * 8000 / 100 >= 3000 && opened < 50);
        // Nine idle seconds pass the 8 s end; without looping, 265 comes with the file's bare name
        // as url.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        waitFor(() -> events.contains(265));
        assertEquals("rec2.h264", first(265).getString("url"));
        web.stop();

        events.clear();
        web.setMediaPath("http://127.0.0.1:" + camera.port() + "/DCIM/none.h264", 0);
        // A file the stub lacks ends in event 4097.
        waitFor(() -> events.contains(4097));
    }
}
