package com.bririrex.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;

import com.bririrex.app.sdk.player.PlayerConfig;
import com.bririrex.app.sdk.player.TcpDirectMediaPlayer;
import com.bririrex.app.sdk.player.VPlayerConst;
import com.selvonia.stubs.CameraServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.videolan.libvlc.EventHandler;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The camera's live stream: the raw stream player, the RTSP and ijk players, and the live view. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraSdkTest.SurfaceViewWithSurface.class)
public class CameraLiveTest {

    private CameraServer camera;
    /** The players' events (EventHandler ids) in order. */
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private final Handler eventSink = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            events.add(msg.what);
        }
    };

    @Before
    public void setUp() throws Exception {
        camera = CameraServer.start(0, Files.createTempDirectory("camera"));
        live("1", 320, 240);
        VPlayerConst.tcpPort = camera.stream.tcp.getLocalPort();
        VPlayerConst.avDataPort = camera.stream.udp.getLocalPort();
        EventHandler.getInstance().addHandler(eventSink);
    }

    @After
    public void tearDown() {
        EventHandler.getInstance().removeHandler(eventSink);
        camera.stream.stop();
        camera.stop();
        PlayerConfig.isTcpMode = false;
    }

    /** Writes the camera's stream n: an H.264 stream of a width x height picture, one IDR and three P pictures. */
    private Path live(String n, int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder sps = new StringBuilder("01100111" + "01000010" + "00000000" + "00011110");
        for (int v : new int[] {0, 0, 2, 1}) {
            ue(sps, v);
        }
        sps.append('0');
        ue(sps, width / 16 - 1);
        ue(sps, height / 16 - 1);
        sps.append("11001");
        while (sps.length() % 8 != 0) {
            sps.append('0');
        }
        out.write(new byte[] {0, 0, 0, 1});
        for (int i = 0; i < sps.length(); i += 8) {
            out.write(Integer.parseInt(sps.substring(i, i + 8), 2));
        }
        out.write(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80});
        out.write(new byte[] {0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21});
        for (int i = 0; i < 3; i++) {
            out.write(new byte[] {0, 0, 1, 0x41, (byte) 0x9a, 0x12, (byte) i});
        }
        Path file = camera.data.resolve("live/" + n + ".h264");
        Files.createDirectories(file.getParent());
        return Files.write(file, out.toByteArray());
    }

    /** Appends v as an unsigned Exp-Golomb number. */
    private static void ue(StringBuilder bits, int v) {
        String s = Integer.toBinaryString(v + 1);
        bits.append("0".repeat(s.length() - 1)).append(s);
    }

    private SurfaceView surface() {
        return new SurfaceView(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void rawStreamPlayerOverTcpAndUdpCountsFramesAndRestarts() throws Exception {
        for (boolean tcp : new boolean[] {true, false}) {
            PlayerConfig.isTcpMode = tcp;
            live("1", 320, 240);
            events.clear();
            SurfaceView view = surface();
            TcpDirectMediaPlayer player = new TcpDirectMediaPlayer(view, view.getContext());
            player.initPlayer();
            player.setMediaPath("127.0.0.1", tcp ? 2 : 3);
            waitFor(() -> player.decoder.frameCount >= 6);
            waitFor(() -> events.contains(0));
            assertEquals(320, player.getVideoWidth());
            assertEquals(240, player.getVideoHeight());
            assertTrue(player.isPlaying());

            player.stop();
            live("1", 640, 480);
            player.setMediaPath("127.0.0.1", tcp ? 2 : 3);
            waitFor(() -> player.getVideoWidth() == 640 && player.decoder.frameCount >= 2);
            assertEquals(480, player.getVideoHeight());
            assertEquals(2, events.stream().filter(e -> e == 0).count());
            player.destroy();
        }
    }
}
