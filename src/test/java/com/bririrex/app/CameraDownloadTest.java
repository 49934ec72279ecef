package com.bririrex.app;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.b.download.DeviceManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.filemgr.DownloadListener;
import com.bririrex.app.sdk.bz.filemgr.model.DownloadFile2;
import com.bririrex.app.sdk.bz.filemgr.model.FileStats;
import com.bririrex.app.sdk.bz.wifi.filter.WifiFilter;
import com.selvonia.stubs.CameraServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera's photos and videos come to the phone once it connects, through the download manager. */
@RunWith(RobolectricTestRunner.class)
public class CameraDownloadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /** What the download listeners heard, as "start:", "finish:", "error:", "stop:" and "progress:" plus the file name. */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private Path data;
    private CameraServer camera;
    private SdkContext sdk;

    @Before
    public void setUp() throws Exception {
        GlobalConfig.cameraHost = "127.0.0.1:9";
        VApplication.getApplication().initApplication(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        data = tmp.newFolder("camera").toPath();
        sdk = SdkContext.getInstance();
        sdk.configService.settings.isAutoDownFileOnWifi = true;
        sdk.fileManager.downloadListeners.add(new DownloadListener() {
            @Override
            public void onStart(FileStats stats) {
                heard.add("start:" + stats.name);
            }

            @Override
            public void onProgress(FileStats stats) {
                heard.add("progress:" + stats.name);
            }

            @Override
            public void onStop(FileStats stats) {
                heard.add("stop:" + stats.name);
            }

            @Override
            public void onFinish(FileStats stats) {
                heard.add("finish:" + stats.name);
            }

            @Override
            public void onError(FileStats stats) {
                heard.add("error:" + stats.name);
            }
        });
    }

    @After
    public void tearDown() {
        if (camera != null) {
            camera.stop();
        }
    }

    private byte[] put(String name, int size) throws Exception {
        byte[] content = new byte[size];
        new Random(size).nextBytes(content);
        Path f = data.resolve(name);
        Files.createDirectories(f.getParent());
        Files.write(f, content);
        return content;
    }

    /** Starts the camera on its card and connects it with auto-download on, as the device manager does. */
    private CameraDevice connect() throws Exception {
        camera = CameraServer.start(0, data);
        // one answer before, as from a camera that is up: the SDK's reachability check waits only 150 ms
        new java.net.URL("http://127.0.0.1:" + camera.port() + "/?query_devinfo").openStream().close();
        CameraDevice device = new CameraDevice("127.0.0.1:" + camera.port());
        device.name = "yxyt_cam";
        device.bssid = "02:00:00:00:00:13";
        device.folderName = "yxyt_cam";
        device.autoDownload = true;
        sdk.deviceService.addDevice(device);
        assertEquals(0, sdk.deviceService.connect(device, 0, false));
        return device;
    }

    private static File local(String name) {
        return new File(com.bririrex.app.sdk.network.wifi.PathConfig.DOWNLOAD_COMPLETE_PATH + "yxyt_cam/" + name);
    }

    private static List<String> names(List<? extends DownloadFile2> files) {
        List<String> names = new ArrayList<>();
        for (DownloadFile2 f : files) {
            names.add(f.name);
        }
        return names;
    }

    @Test
    public void photosThenVideosComeInAndCutClipsLeaveTheCard() throws Exception {
        byte[] photo1 = put("DCIM/Photo/20240101120000.JPG", 5000);
        byte[] photo2 = put("DCIM/Photo/20240101120100.JPG", 7000);
        put("DCIM/Photo/20240101120200.JPG", 500);
        byte[] movie = put("DCIM/Movie/20240101120000.MP4", 400000);
        byte[] clip = put("DCIM/Event/20240101120500.MP4", 200000);
        CameraDevice device = connect();
        DeviceManager files = sdk.fileManager;
        int devId = WifiFilter.getDevId(device);

        waitFor(() -> files.videoDao.queryLocalFiles(devId).size() == 2 && count("error:DCIM/Photo/20240101120200.JPG") == 3
                && !Files.exists(data.resolve("DCIM/Event/20240101120500.MP4")));
        assertArrayEquals(photo1, Files.readAllBytes(local("20240101120000.JPG").toPath()));
        assertArrayEquals(photo2, Files.readAllBytes(local("20240101120100.JPG").toPath()));
        assertArrayEquals(movie, Files.readAllBytes(local("20240101120000.MP4").toPath()));
        assertArrayEquals(clip, Files.readAllBytes(local("20240101120500.MP4").toPath()));
        assertEquals(2, files.imageDao.queryLocalFiles(devId).size());
        // the photo shorter than the least a photo has fails each of its three tries and stays on the camera's list
        assertEquals(3, count("error:DCIM/Photo/20240101120200.JPG"));
        assertFalse(local("20240101120200.JPG").exists());
        assertEquals(List.of("DCIM/Photo/20240101120200.JPG"), names(files.imageDao.queryDeviceFiles(devId)));
        // photos first, then videos, each told its start, progress and finish
        assertTrue(heard.lastIndexOf("finish:DCIM/Photo/20240101120000.JPG") < heard.indexOf("start:DCIM/Movie/20240101120000.MP4"));
        assertTrue(heard.contains("progress:DCIM/Movie/20240101120000.MP4"));
        // the recordings stay on the card, the cut clip is taken off it
        assertTrue(Files.exists(data.resolve("DCIM/Movie/20240101120000.MP4")));
        assertTrue(Files.exists(data.resolve("DCIM/Photo/20240101120000.JPG")));
    }

    @Test
    public void theAutoDownloadSettingStopsAndResumesTheDownloads() throws Exception {
        byte[] movie = put("DCIM/Movie/20240101130000.MP4", 3000000);
        final String name = "DCIM/Movie/20240101130000.MP4";
        sdk.fileManager.downloadListeners.add(new DownloadListener() {
            @Override
            public void onStart(FileStats stats) {
            }

            @Override
            public void onProgress(FileStats stats) {
                // turned off while the first transfer runs
                if (!heard.contains("stop:" + name) && sdk.configService.settings.isAutoDownFileOnWifi) {
                    sdk.configService.settings.isAutoDownFileOnWifi = false;
                    sdk.configService.notifyMsg(393473, false);
                }
            }

            @Override
            public void onStop(FileStats stats) {
            }

            @Override
            public void onFinish(FileStats stats) {
            }

            @Override
            public void onError(FileStats stats) {
            }
        });
        connect();
        waitFor(() -> heard.contains("stop:" + name));
        assertFalse(local("20240101130000.MP4").exists());
        assertFalse(heard.contains("finish:" + name));

        sdk.configService.settings.isAutoDownFileOnWifi = true;
        sdk.configService.notifyMsg(393473, true);
        waitFor(() -> heard.contains("finish:" + name));
        assertArrayEquals(movie, Files.readAllBytes(local("20240101130000.MP4").toPath()));
        assertEquals(1, count("stop:" + name));
    }

    private int count(String event) {
        int n = 0;
        for (String e : heard) {
            n += e.equals(event) ? 1 : 0;
        }
        return n;
    }
}
