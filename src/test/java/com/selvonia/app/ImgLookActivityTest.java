/*
 * Exercises the photo viewer ImgLookActivity for a photo on the recorder's card, served by
 * RecorderServer from a temporary folder, and for a file already in the app's local image folder.
 * Each viewer is built from an intent whose "type" extra picks the source ("0" recorder, "1"
 * local) and whose "url" extra holds the path; menu opens the overflow layout and taps one entry.
 * The delete test reuses CamearActivityTest's helpers to open CamearActivity, tap a photo and hand
 * the started intent to the viewer. Deletion is then checked both on the card and in the refreshed
 * album list. tearDown destroys that album and clears EventBus sticky events so nothing carries
 * over to the next test.
 */
package com.selvonia.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.selvonia.app.ui.activity.CamearActivity;
import com.selvonia.app.ui.activity.ImgLookActivity;
import com.selvonia.stubs.RecorderServer;

import org.greenrobot.eventbus.EventBus;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static com.selvonia.app.CamearActivityTest.PHOTOS;
import static com.selvonia.app.CamearActivityTest.count;
import static com.selvonia.app.CamearActivityTest.items;
import static com.selvonia.app.CamearActivityTest.local;
import static com.selvonia.app.CamearActivityTest.settle;
import static com.selvonia.app.TestSupport.click;
import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo viewer: a recorder photo, and a photo already on the phone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImgLookActivityTest {

    /**
     * This is the name the viewer title must show and under which the downloaded and saved copies
     * are looked up.
     */
    private static final String NAME = "2024_01_15_143010.JPG";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Path card;
    private RecorderServer recorder;
    private ActivityController<CamearActivity> album;
    /**
     * This is the gallery folder that saving writes into; copies are expected there under NAME.
     */
    private final File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");

    @Before
    public void setUp() throws Exception {
        card = tmp.getRoot().toPath();
        // Fills the card folder with the files CamearActivityTest records, before the server
        // starts serving it.
        CamearActivityTest.recordedCard(card);
        recorder = TestSupport.recorder(card);
        // The mounted state makes the app see external storage as usable for downloads and saves.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        if (album != null) {
            album.destroy();
        }
        EventBus.getDefault().removeAllStickyEvents();
        recorder.stop();
    }

    private static ImgLookActivity look(String type, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImgLookActivity.class)
                .putExtra("type", type).putExtra("url", url);
        // setup() takes the activity through create, start and resume, so its views are bound
        // before the test looks them up.
        return Robolectric.buildActivity(ImgLookActivity.class, intent).setup().get();
    }

    /** Opens the menu and taps one of its entries. */
    private static void menu(ImgLookActivity a, int id) {
        click(a.findViewById(R.id.lay_more));
        // The entries live inside lay_view, so checking it is visible first makes a failure point
        // at the menu rather than the entry.
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_view).getVisibility());
        click(a.findViewById(id));
    }

    /** WeChat on the phone, as far as the app sees it: a package with a launcher activity. */
    private static void installWeChat() {
        ComponentName ui = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // A component plus a MAIN/LAUNCHER filter is enough for package manager queries to find
        // the package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(ui);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(ui, filter);
    }

    @Test
    public void recorderPhotoDownloadsSavesAndSharesToWeChat() throws Exception {
        // the path as the album passes it, with the list parser's trailing space
        ImgLookActivity a = look("0", "/sd/photo/" + NAME + " ");
        // The title is the bare file name, with both the directory and the trailing space dropped:
        // "/sd/photo/" + NAME + " " shows as NAME.
        assertEquals(NAME, ((TextView) a.findViewById(R.id.top_title)).getText().toString());
        menu(a, R.id.lay_down);
        // The download runs off the main thread; the toast marks its end, after which the file
        // must be non-empty in the local image folder.
        waitFor(() -> "下载成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(local("image"), NAME).length() > 0);

        menu(a, R.id.lay_save);
        waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(camera, NAME).length() > 0);
        // A media scanner broadcast must accompany the save so the gallery indexes the new file.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())));

        installWeChat();
        menu(a, R.id.lay_share);
        // Sharing a recorder photo goes through the save first, then launches the package that
        // installWeChat registered.
        waitFor(() -> "已保存到相册,去分享吧".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("com.tencent.mm", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getPackage());
    }

    @Test
    public void deletingRecorderPhotoRefreshesTheAlbum() throws Exception {
        album = Robolectric.buildActivity(CamearActivity.class).setup();
        // settle waits for the album's list requests; tv_3 then switches it to the photo list.
        settle();
        click(album.get().findViewById(R.id.tv_3));
        settle();
        // The intent this tap starts is the one the viewer is built from below, so its type and
        // url come from the album, not from the test.
        items(album.get(), PHOTOS).get(0).findViewById(R.id.iv_img).performClick();
        Intent tapped = shadowOf(album.get()).getNextStartedActivity();
        ImgLookActivity a = Robolectric.buildActivity(ImgLookActivity.class, tapped).setup().get();
        menu(a, R.id.lay_del);
        // btn_right is the dialog's confirming button.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_right));
        // The viewer finishes as soon as deletion is confirmed, while the request completes later,
        // hence the wait on the toast.
        assertTrue(a.isFinishing());
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        // Trimming the url and dropping its leading slash turns it into a path relative to the
        // card root, where the file must be gone.
        assertFalse(Files.exists(card.resolve(tapped.getStringExtra("url").trim().substring(1))));
        // After the album refreshes, one photo remains in both the count text and the list.
        assertEquals("内存卡共有1张照片", count(album.get(), PHOTOS));
        assertEquals(1, items(album.get(), PHOTOS).size());
    }

    @Test
    public void localPhotoHasNoDownloadAndSavesSharesAndDeletes() throws Exception {
        File photo = new File(local("image"), NAME);
        // mkdirs returns false for a folder that already exists, so leftovers from another test
        // fail here instead of skewing the checks.
        assertTrue(local("image").mkdirs() && camera.mkdirs());
        Files.write(photo.toPath(), CamearActivityTest.jpeg());
        ImgLookActivity a = look("1", photo.getPath());
        // A local photo has nothing to download, so the entry is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.lay_down).getVisibility());
        menu(a, R.id.lay_save);
        // Saving a local file is synchronous, so the toast is checked without waiting; the gallery
        // copy must match the source length.
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(photo.length(), new File(camera, NAME).length());

        menu(a, R.id.lay_share);
        // No share target is installed in this test, so sharing reports that instead of starting
        // an activity.
        assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());

        menu(a, R.id.lay_del);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_right));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // A local delete removes the file at once, with no server involved.
        assertFalse(photo.exists());
    }
}
