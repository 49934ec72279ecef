/*
 * Checks the recorder album screen, CamearActivity, against a RecorderServer that serves a
 * temporary folder laid out as the recorder's card. setUp writes that card as norm, emr and photo
 * folders, each file with a .THM thumbnail and a modification time taken from its name. It then
 * starts the server on the folder and mounts external storage so the app's local copies and DCIM
 * can be written. open(), tab() and pull() are each followed by settle(), which waits for the
 * shared task pool to go idle and then advances the main looper past delayed rebuilds; only after
 * that are pages read. page finds a pager child by its empty-list text, and count, items and item
 * read from that page.
 */
package com.selvonia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.baselibrary.widget.pulltorefresh.PullToRefreshScrollView;
import com.selvonia.app.presenters.Presenter;
import com.selvonia.app.ui.activity.CamearActivity;
import com.selvonia.app.ui.activity.ImgLookActivity;
import com.selvonia.app.ui.activity.VedioPayActivity;
import com.selvonia.app.utils.DialogOrgTwoBtn;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import static com.selvonia.app.TestSupport.click;
import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recorder's album against the recorder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CamearActivityTest {

    /**
     * These are the empty-list texts of the video, emergency-video and photo pages; page() tells
     * the three pager children apart by them because every page uses the same view ids.
     */
    static final String VIDEOS = "暂无视频", EMERGENCY = "暂无紧急视频", PHOTOS = "暂无照片";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Root of the temporary folder; TemporaryFolder removes it after each test, so files written
     * or deleted by one test never reach another.
     */
    private Path card;
    private RecorderServer recorder;
    /**
     * Stays null until open() runs, so tearDown destroys an activity only in tests that built one.
     */
    private ActivityController<CamearActivity> controller;

    @Before
    public void setUp() throws Exception {
        card = tmp.getRoot().toPath();
        // The card is written before the server starts on it, so the first listing sees every
        // file.
        recordedCard(card);
        recorder = TestSupport.recorder(card);
        // Mounted state is set so the paths under local() and DCIM/Camera are on usable external
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        recorder.stop();
    }

    /** The card: norm two videos (one of 1.5 MB), emr one video, photo two photos, each with its .THM. */
    static void recordedCard(Path card) throws Exception {
        // The 1500000-byte video is the one expected to show as 1MB; the 1234-byte one shows its
        // plain byte count.
        write(card, "norm/2024_01_15_143005.MP4", 1500000);
        write(card, "norm/2024_01_15_143105.MP4", 1234);
        write(card, "emr/2024_01_15_150000.MP4", 2000);
        // The size 0 is unused for .JPG names, because write stores a real JPEG for them.
        write(card, "photo/2024_01_15_143010.JPG", 0);
        write(card, "photo/2024_01_15_143020.JPG", 0);
    }

    /** Writes a recorder file (a real JPEG for .JPG) and its .THM, dated by the time in its name. */
    static void write(Path card, String name, int size) throws Exception {
        Path file = card.resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, name.endsWith(".JPG") ? jpeg() : new byte[size]);
        // The thumbnail keeps the base name with .THM, e.g. norm/2024_01_15_143005.MP4 gets
        // norm/2024_01_15_143005.THM; names must end in .MP4 or .JPG, or the replace leaves the
        // path unchanged.
        Path thumb = file.resolveSibling(file.getFileName().toString().replaceAll("\\.(MP4|JPG)$", ".THM"));
        Files.write(thumb, jpeg());
        // Splitting on underscores and dots yields year, month, day, HHMMSS and extension;
        // 2024_01_15_143005.MP4 gives 2024, 01, 15, 143005, MP4, and t[3] is then cut into 14, 30
        // and 05.
        String[] t = file.getFileName().toString().split("[_.]");
        LocalDateTime when = LocalDateTime.of(Integer.parseInt(t[0]), Integer.parseInt(t[1]), Integer.parseInt(t[2]),
                Integer.parseInt(t[3].substring(0, 2)), Integer.parseInt(t[3].substring(2, 4)), Integer.parseInt(t[3].substring(4)));
        // The moment is read in the JVM's default zone and set only on the main file, not its
        // .THM, so 143005 becomes 14:30:05 local time.
        Files.setLastModifiedTime(file, FileTime.from(when.atZone(ZoneId.systemDefault()).toInstant()));
    }

    static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8x8 black RGB image is small but decodes, and it serves both as photo content and as
        // every thumbnail.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** The phone-side folder the app keeps its copies in: <SD>/com.selvonia.app/video|image. */
    static File local(String kind) {
        return new File(Environment.getExternalStorageDirectory(), "com.selvonia.app/" + kind);
    }

    /** Lets the album's request chain finish, then moves the clock past its fixed rebuild delays. */
    static void settle() throws InterruptedException {
        // The cast is needed for getActiveCount and getQueue, which the plain executor type lacks;
        // it fails if LIMITED_TASK_EXECUTOR is some other executor.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) Presenter.LIMITED_TASK_EXECUTOR;
        int[] quiet = {0};
        // quiet counts polls in a row in which the pool had no running task and an empty queue;
        // any busy poll resets it to 0. The wait therefore ends only after six quiet polls, so a
        // task that queues its follow-up just after finishing is not missed.
        waitFor(() -> (quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet[0] + 1 : 0) > 5);
        // Ten seconds of main-looper time run the delayed callbacks the finished requests posted,
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** The album page whose empty-list text is the given one. */
    static View page(Activity activity, String emptyText) {
        ViewGroup pager = activity.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Every page must hold tv_null; a page without it makes this throw a
            // NullPointerException instead of reaching the AssertionError.
            TextView empty = pager.getChildAt(i).findViewById(R.id.tv_null);
            if (empty.getText().toString().equals(emptyText)) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + emptyText);
    }

    static String count(Activity activity, String page) {
        return ((TextView) page(activity, page).findViewById(R.id.tv_num)).getText().toString();
    }

    /** The item views of a page's list, laid out. */
    static List<View> items(Activity activity, String page) {
        RecyclerView list = page(activity, page).findViewById(R.id.rl_list);
        // Idling the main looper lets the RecyclerView lay out pending adapter changes before its
        // children are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> items = new ArrayList<>();
        // A list that is not visible counts as empty, even if its adapter still holds rows.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            items.add(list.getChildAt(i));
        }
        // Checks that every adapter row is attached as a child, so a list that lays out only part
        // of its rows fails here, not later in a caller.
        assertEquals(list.getVisibility() == View.VISIBLE ? list.getAdapter().getItemCount() : 0, items.size());
        return items;
    }

    /** The item of a page showing the given time (items come in the order their info arrives). */
    static View item(Activity activity, String page, String time) {
        for (View item : items(activity, page)) {
            if (text(item, R.id.tv_time).equals(time)) {
                return item;
            }
        }
        throw new AssertionError("no item " + time);
    }

    static String text(View item, int id) {
        // Trimmed so that surrounding whitespace never decides a comparison.
        return ((TextView) item.findViewById(id)).getText().toString().trim();
    }

    private CamearActivity open() throws InterruptedException {
        controller = Robolectric.buildActivity(CamearActivity.class).setup();
        settle();
        return controller.get();
    }

    /**
     * A tab switch starts loading that page; settle lets it finish before the caller reads it.
     */
    private static void tab(CamearActivity a, int id) throws InterruptedException {
        click(a.findViewById(id));
        settle();
    }

    /** Drags the album down at its top (refresh) or up at its bottom (more), as a finger would. */
    private static void pull(CamearActivity a, boolean up) {
        PullToRefreshScrollView ptr = a.findViewById(R.id.scrollView);
        ScrollView scroll = ptr.getRefreshableView();
        // Scrolls to the content's bottom for a pull up and to its top for a pull down, so the
        // drag begins at the edge that gesture needs.
        scroll.scrollTo(0, up ? scroll.getChildAt(0).getHeight() : 0);
        long t = SystemClock.uptimeMillis();
        // The drag starts at mid-height and travels 600 px: negative (up) to load more, positive
        // (down) to refresh.
        float y = ptr.getHeight() / 2f, dy = up ? -600 : 600;
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        // Ten moves of 60 px each give a gradual drag rather than one jump; all events share the
        // same time t.
        for (int i = 1; i <= 10; i++) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y + dy * i / 10, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, y + dy, 0));
    }

    @Test
    public void browsesThreeTabsWithTimeSizeAndDownloadedMark() throws Exception {
        // A local copy of the 1.5 MB video made before opening is what marks that item as
        // downloaded; mkdirs returns false if the folder already exists, so this needs fresh
        // storage.
        assertTrue(local("video").mkdirs() && new File(local("video"), "2024_01_15_143005.MP4").createNewFile());
        CamearActivity a = open();
        assertEquals("内存卡共有2个视频", count(a, VIDEOS));
        assertEquals("2024年01月15日", text(page(a, VIDEOS), R.id.tv_time));
        assertEquals(2, items(a, VIDEOS).size());
        View big = item(a, VIDEOS, "14:30:05"), small = item(a, VIDEOS, "14:31:05");
        assertEquals("1MB", text(big, R.id.tv_size));
        assertEquals("1234", text(small, R.id.tv_size));
        assertEquals(View.VISIBLE, big.findViewById(R.id.tv_isdown).getVisibility());
        assertEquals(View.GONE, small.findViewById(R.id.tv_isdown).getVisibility());
        small.findViewById(R.id.iv_img).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(VedioPayActivity.class.getName(), play.getComponent().getClassName());
        // The player is given the card path under /sd for the video that has no local copy.
        assertEquals("/sd/norm/2024_01_15_143105.MP4", play.getStringExtra("url").trim());

        tab(a, R.id.tv_2);
        assertEquals("内存卡共有1个紧急视频", count(a, EMERGENCY));
        assertEquals(1, items(a, EMERGENCY).size());
        tab(a, R.id.tv_3);
        assertEquals("内存卡共有2张照片", count(a, PHOTOS));
        assertEquals(2, items(a, PHOTOS).size());
        item(a, PHOTOS, "14:30:20").findViewById(R.id.iv_img).performClick();
        Intent look = shadowOf(a).getNextStartedActivity();
        assertEquals(ImgLookActivity.class.getName(), look.getComponent().getClassName());
        assertEquals("0", look.getStringExtra("type"));
        assertEquals("/sd/photo/2024_01_15_143020.JPG", look.getStringExtra("url").trim());
    }

    @Test
    public void pullUpLoadsThirtyMoreAndPullDownRefreshes() throws Exception {
        // 29 more videos make 31 in norm, one more than the 30 shown per load, so one pull up is
        // needed to reach the last.
        for (int i = 0; i < 29; i++) {
            write(card, String.format("norm/2024_01_16_%06d.MP4", 100000 + i), 10);
        }
        CamearActivity a = open();
        assertEquals("内存卡共有31个视频", count(a, VIDEOS));
        assertEquals(30, items(a, VIDEOS).size());
        pull(a, true);
        settle();
        assertEquals(31, items(a, VIDEOS).size());

        // A file added while the screen is open appears only after a pull-down refresh, which goes
        // back to the first 30 of now 32.
        write(card, "norm/2024_01_17_080000.MP4", 10);
        pull(a, false);
        settle();
        assertEquals("内存卡共有32个视频", count(a, VIDEOS));
        assertEquals(30, items(a, VIDEOS).size());
        pull(a, true);
        settle();
        assertEquals(32, items(a, VIDEOS).size());
        // With everything loaded a further pull up only shows a toast, so no settle is needed
        // before checking it.
        pull(a, true);
        assertEquals("已加载完!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsSelectedVideosAndSavesAllPhotosToGallery() throws Exception {
        CamearActivity a = open();
        // top_right switches to selection mode, in which each item's lay_cb toggles it.
        click(a.findViewById(R.id.top_right));
        for (View item : items(a, VIDEOS)) {
            click(item.findViewById(R.id.lay_cb));
        }
        assertEquals("已选择(2)", ((TextView) a.findViewById(R.id.top_title)).getText().toString());
        click(a.findViewById(R.id.lay_down));
        waitFor(() -> "下载成功".equals(ShadowToast.getTextOfLatestToast()));
        // The copied small video must match the card file byte for byte; the 1.5 MB one is only
        // compared by length.
        assertArrayEquals(Files.readAllBytes(card.resolve("norm/2024_01_15_143105.MP4")),
                Files.readAllBytes(new File(local("video"), "2024_01_15_143105.MP4").toPath()));
        assertEquals(1500000, new File(local("video"), "2024_01_15_143005.MP4").length());
        // A refresh reloads the items, so both now carry the downloaded mark.
        pull(a, false);
        settle();
        for (View item : items(a, VIDEOS)) {
            assertEquals(View.VISIBLE, item.findViewById(R.id.tv_isdown).getVisibility());
        }

        tab(a, R.id.tv_3);
        click(a.findViewById(R.id.top_right));
        // tv_left selects every item on the current page, so the two photos give a count of 2.
        click(a.findViewById(R.id.tv_left));
        assertEquals("已选择(2)", ((TextView) a.findViewById(R.id.top_title)).getText().toString());
        click(a.findViewById(R.id.lay_save));
        waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        assertTrue(new File(camera, "2024_01_15_143010.JPG").isFile() && new File(camera, "2024_01_15_143020.JPG").isFile());
        // Saving to the gallery must also send a media-scanner broadcast for the saved files.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())));
    }

    @Test
    public void deletesSelectedFilesAndRefreshes() throws Exception {
        CamearActivity a = open();
        click(a.findViewById(R.id.top_right));
        // The video page is the one shown after open, so select-all there covers only the two norm
        // videos.
        click(a.findViewById(R.id.tv_left));
        click(a.findViewById(R.id.lay_del));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.hasText(dialog.getWindow().getDecorView(), "您确定要删除这2个文件吗？"));
        // btn_right confirms; the first settle runs the delete, and the second, after the toast,
        // lets the refreshed listing arrive.
        click(dialog.findViewById(R.id.btn_right));
        settle();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        settle();
        assertFalse(Files.exists(card.resolve("norm/2024_01_15_143005.MP4")) || Files.exists(card.resolve("norm/2024_01_15_143105.MP4")));
        assertEquals("内存卡共有0个视频", count(a, VIDEOS));
        assertEquals(0, items(a, VIDEOS).size());
        // The emergency video is in another folder and must survive a delete made from the video
        // page.
        assertTrue(Files.exists(card.resolve("emr/2024_01_15_150000.MP4")));
    }

    @Test
    public void photoTabLeavesSelectionWhenShownAgain() throws Exception {
        CamearActivity a = open();
        tab(a, R.id.tv_3);
        click(a.findViewById(R.id.top_right));
        assertEquals(View.VISIBLE, items(a, PHOTOS).get(0).findViewById(R.id.lay_cb).getVisibility());
        // Leaving the photo tab and returning must drop selection mode: the title returns and the
        // checkboxes are hidden.
        tab(a, R.id.tv_1);
        tab(a, R.id.tv_3);
        assertEquals("记录仪相册", ((TextView) a.findViewById(R.id.top_title)).getText().toString());
        for (View item : items(a, PHOTOS)) {
            assertEquals(View.GONE, item.findViewById(R.id.lay_cb).getVisibility());
        }
    }

    @Test
    public void actionsWithNothingSelectedOnlyAsk() throws Exception {
        CamearActivity a = open();
        click(a.findViewById(R.id.top_right));
        click(a.findViewById(R.id.lay_down));
        assertEquals("请选择要下载的文件", ShadowToast.getTextOfLatestToast());
        click(a.findViewById(R.id.lay_save));
        assertEquals("请选择要保存的文件", ShadowToast.getTextOfLatestToast());
        click(a.findViewById(R.id.lay_del));
        assertEquals("请选择要删除的文件", ShadowToast.getTextOfLatestToast());
        // With nothing selected, delete must not open the app's two-button confirmation dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogOrgTwoBtn);
        // Nothing was downloaded, so the local video folder must not have been created.
        assertFalse(local("video").exists());
    }

    @Test
    public void emptyTabShowsItsEmptyText() throws Exception {
        // Removed before open, so the emergency page starts out empty.
        Files.delete(card.resolve("emr/2024_01_15_150000.MP4"));
        CamearActivity a = open();
        tab(a, R.id.tv_2);
        assertEquals("内存卡共有0个紧急视频", count(a, EMERGENCY));
        assertEquals(View.VISIBLE, page(a, EMERGENCY).findViewById(R.id.tv_null).getVisibility());
        assertEquals(0, items(a, EMERGENCY).size());
    }
}
