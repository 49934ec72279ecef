/*
 * Robolectric tests that run the SDK against a CameraServer serving a temporary folder as the
 * camera's card, then check what reaches the phone. setUp initialises the application, makes the
 * active network look like Wi-Fi, and records every download event in heard. connect starts the
 * server and adds a device, whose files transfer when auto-download is on. Each test puts files on
 * the card, waits for the events or stored files it expects, then compares downloaded bytes and
 * the file lists kept per device; two tests drive the thumbnail cache and its nearest-thumbnail
 * lookup instead.
 */
package com.bririrex.app;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.SdkContext;
import com.bririrex.app.sdk.bz.b.download.DeviceManager;
import com.bririrex.app.sdk.bz.device.dao.DeviceRepository;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.filemgr.DownloadListener;
import com.bririrex.app.sdk.bz.filemgr.model.DownloadFile2;
import com.bririrex.app.sdk.bz.filemgr.model.FileStats;
import com.bririrex.app.sdk.bz.playback.model.ThumbGroup;
import com.bririrex.app.sdk.bz.playback.model.ThumbItem;
import com.bririrex.app.sdk.bz.wifi.filter.WifiFilter;
import com.bririrex.app.sdk.network.wifi.PathConfig;
import com.bririrex.app.sdk.playback.thumb.ThumbCache;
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
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera's photos and videos come to the phone once it connects, through the download manager; the timeline's thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class CameraDownloadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /** What the download listeners heard, as "start:", "finish:", "error:", "stop:" and "progress:" plus the file name. */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /** What a test does as each piece of a transfer arrives, after it is heard. */
    private volatile Consumer<FileStats> progress = stats -> {
    };
    private Path data;
    /**
     * Unique per test instance through nanoTime. connect and local both use it, so downloads are
     * looked for where this test's camera puts them.
     */
    private final String folder = "yxyt_" + System.nanoTime();
    private CameraServer camera;
    private SdkContext sdk;

    @Before
    public void setUp() throws Exception {
        GlobalConfig.cameraHost = "127.0.0.1:9";
        VApplication.getApplication().initApplication(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric reports a Wi-Fi transport for the active network, so the SDK sees the phone
        // on Wi-Fi.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        data = tmp.newFolder("camera").toPath();
        sdk = SdkContext.getInstance();
        // Registered on the shared SDK instance, so events are recorded whichever device sends
        // them.
        sdk.fileManager.downloadListeners.add(new DownloadListener() {
            @Override
            public void onStart(FileStats stats) {
                heard.add("start:" + stats.name);
            }

            @Override
            public void onProgress(FileStats stats) {
                heard.add("progress:" + stats.name);
                // The event is recorded before the hook runs, so a hook can check heard for its
                // own file's events.
                progress.accept(stats);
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
            // Stops the server that connect or a test started; a test that never started one
            // leaves camera null.
            camera.stop();
        }
    }

    private byte[] put(String name, int size) throws Exception {
        byte[] content = new byte[size];
        // Seeded with the size, so contents repeat: two files of the same size get the same bytes.
        new Random(size).nextBytes(content);
        Path f = data.resolve(name);
        Files.createDirectories(f.getParent());
        Files.write(f, content);
        return content;
    }

    /** Starts the camera on its card and connects it through the device manager, auto-download on or off. */
    private CameraDevice connect(boolean autoDownload) throws Exception {
        // Set before the server starts and the device is added, so the setting is in place when
        // the device connects.
        sdk.configService.settings.isAutoDownFileOnWifi = autoDownload;
        camera = CameraServer.start(0, data);
        CameraDevice device = new CameraDevice("127.0.0.1:" + camera.port());
        device.name = "yxyt_cam";
        device.bssid = "02:00:00:00:00:13";
        // the SDK's folders outlive a test: each test's camera has its own
        device.folderName = folder;
        device.autoDownload = autoDownload;
        // the camera's Wi-Fi key, which logs on as its default user
        device.password = GlobalConfig.defaultPassword;
        sdk.deviceService.addDevice(device);
        // addDevice is expected to connect at once; the test stops here if it did not.
        assertTrue(device.isConnected);
        return device;
    }

    private File local(String name) {
        // Where downloads from this test's camera are expected: the SDK's completed-download path
        // plus the folder, with the card's DCIM subfolders dropped.
        return new File(PathConfig.DOWNLOAD_COMPLETE_PATH + folder + "/" + name);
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
        // The card holds two normal photos, one 500-byte photo, one recording and one clip under
        // Event, and auto-download is on.
        byte[] photo1 = put("DCIM/Photo/20240101120000.JPG", 5000);
        byte[] photo2 = put("DCIM/Photo/20240101120100.JPG", 7000);
        put("DCIM/Photo/20240101120200.JPG", 500);
        byte[] movie = put("DCIM/Movie/20240101120000.MP4", 400000);
        byte[] clip = put("DCIM/Event/20240101120500.MP4", 200000);
        CameraDevice device = connect(true);
        DeviceManager files = sdk.fileManager;
        int devId = WifiFilter.getDevId(device);

        // Waits until both videos are stored, the small photo has failed three times and the clip
        // has left the card, so the later assertions see a finished run.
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
        // Runs on each progress piece; the two checks let it switch auto-download off only once.
        progress = stats -> {
            // turned off while the first transfer runs
            if (!heard.contains("stop:" + name) && sdk.configService.settings.isAutoDownFileOnWifi) {
                sdk.configService.settings.isAutoDownFileOnWifi = false;
                sdk.configService.notifyMsg(393473, false);
            }
        };
        connect(true);
        waitFor(() -> heard.contains("stop:" + name));
        // After the stop, nothing sits at the local path and no finish has been heard.
        assertFalse(local("20240101130000.MP4").exists());
        assertFalse(heard.contains("finish:" + name));

        sdk.configService.settings.isAutoDownFileOnWifi = true;
        sdk.configService.notifyMsg(393473, true);
        // Turning the setting back on must finish the same file with its full content and no
        // second stop.
        waitFor(() -> heard.contains("finish:" + name));
        assertArrayEquals(movie, Files.readAllBytes(local("20240101130000.MP4").toPath()));
        assertEquals(1, count("stop:" + name));
    }

    @Test
    public void aNewListingBringsOnlyTheNewFiles() throws Exception {
        put("DCIM/Photo/20240101120000.JPG", 4000);
        CameraDevice device = connect(true);
        // The first photo must be done before the new file is added, so only the second listing
        // can bring the new one.
        waitFor(() -> heard.contains("finish:DCIM/Photo/20240101120000.JPG"));
        byte[] added = put("DCIM/Photo/20240101110000.JPG", 4500);
        // the camera's message that its files changed; an older file, so that a wrongly queued one would come first
        sdk.deviceService.notifyMsg(263170, device);
        waitFor(() -> heard.contains("finish:DCIM/Photo/20240101110000.JPG"));
        assertArrayEquals(added, Files.readAllBytes(local("20240101110000.JPG").toPath()));
        // A single finish for the first photo shows that the new listing did not fetch it again;
        // two local images hold both.
        assertEquals(1, count("finish:DCIM/Photo/20240101120000.JPG"));
        assertEquals(2, sdk.fileManager.imageDao.queryLocalFiles(WifiFilter.getDevId(device)).size());
    }

    @Test
    public void aResetOfTheCardDropsTheFilesStillQueuedFromIt() throws Exception {
        // A large photo to be mid-transfer when the reset comes, and a small one still waiting its
        // turn.
        final String big = "DCIM/Photo/20240101130000.JPG", queued = "DCIM/Photo/20240101120000.JPG";
        put(big, 3000000);
        put(queued, 4000);
        // A one-element array, because the lambda cannot assign a local; it limits the reset to
        // one message.
        final boolean[] reset = {false};
        progress = stats -> {
            // the camera's reset comes while the first photo is on its way and the second waits
            if (stats.name.equals(big) && !reset[0]) {
                reset[0] = true;
                sdk.deviceService.notifyMsg(263169, null);
            }
        };
        CameraDevice device = connect(true);
        // Either end is accepted for the big photo; the card is then emptied and given one new
        // photo.
        waitFor(() -> heard.contains("finish:" + big) || heard.contains("stop:" + big));
        Files.delete(data.resolve(big));
        Files.delete(data.resolve(queued));
        byte[] fresh = put("DCIM/Photo/20240101110000.JPG", 4500);
        // A fresh listing after the reset, whose photo must arrive with its own bytes.
        sdk.deviceService.notifyMsg(263170, device);
        waitFor(() -> heard.contains("finish:DCIM/Photo/20240101110000.JPG"));
        assertArrayEquals(fresh, Files.readAllBytes(local("20240101110000.JPG").toPath()));
        // the photo that waited is not asked of the card again
        assertFalse(heard.contains("start:" + queued) || heard.contains("error:" + queued));
    }

    @Test
    public void aRearCameraBringsItsOwnList() throws Exception {
        put("DCIM/Photo/20240101120000.JPG", 4000);
        byte[] rearPhoto = put("DCIM/Rear/20240101120000_A.JPG", 4100);
        CameraDevice front = connect(true);
        // The rear device shares the front's address and folder, has its own BSSID and is linked
        // both ways before it connects; connect is expected to return 0.
        CameraDevice rear = new CameraDevice(front.ipAddress);
        rear.bssid = "02:00:00:00:00:14";
        rear.folderName = folder;
        rear.autoDownload = true;
        rear.password = GlobalConfig.defaultPassword;
        rear.setParentDevice(front);
        front.addAssociation(rear);
        assertEquals(0, sdk.deviceService.connect(rear, 0, false));
        waitFor(() -> heard.contains("finish:DCIM/Rear/20240101120000_A.JPG"));
        assertArrayEquals(rearPhoto, Files.readAllBytes(local("20240101120000_A.JPG").toPath()));
        // Each device's local list holds only its own photo, although both files lie on one card
        // and land in one folder.
        assertEquals(List.of("DCIM/Rear/20240101120000_A.JPG"),
                names(sdk.fileManager.imageDao.queryLocalFiles(WifiFilter.getDevId(rear))));
        waitFor(() -> heard.contains("finish:DCIM/Photo/20240101120000.JPG"));
        assertEquals(List.of("DCIM/Photo/20240101120000.JPG"),
                names(sdk.fileManager.imageDao.queryLocalFiles(WifiFilter.getDevId(front))));
    }

    @Test
    public void eachCameraAddedBringsItsFilesIntoItsOwnFolderByItself() throws Exception {
        // Two cameras in turn, each with its own temporary card and a new server. No folderName is
        // given, so the SDK names the folder.
        for (int n = 1; n <= 2; n++) {
            String bssid = "02:00:00:00:00:2" + n;
            // Reassigning data makes put write to the new card.
            data = tmp.newFolder().toPath();
            byte[] photo = put("DCIM/Photo/2024010" + n + "120000.JPG", 4200);
            put("DCIM/Photo/2024010" + n + "120100.JPG", 4300);
            byte[] movie = put("DCIM/Movie/2024010" + n + "120000.MP4", 90000);
            if (camera != null) {
                camera.stop();
            }
            camera = CameraServer.start(0, data);
            CameraDevice device = new CameraDevice("127.0.0.1:" + camera.port());
            device.bssid = bssid;
            device.password = GlobalConfig.defaultPassword;
            sdk.deviceService.addDevice(device);
            int devId = WifiFilter.getDevId(device);
            waitFor(() -> sdk.fileManager.videoDao.queryLocalFiles(devId).size() == 1);
            assertEquals(2, sdk.fileManager.imageDao.queryLocalFiles(devId).size());
            // The expected folder is the BSSID with each ':' replaced by '_'.
            String dir = PathConfig.DOWNLOAD_COMPLETE_PATH + bssid.replace(':', '_') + "/";
            assertArrayEquals(photo, Files.readAllBytes(Paths.get(dir + "2024010" + n + "120000.JPG")));
            assertArrayEquals(movie, Files.readAllBytes(Paths.get(dir + "2024010" + n + "120000.MP4")));
        }
        // the next start of the SDK reads the cameras back with their folders
        List<String> folders = new ArrayList<>();
        // A new repository reads the stored devices back; the assertion expects both, in the order
        // they were added, with their folder names.
        for (CameraDevice stored : new DeviceRepository(app).queryAll()) {
            folders.add(stored.folderName);
        }
        assertEquals(List.of("02_00_00_00_00_21", "02_00_00_00_00_22"), folders);
    }

    /**
     * Parses a yyyyMMddHHmmss stamp as GMT into epoch seconds, the unit of the ThumbGroup times;
     * getNearestThumbPath takes milliseconds, hence the * 1000 at its calls.
     */
    private static long seconds(String gmtTime) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.parse(gmtTime).getTime() / 1000;
    }

    @Test
    public void theTimelineThumbnailsComeInPackagesAndTheNearestIsFound() throws Exception {
        // Thumbnails at 5, 35 and 70 seconds into a three-minute group, plus a 700-byte package at
        // the card root; auto-download is off.
        put("DCIM/Thumb/20240101120005.jpg", 3000);
        byte[] at35 = put("DCIM/Thumb/20240101120035.jpg", 3100);
        put("DCIM/Thumb/20240101120110.jpg", 3200);
        // a package the camera got wrong
        put("20240101120200.tar", 700);
        CameraDevice device = connect(false);
        ThumbGroup group = new ThumbGroup();
        group.startTime = seconds("20240101120000");
        group.endTime = seconds("20240101120300");
        // Three GPS times one minute apart; the last one matches the broken package's name.
        group.gpsTimes = List.of(seconds("20240101120000"), seconds("20240101120100"), seconds("20240101120200"));
        sdk.playback.thumbGroups.put(device, List.of(group));
        ThumbCache thumbs = sdk.playback.thumbCache;
        List<Integer> told = new CopyOnWriteArrayList<>();
        // Records the size of each list the cache reports; the wait ends once a list of three has
        // been reported.
        thumbs.registerListener(infos -> told.add(infos.size()), false);

        // asked first for a camera not connected: that task ends at once and holds back no later one
        thumbs.startThumbDownload(new CameraDevice("127.0.0.1:" + camera.port()));
        waitFor(() -> {
            // The request is repeated on each check of the condition, so the wait does not rest on
            // the first request alone.
            thumbs.startThumbDownload(device);
            return told.contains(3);
        });
        // A query 30 s into the group gets the 35 s thumbnail, 5 s away, instead of the 5 s one,
        // 25 s away.
        assertArrayEquals(at35, Files.readAllBytes(Paths.get(thumbs.getNearestThumbPath(seconds("20240101120030") * 1000))));
        // At 60 s the 70 s thumbnail, 10 s away, beats the 35 s one, 25 s away.
        assertTrue(thumbs.getNearestThumbPath(seconds("20240101120100") * 1000).endsWith("20240101120110.jpg"));
        // the broken package is tried three times, then left; nothing of it stays
        assertFalse(new File(thumbs.cacheDir + "20240101120200").exists());
        assertFalse(new File(thumbs.cacheDir + "20240101120200.tar").exists());
    }

    @Test
    public void aCameraOfOneThumbnailPerRecordingGivesEachItsOwn() throws Exception {
        // One thumbnail per recording, named after it with _T; the second recording starts ten
        // minutes after the first.
        byte[] first = put("DCIM/Movie/20240101120000_T.jpg", 2000);
        byte[] second = put("DCIM/Movie/20240101121000_T.jpg", 2100);
        CameraDevice device = connect(false);
        device.info.mode = 1;
        List<ThumbItem> items = new ArrayList<>();
        for (String name : new String[]{"DCIM/Movie/20240101120000.MP4", "DCIM/Movie/20240101121000.MP4"}) {
            ThumbItem item = new ThumbItem();
            item.name = name;
            item.total = 1;
            items.add(item);
        }
        sdk.playback.thumbItems.put(device, items);
        ThumbCache thumbs = sdk.playback.thumbCache;
        List<Integer> told = new CopyOnWriteArrayList<>();
        thumbs.registerListener(infos -> told.add(infos.size()), false);

        CameraDevice notConnected = new CameraDevice("127.0.0.1:" + camera.port());
        notConnected.info.mode = 1;
        thumbs.startThumbDownload(notConnected);
        waitFor(() -> {
            thumbs.startThumbDownload(device);
            return told.contains(2);
        });
        // One minute after the first recording its thumbnail is nearest (1 minute against 9);
        // fifteen minutes after, the second wins (5 against 15).
        assertArrayEquals(first, Files.readAllBytes(Paths.get(thumbs.getNearestThumbPath(seconds("20240101120100") * 1000))));
        assertArrayEquals(second, Files.readAllBytes(Paths.get(thumbs.getNearestThumbPath(seconds("20240101121500") * 1000))));
    }

    private int count(String event) {
        int n = 0;
        for (String e : heard) {
            // Counts exact matches only, so events of a file whose name merely starts the same are
            // not counted.
            n += e.equals(event) ? 1 : 0;
        }
        return n;
    }
}
