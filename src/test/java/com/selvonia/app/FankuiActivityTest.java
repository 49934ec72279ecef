/*
 * Exercises the feedback screen against a VendorServer, with a user logged in and read-storage
 * permission granted in setUp. galleryPicture encodes a random-noise JPEG and registers it under a
 * media content Uri. pick taps an image slot, answers the picker with that Uri and waits until the
 * slot shows a bitmap rather than its placeholder resource. Tests then check the scaled copies
 * left in the cache folder and the feedback map the server stored: content, name, phone, user id
 * and comma-joined image URLs.
 */
package com.selvonia.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.selvonia.app.ui.activity.FankuiActivity;
import com.selvonia.stubs.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static com.selvonia.app.TestSupport.click;
import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feedback: up to three pictures, each scaled and uploaded, then the form. */
@RunWith(RobolectricTestRunner.class)
public class FankuiActivityTest {

    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.vendor();
        TestSupport.login(server, "13800000001");
        // Granted up front so the app can read the gallery Uri without a run-time permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A noisy JPEG of the given width, of about 2 bytes a pixel, as the gallery hands it over. */
    private static Uri galleryPicture(int id, int width) {
        Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * width];
        // Seeded with the id so each picture's noise is repeatable; noise keeps JPEG from
        // shrinking it, so file size grows with width.
        Random random = new Random(id);
        for (int i = 0; i < pixels.length; i++) {
            // The alpha bits are forced on so every pixel is opaque, whatever nextInt returns.
            pixels[i] = 0xff000000 | random.nextInt();
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, width);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        Uri uri = Uri.parse("content://media/external/images/media/" + id);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
        return uri;
    }

    /** Picks the picture for one slot and waits for its upload to come back. */
    private static void pick(Activity activity, int slot, Uri picture) throws Exception {
        ImageView view = activity.findViewById(slot);
        click(view);
        // The picker never runs; its recorded intent is answered with RESULT_OK and the picture's
        // Uri, as if the user had chosen it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(picture));
        // A drawable built from a resource reports that resource's id; -1 means it came from a
        // bitmap, which is taken here as the uploaded picture being shown.
        waitFor(() -> view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() == -1);
    }

    @Test
    public void feedbackWithPicturesIsSaved() throws Exception {
        Activity main = MyFragmentTest.openMyTab();
        click(main.findViewById(R.id.lay_fankui));
        Activity activity = Robolectric.buildActivity(FankuiActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        pick(activity, R.id.iv_img1, galleryPicture(1, 800));
        pick(activity, R.id.iv_img2, galleryPicture(2, 100));
        List<Integer> widths = new ArrayList<>();
        // Each upload leaves a scaled .jpg in the cache folder; listFiles returns null if that
        // folder is missing, and sorting the widths checks the two files without knowing which is
        // which.
        for (File sent : activity.getCacheDir().listFiles((dir, name) -> name.endsWith(".jpg"))) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(sent.getPath(), bounds);
            widths.add(bounds.outWidth);
        }
        Collections.sort(widths);
        assertEquals(100, (int) widths.get(0)); // small enough as it is
        assertTrue(widths.get(1) < 800);        // scaled down towards Constants.SQ_PIC_SIZE
        ((EditText) activity.findViewById(R.id.et_content)).setText("录像无法下载");
        // The counter shows the content's length against its 300-character limit, so six
        // characters give 6/300.
        assertEquals("6/300", MyFragmentTest.text(activity, R.id.tv_contentnum));
        ((EditText) activity.findViewById(R.id.et_name)).setText("小明");
        ((EditText) activity.findViewById(R.id.et_phone)).setText("13800000001");
        click(activity.findViewById(R.id.btn_ok));
        waitFor(activity::isFinishing);
        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
        Map<String, String> saved = server.feedback().get(0);
        assertEquals("录像无法下载", saved.get("content"));
        assertEquals("小明", saved.get("name"));
        assertEquals("13800000001", saved.get("phone"));
        // 1001 is the user id expected for the account logged in during setUp.
        assertEquals("1001", saved.get("userId"));
        // Both pictures must arrive as two URLs under files/, joined by a single comma with no
        // trailing separator.
        assertTrue(saved.get("images").matches("http://[^,]+/files/\\w+\\.jpg,http://[^,]+/files/\\w+\\.jpg"));
    }

    @Test
    public void picturesAfterAnEmptySlotAreSent() throws Exception {
        Activity activity = Robolectric.buildActivity(FankuiActivity.class).setup().get();
        pick(activity, R.id.iv_img1, galleryPicture(1, 100));
        // Slot 2 is skipped on purpose; both pictures must still be sent.
        pick(activity, R.id.iv_img3, galleryPicture(3, 100));
        ((EditText) activity.findViewById(R.id.et_content)).setText("录像无法下载");
        ((EditText) activity.findViewById(R.id.et_name)).setText("小明");
        ((EditText) activity.findViewById(R.id.et_phone)).setText("13800000001");
        click(activity.findViewById(R.id.btn_ok));
        waitFor(activity::isFinishing);
        assertTrue(server.feedback().get(0).get("images").matches("http://[^,]+/files/\\w+\\.jpg,http://[^,]+/files/\\w+\\.jpg"));
    }

    @Test
    public void emptyFeedbackIsRefused() throws Exception {
        Activity activity = Robolectric.buildActivity(FankuiActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_name)).setText("小明");
        ((EditText) activity.findViewById(R.id.et_phone)).setText("13800000001");
        click(activity.findViewById(R.id.btn_ok));
        // Name and phone are filled but the content is not, so the form is refused before any
        // request and the server stores nothing.
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(server.feedback().isEmpty());
    }
}
