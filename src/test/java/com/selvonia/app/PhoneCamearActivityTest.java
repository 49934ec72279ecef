/*
 * Checks PhoneCamearActivity, the two-page album over the app's local video and image folders,
 * reusing CamearActivityTest's helpers for folder paths, page lookup, item lists and JPEG bytes.
 * setUp mounts external storage, grants storage permissions and creates the video, image and
 * DCIM/Camera folders. Each test creates files, opens the activity, and reads the count label,
 * list items, selection title and toasts. It switches pages with tv_2 and enters selection mode
 * with top_right. Deleting and saving complete asynchronously, so the tests advance the main
 * looper clock before checking.
 */
package com.selvonia.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selvonia.app.ui.activity.ImgLookActivity;
import com.selvonia.app.ui.activity.MainActivity;
import com.selvonia.app.ui.activity.PhoneCamearActivity;
import com.selvonia.app.ui.activity.VedioPayActivity;
import com.selvonia.app.utils.BottomBar;
import com.selvonia.stubs.VendorServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static com.selvonia.app.CamearActivityTest.items;
import static com.selvonia.app.CamearActivityTest.local;
import static com.selvonia.app.CamearActivityTest.page;
import static com.selvonia.app.CamearActivityTest.text;
import static com.selvonia.app.TestSupport.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone's local album: the app's copies under <SD>/com.selvonia.app/video|image. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCamearActivityTest {

    /**
     * Each page is found by its empty-state text, so these strings also serve as page keys for
     * page() and items().
     */
    private static final String VIDEOS = "暂无本地视频", PHOTOS = "暂无本地照片";
    /**
     * The gallery folder that saving copies into.
     */
    private final File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // && short-circuits, so if one folder already exists the later ones are not created and
        // the assertion fails.
        assertTrue(local("video").mkdirs() && local("image").mkdirs() && camera.mkdirs());
    }

    private static File file(String kind, String name, int size) throws Exception {
        File f = new File(local(kind), name);
        // Image files always get the shared JPEG bytes whatever size is passed; video files get
        // size zero bytes.
        Files.write(f.toPath(), kind.equals("image") ? CamearActivityTest.jpeg() : new byte[size]);
        return f;
    }

    private static PhoneCamearActivity open() {
        return Robolectric.buildActivity(PhoneCamearActivity.class).setup().get();
    }

    private static String count(Activity a, String page) {
        return ((TextView) page(a, page).findViewById(R.id.tv_num)).getText().toString();
    }

    private static void wait(Duration d) {
        // idleFor advances the main looper's clock by d and runs every callback due up to then.
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    @Test
    public void opensFromMyTabListsBothKindsAndTapsOpenViewerOrPlayer() throws Exception {
        // The names encode a timestamp that the video page header shows as a formatted day.
        file("video", "2024_01_15_143005.MP4", 2000);
        file("video", "2024_01_15_143105.MP4", 3000);
        File photo = file("image", "2024_01_15_143010.JPG", 0);
        file("image", "2024_01_15_143020.JPG", 0);
        // A non-image name in the image folder must not be listed: the photo count below stays 2.
        file("image", "notes.txt", 0);
        // Only the launch from the tab needs a server; it is stopped in finally before the album
        // is tested on its own.
        VendorServer vendor = TestSupport.vendor();
        try {
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            click(((BottomBar) main.findViewById(R.id.bottom_bar)).getChildAt(2));
            click(main.findViewById(R.id.lay_camear));
            assertEquals(PhoneCamearActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        } finally {
            vendor.stop();
        }
        PhoneCamearActivity a = open();
        assertEquals("共有视频2个", count(a, VIDEOS));
        assertEquals("2024年01月15日", text(page(a, VIDEOS), R.id.tv_time));
        List<View> videos = items(a, VIDEOS);
        assertEquals(2, videos.size());
        videos.get(0).findViewById(R.id.iv_img).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(VedioPayActivity.class.getName(), play.getComponent().getClassName());
        // The player receives a path to an existing file, not a URL.
        assertTrue(new File(play.getStringExtra("url")).isFile());

        click(a.findViewById(R.id.tv_2));
        assertEquals("共有照片2张", count(a, PHOTOS));
        items(a, PHOTOS).get(0).findViewById(R.id.iv_img).performClick();
        Intent look = shadowOf(a).getNextStartedActivity();
        assertEquals(ImgLookActivity.class.getName(), look.getComponent().getClassName());
        // The viewer is opened with type "1" and a path inside the local image folder.
        assertEquals("1", look.getStringExtra("type"));
        assertTrue(look.getStringExtra("url").startsWith(local("image").getPath()));
    }

    @Test
    public void deletesAllVideosAndCopiesASelectedPhotoToTheGallery() throws Exception {
        File v1 = file("video", "2024_01_15_143005.MP4", 2000), v2 = file("video", "2024_01_15_143105.MP4", 3000);
        file("image", "2024_01_15_143010.JPG", 0);
        file("image", "2024_01_15_143020.JPG", 0);
        PhoneCamearActivity a = open();
        click(a.findViewById(R.id.top_right));
        // tv_left selects every item on the current page, so the title counts both videos.
        click(a.findViewById(R.id.tv_left));
        assertEquals("已选择(2)", ((TextView) a.findViewById(R.id.top_title)).getText().toString());
        click(a.findViewById(R.id.lay_del));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_right));
        // Deletion completes asynchronously; one second of looper time lets it finish before the
        // files are checked.
        wait(Duration.ofSeconds(1));
        assertFalse(v1.exists() || v2.exists());
        assertEquals("共有视频0个", count(a, VIDEOS));
        assertEquals(View.VISIBLE, page(a, VIDEOS).findViewById(R.id.tv_null).getVisibility());

        click(a.findViewById(R.id.tv_2));
        click(a.findViewById(R.id.top_right));
        View item = items(a, PHOTOS).get(0);
        click(item.findViewById(R.id.lay_cb));
        assertEquals("已选择(1)", ((TextView) a.findViewById(R.id.top_title)).getText().toString());
        click(a.findViewById(R.id.lay_save));
        wait(Duration.ofMillis(500));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        String[] copied = camera.list();
        assertEquals(1, copied.length);
        // The copy keeps the source's name and bytes, a media-scan broadcast follows, and both
        // originals remain in the image folder.
        assertArrayEquals(Files.readAllBytes(new File(local("image"), copied[0]).toPath()), Files.readAllBytes(new File(camera, copied[0]).toPath()));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())));
        assertEquals(2, local("image").list().length);
    }

    @Test
    public void saveWithoutTheGalleryFolderFailsAndANewSelectAllSelectsAll() throws Exception {
        file("video", "2024_01_15_143005.MP4", 2000);
        file("video", "2024_01_15_143105.MP4", 3000);
        // Without the gallery folder the save has nowhere to copy to and must report failure.
        assertTrue(camera.delete());
        PhoneCamearActivity a = open();
        click(a.findViewById(R.id.top_right));
        click(a.findViewById(R.id.tv_left));
        click(a.findViewById(R.id.lay_save));
        wait(Duration.ofMillis(500));
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
        // Selecting all again after the failed save must select both videos, so no stale selection
        // state may carry over.
        click(a.findViewById(R.id.top_right));
        click(a.findViewById(R.id.tv_left));
        assertEquals("已选择(2)", ((TextView) a.findViewById(R.id.top_title)).getText().toString());
    }

    @Test
    public void interruptedPermissionRequestKeepsTheAlbum() {
        PhoneCamearActivity a = open();
        // An empty permission result, as delivered when a request is interrupted, must not close
        // the album.
        a.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertFalse(a.isFinishing());
    }

    @Test
    public void emptyFolderAndNothingSelected() throws Exception {
        PhoneCamearActivity a = open();
        assertEquals("共有视频0个", count(a, VIDEOS));
        assertEquals(View.VISIBLE, page(a, VIDEOS).findViewById(R.id.tv_null).getVisibility());
        click(a.findViewById(R.id.top_right));
        // In selection mode with nothing selected, delete and save each only toast.
        click(a.findViewById(R.id.lay_del));
        assertEquals("请选择要删除的文件", ShadowToast.getTextOfLatestToast());
        click(a.findViewById(R.id.lay_save));
        assertEquals("请选择要保存的文件", ShadowToast.getTextOfLatestToast());
    }
}
