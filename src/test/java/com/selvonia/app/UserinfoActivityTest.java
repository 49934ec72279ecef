/*
 * Tests UserinfoActivity against a new vendor server with user 13800000002 logged in, whose
 * profile, as the waits show, starts as Lily in 上海市上海市浦东新区. The main test edits every field
 * through the screen's dialogs and answers the gallery pick and the crop with hand-made results.
 * It then saves and checks the edits on MainActivity's third tab and on a newly opened editor. The
 * other two check that a blank nickname and a cancelled pick change nothing.
 */
package com.selvonia.app;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.selvonia.app.ui.activity.MainActivity;
import com.selvonia.app.ui.activity.UserinfoActivity;
import com.selvonia.app.utils.BottomBar;
import com.selvonia.stubs.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import static com.selvonia.app.MyFragmentTest.text;
import static com.selvonia.app.TestSupport.click;
import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing the profile: nickname, sex, city, birthday and avatar. */
@RunWith(RobolectricTestRunner.class)
public class UserinfoActivityTest {

    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.vendor();
        // Must follow vendor, which sets the host the login calls use.
        TestSupport.login(server, "13800000002");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static UserinfoActivity open() throws Exception {
        UserinfoActivity activity = Robolectric.buildActivity(UserinfoActivity.class).setup().get();
        // tv_nike shows Lily only once the profile reply has arrived, so returning earlier would
        // race the loading.
        waitFor(() -> text(activity, R.id.tv_nike).equals("Lily"));
        return activity;
    }

    /** True once Glide has put a downloaded picture (not a resource) into the view. */
    private static boolean hasLoadedPicture(ImageView view) {
        // A drawable inflated from a resource records its id; -1 means it was made some other way,
        // such as from downloaded bytes.
        return view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() == -1;
    }

    /**
     * Depth-first; returns the first ListView found, or null when the tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    @Test
    public void editedProfileShowsOnMyPage() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        click(((BottomBar) main.get().findViewById(R.id.bottom_bar)).getChildAt(2));
        waitFor(() -> text(main.get(), R.id.tv_nike).equals("Lily"));
        click(main.get().findViewById(R.id.lay_login));
        // Robolectric leaves MainActivity resumed when another activity is built, so it is paused
        // here; its resume further down is what brings the edited profile onto the page.
        main.pause();
        // Built from the intent the click started, so the editor receives what MainActivity
        // passes.
        UserinfoActivity activity = Robolectric.buildActivity(UserinfoActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        waitFor(() -> text(activity, R.id.tv_city).equals("上海市上海市浦东新区"));

        click(activity.findViewById(R.id.lay_nike));
        Dialog nickname = ShadowDialog.getLatestDialog();
        ((EditText) nickname.findViewById(R.id.et_name)).setText(" Lulu ");
        // The spaces set around the name must be trimmed away to give Lulu.
        click(nickname.findViewById(R.id.btn_right));
        assertEquals("Lulu", text(activity, R.id.tv_nike));

        click(activity.findViewById(R.id.tv_man));

        click(activity.findViewById(R.id.lay_city));
        // The same ListView serves each level: every pick refills it, so the loop reads the
        // adapter again and takes the item whose text ends in a space and the name.
        ListView areas = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (String name : new String[] {"浙江省", "杭州市", "西湖区"}) {
            int i = 0;
            while (!areas.getAdapter().getItem(i).toString().endsWith(" " + name)) {
                i++;
            }
            areas.performItemClick(null, i, i);
        }
        assertEquals("浙江省杭州市西湖区", text(activity, R.id.tv_city));

        click(activity.findViewById(R.id.lay_day));
        DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based: 2 is March, so the screen shows 1995-03-08.
        day.updateDate(1995, 2, 8);
        click(day.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("1995-03-08", text(activity, R.id.tv_day));

        // avatar: gallery, then crop into the file the screen names, then upload
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(activity.findViewById(R.id.lay_head));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Any content URI serves; the test only checks that it is handed on to the crop request.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(picked, crop.intent.getData());
        // The crop intent names its output file in EXTRA_OUTPUT. The test writes a 500 by 500 JPEG
        // there itself, in place of a crop app, then reports success with an empty intent.
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(cropped.getPath())) {
            Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> hasLoadedPicture(activity.findViewById(R.id.iv_head)));

        click(activity.findViewById(R.id.btn_ok));
        // Saving is asynchronous, so the test waits for the screen to finish before reading the
        // toast.
        waitFor(activity::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

        main.resume();
        waitFor(() -> text(main.get(), R.id.tv_nike).equals("Lulu"));
        // The earlier tap on tv_man must show here as the male icon.
        assertEquals(R.mipmap.sex_man, shadowOf(main.get().findViewById(R.id.iv_sex).getBackground()).getCreatedFromResId());
        waitFor(() -> hasLoadedPicture(main.get().findViewById(R.id.iv_head)));
        // A new editor loads the profile from the server again, so a matching city and birthday
        // show they were stored there.
        UserinfoActivity again = Robolectric.buildActivity(UserinfoActivity.class).setup().get();
        waitFor(() -> text(again, R.id.tv_city).equals("浙江省杭州市西湖区"));
        assertEquals("1995-03-08", text(again, R.id.tv_day));
    }

    @Test
    public void emptyNicknameIsRefused() throws Exception {
        UserinfoActivity activity = open();
        click(activity.findViewById(R.id.lay_nike));
        Dialog nickname = ShadowDialog.getLatestDialog();
        ((EditText) nickname.findViewById(R.id.et_name)).setText("   ");
        click(nickname.findViewById(R.id.btn_right));
        // A nickname of only spaces counts as empty: a toast appears and the dialog stays open.
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        assertTrue(nickname.isShowing());
        assertEquals("Lily", text(activity, R.id.tv_nike));
    }

    @Test
    public void cancelledPictureIsNotUploaded() throws Exception {
        UserinfoActivity activity = open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(activity.findViewById(R.id.lay_head));
        // A cancelled pick returns no data intent, and no crop request may follow.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("取消", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
