/*
 * Robolectric tests of sharing a photo or video through ShareUtils. Fake share targets are
 * registered in the shadow package manager, init loads the platform list in the background, and
 * shareFile shows a list dialog; picking an entry starts an ACTION_SEND activity that carries the
 * file in EXTRA_STREAM. For video, a first dialog offers the original or the cropped copy, which
 * is the file with a _T suffix beside it; the original is sent as a compressed _s copy. The
 * crop-screen tests feed in two clips, drag the range bar, and check that a cut under three
 * seconds is refused. Each test resets the ShareUtils singleton, so the grids start fresh.
 */
package com.bririrex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bririrex.app.ui.activity.ShareVideoCropActivity;
import com.bririrex.app.ui.util.BelteTixSDK;
import com.bririrex.app.ui.util.ShareUtils;
import com.bririrex.app.ui.widget.seekbar.TimeCropSeekBar;
import com.selvonia.app.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static com.selvonia.app.TestSupport.click;
import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a photo or a video to the phone's apps (ShareUtils, the share grid, the compressor). */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Holds the clips and their _T and _s siblings, which the share code finds and writes in the
     * same folder as the original.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity screen;
    private ShareUtils share;

    @Before
    public void setUp() {
        // Starts the camera module first, then drops any activity it launched, so pick only sees
        // launches made by the share flow.
        BelteTixSDK.startCameraMoudule(app);
        shadowOf(app).clearNextStartedActivities();
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        // ShareUtils is a static singleton; clearing its instance field makes each test's init
        // query the package manager again.
        ReflectionHelpers.setStaticField(ShareUtils.class, "instance", null);
        share = ShareUtils.getInstance();
    }

    /** An app with a share screen taking the given MIME type. */
    static void installShareApp(String pkg, String label, String mime) {
        // Registered for an ACTION_SEND intent in the default category with exactly this MIME
        // type, so an app added for video is not offered for images.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".ShareActivity";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        // This label is the text the share list shows for the entry.
        info.nonLocalizedLabel = label;
        Intent send = new Intent(Intent.ACTION_SEND).addCategory(Intent.CATEGORY_DEFAULT).setType(mime);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, info);
    }

    private void initShare() throws Exception {
        share.init(screen);
        // Waits until the platform list is set, so every share call in a test sees the installed
        // apps.
        waitFor(() -> ReflectionHelpers.getField(share, "allPlatforms") != null);
    }

    /** The latest dialog's entries; it must be a list dialog. */
    private static String entries(AlertDialog dialog) {
        // Joins the items' string forms with commas, e.g. two labels give A,B. A dialog without a
        // list view fails here.
        ListAdapter adapter = dialog.getListView().getAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            s.append(i == 0 ? "" : ",").append(adapter.getItem(i));
        }
        return s.toString();
    }

    private Intent pick(int item) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The click may start the activity later on the looper, so this waits for it. It then
        // takes the intent off the queue, so the next pick sees only a new launch.
        shadowOf(dialog).clickOnItem(item);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void photoGoesToTheChosenAppAndThatAppLeadsTheNextGrid() throws Exception {
        installShareApp("com.example.gallery", "Gallery", ShareUtils.MIME_IMAGE);
        installShareApp("com.tencent.mm", "WeChat", ShareUtils.MIME_IMAGE);
        initShare();
        Uri photo = Uri.fromFile(tmp.newFile("photo.jpg"));

        share.shareFile(screen, false, "hi", photo, ShareUtils.TYPE_IMAGE);
        // The first grid already lists the second installed app first, so the order is not install
        // order; index 1 is the gallery app.
        assertEquals("WeChat,Gallery", entries((AlertDialog) ShadowDialog.getLatestDialog()));
        Intent sent = pick(1);
        assertEquals("com.example.gallery.ShareActivity", sent.getComponent().getClassName());
        assertEquals(ShareUtils.MIME_IMAGE, sent.getType());
        assertEquals(photo, sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // After the gallery app was chosen, it leads the next grid.
        share.shareFile(screen, false, "hi", photo, ShareUtils.TYPE_IMAGE);
        assertEquals("Gallery,WeChat", entries((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    @Test
    public void videoIsSharedCompressedOrAsItsCroppedCopy() throws Exception {
        installShareApp("com.example.player", "Player", ShareUtils.MIME_VIDEO);
        initShare();
        File clip = tmp.newFile("clip.mp4");
        // The contents are 14 and 4 bytes long, and the entries show exactly those sizes.
        Files.write(clip.toPath(), "original video".getBytes());
        File cropped = tmp.newFile("clip_T.mp4");
        Files.write(cropped.toPath(), "crop".getBytes());

        // The original: the share grid, then the chosen app gets the compressor's copy.
        share.shareFile(screen, false, "", Uri.fromFile(clip), ShareUtils.TYPE_VIDEO);
        assertEquals("分享原视频（14B）,分享裁剪后的视频（4B）", entries((AlertDialog) ShadowDialog.getLatestDialog()));
        // Item 0 takes the original, which leads to an app grid holding only the video-capable
        // app.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("Player", entries((AlertDialog) ShadowDialog.getLatestDialog()));
        Intent sent = pick(0);
        // The compressed copy gets an _s suffix beside the clip; here it holds the original bytes
        // unchanged.
        File compressed = new File(tmp.getRoot(), "clip_s.mp4");
        assertEquals(Uri.fromFile(compressed), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("original video", new String(Files.readAllBytes(compressed.toPath())));
        assertEquals(ShareUtils.MIME_VIDEO, sent.getType());

        // The cropped copy needs no compression.
        share.shareFile(screen, false, "", Uri.fromFile(clip), ShareUtils.TYPE_VIDEO);
        // Item 1 sends the existing _T file itself.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals(Uri.fromFile(cropped), pick(0).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void anAppThatIsNotInstalledGetsNothing() throws Exception {
        installShareApp("com.example.player", "Player", ShareUtils.MIME_VIDEO);
        initShare();
        // An AppInfo for a package the package manager does not know.
        ShareUtils.AppInfo gone = new ShareUtils.AppInfo();
        gone.packageName = "com.example.gone";
        gone.activityName = "com.example.gone.ShareActivity";
        File clip = tmp.newFile("clip.mp4");

        // The install check must come before compression: a toast reports the missing app, nothing
        // is launched and no _s file appears.
        share.shareToTargetApp(gone, ShareUtils.TYPE_VIDEO, Uri.fromFile(clip), clip.getPath(), "");
        waitFor(() -> "没有安装该应用".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new File(tmp.getRoot(), "clip_s.mp4").exists());
    }

    /** The crop screen on two clips of 10 s and 20 s, the second one picked. */
    private ShareVideoCropActivity cropScreen(File a, File b) throws Exception {
        // Paths and durations are parallel arrays; index 1 is b.mp4, at 20000 ms.
        Intent intent = new Intent(app, ShareVideoCropActivity.class)
                .putExtra("all_res_list", new String[] {a.getPath(), b.getPath()})
                .putExtra("all_duration_list", new long[] {10000, 20000})
                .putExtra("extra_video_share", true);
        ShareVideoCropActivity crop = Robolectric.buildActivity(ShareVideoCropActivity.class, intent).setup().get();
        ViewGroup clips = crop.findViewById(R.id.crop_clips);
        assertEquals("b.mp4", ((TextView) clips.getChildAt(1)).getText().toString());
        // Tapping the second clip starts it playing. The pause icon appearing marks that playback
        // has begun, and the title switches to that clip.
        click(clips.getChildAt(1));
        ImageView pause = crop.findViewById(R.id.pause);
        waitFor(() -> shadowOf(pause.getDrawable()).getCreatedFromResId() == R.drawable.player_sel_pause);
        assertEquals("b.mp4", ((TextView) crop.findViewById(R.id.player_video_title)).getText().toString());
        return crop;
    }

    /** Drags on the bar from one point to another, each a fraction of its track. */
    private static void drag(TimeCropSeekBar bar, float from, float to) {
        // The track width excludes padding, so fraction 0 is the left edge of the track and 1 its
        // right edge; y stays at 10 throughout.
        int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] at = {from, to, to};
        for (int i = 0; i < 3; i++) {
            // Down, move and up go through dispatchTouchEvent as one gesture, with both the move
            // and the up at the target point.
            long now = SystemClock.uptimeMillis();
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], bar.getPaddingLeft() + at[i] * track, 10, 0));
        }
    }

    @Test
    @Config(shadows = CameraSdkTest.SurfaceViewWithSurface.class)
    public void cropScreenCutsThePickedPartAndSharesIt() throws Exception {
        installShareApp("com.example.player", "Player", ShareUtils.MIME_VIDEO);
        initShare();
        File b = tmp.newFile("b.mp4");
        Files.write(b.toPath(), "second clip".getBytes());
        ShareVideoCropActivity crop = cropScreen(tmp.newFile("a.mp4"), b);
        TimeCropSeekBar bar = crop.findViewById(R.id.crop_seek_bar);
        // The bar's max equals the picked clip's duration of 20000 ms.
        assertEquals(20000, bar.getMax());
        // The end thumb goes from 1 to 0.75 (15000 ms), then the start thumb from 0 to 0.25 (5000
        // ms), giving a 10-second range.
        drag(bar, 1f, 0.75f);
        drag(bar, 0f, 0.25f);
        assertEquals(5000, bar.getProgress());
        assertEquals(15000, bar.getSecondaryProgress());

        // The cut is made before the dialog shows, so the code waits for a showing AlertDialog.
        // Both entries read 11B, since the cut copy holds the clip's 11 bytes here.
        click(crop.findViewById(R.id.crop_share));
        File cut = new File(tmp.getRoot(), "b_T.mp4");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("分享原视频（11B）,分享裁剪后的视频（11B）", entries((AlertDialog) ShadowDialog.getLatestDialog()));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals(Uri.fromFile(cut), pick(0).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    @Config(shadows = CameraSdkTest.SurfaceViewWithSurface.class)
    public void aCropShorterThanThreeSecondsIsRefused() throws Exception {
        // No share app is installed, because the refusal comes before any dialog.
        initShare();
        ShareVideoCropActivity crop = cropScreen(tmp.newFile("a.mp4"), tmp.newFile("b.mp4"));
        TimeCropSeekBar bar = crop.findViewById(R.id.crop_seek_bar);
        // The end at 0.5 is 10000 ms and the start at 0.45 is 9000 ms, a 1000 ms range under the
        // 3000 ms minimum.
        drag(bar, 1f, 0.5f);
        drag(bar, 0f, 0.45f);
        assertTrue(bar.getSecondaryProgress() - bar.getProgress() < 3000);

        // The refusal toast appears, no _T file is written and no dialog opens.
        click(crop.findViewById(R.id.crop_share));
        waitFor(() -> "裁剪的视频不能短于3秒".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(tmp.getRoot(), "b_T.mp4").exists());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
