/*
 * Exercises the recorder settings screen JTDsettingActivity against a RecorderServer that serves a
 * temporary folder as its SD card. Requests run on Presenter.LIMITED_TASK_EXECUTOR, so settle
 * waits until that pool has completed every task it counted and the main looper is idle. Because
 * open, act, pick and tap all end with settle, each write and each read of a freshly opened screen
 * has finished before the test asserts. Most tests write values through dialogs and switches,
 * check the server's stored parameters, then open a new screen to see the values read back.
 */
package com.selvonia.app;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.selvonia.app.presenters.Presenter;
import com.selvonia.app.ui.activity.JTDsettingActivity;
import com.selvonia.stubs.RecorderServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JTDsettingActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Path sd;
    private RecorderServer recorder;

    @Before
    public void setUp() throws Exception {
        sd = tmp.getRoot().toPath();
        // The card needs a norm folder, where the format test puts a video it expects to be
        // erased.
        Files.createDirectories(sd.resolve("norm"));
        recorder = TestSupport.recorder(sd);
        // With every worker started, a request is counted from the moment it is queued.
        ((ThreadPoolExecutor) Presenter.LIMITED_TASK_EXECUTOR).prestartAllCoreThreads();
    }

    @After
    public void tearDown() {
        recorder.stop();
    }

    @Test
    public void syncTimeSendsThePhoneClock() throws Exception {
        JTDsettingActivity a = open();
        act(a.findViewById(R.id.lay_time));
        // The reply's toast comes on the main thread once the task is done: wait for it.
        TestSupport.waitFor(() -> "时间已同步".equals(ShadowToast.getTextOfLatestToast()));
        // Only the shape of the stored time is checked, because the phone clock moves between
        // sending and asserting.
        assertTrue(recorder.systime().matches("\\d{14}"));
    }

    @Test
    public void resolutionEncodingAndLoopLengthAreWrittenAndReadBack() throws Exception {
        JTDsettingActivity a = open();
        // These are the recorder's defaults before any change.
        assertEquals("H264", text(a, R.id.tv_bianma));
        assertEquals("1分钟", text(a, R.id.tv_longtime));
        pick(a, R.id.lay_fenbianlv, R.id.tv_one);
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        pick(a, R.id.lay_bianma, R.id.tv_two);
        pick(a, R.id.lay_longtime, R.id.tv_three);
        // The server keeps parameters in its own vocabulary: the second encoding option is stored
        // as "H265" and the third loop option as "5MIN".
        assertEquals("H265", recorder.camParams().get("ENC_PAYLOAD_TYPE"));
        assertEquals("5MIN", recorder.camParams().get("Rec_Split_Time"));
        // Reopening builds a new activity, so the labels come from a fresh read rather than from
        // views the test already changed.
        a = open();
        assertEquals("H265", text(a, R.id.tv_bianma));
        assertEquals("5分钟", text(a, R.id.tv_longtime));
    }

    @Test
    public void sensorParkingTimeLapseVolumeFlickerAndSwitchesAreWrittenAndReadBack() throws Exception {
        JTDsettingActivity a = open();
        assertEquals("中", text(a, R.id.tv_jinji));
        assertTrue(((Switch) a.findViewById(R.id.sw_luyin)).isChecked());
        pick(a, R.id.lay_jinji, R.id.tv_four);
        pick(a, R.id.lay_tingche, R.id.tv_three);
        pick(a, R.id.lay_suoyintime, R.id.tv_three);
        pick(a, R.id.lay_yinliang, R.id.tv_one);
        pick(a, R.id.lay_pinlv, R.id.tv_three);
        // Each switch is toggled with tap so that it is pressed during the click, as a touch would
        // make it; every one must show the flipped state after reopening.
        for (int id : new int[]{R.id.sw_luyin, R.id.sw_suoyin, R.id.sw_shangxia, R.id.sw_zuoyou}) {
            tap(a.findViewById(id));
        }
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        a = open();
        assertEquals("高", text(a, R.id.tv_jinji));
        assertEquals("中", text(a, R.id.tv_tingche));
        assertEquals("24小时", text(a, R.id.tv_suoyintime));
        assertEquals("关闭", text(a, R.id.tv_yinliang));
        assertEquals("60", text(a, R.id.tv_pinlv));
        assertFalse(((Switch) a.findViewById(R.id.sw_luyin)).isChecked());
        assertTrue(((Switch) a.findViewById(R.id.sw_suoyin)).isChecked());
        assertTrue(((Switch) a.findViewById(R.id.sw_shangxia)).isChecked());
        assertTrue(((Switch) a.findViewById(R.id.sw_zuoyou)).isChecked());
    }

    @Test
    public void sdCardShowsItsSpaceAndBothFormatEntriesEmptyIt() throws Exception {
        JTDsettingActivity a = open();
        FileStore store = Files.getFileStore(sd);
        // The expected total uses the screen's format: bytes to MiB by integer division, then
        // divided by 1000 as a float and printed with at most two decimals. For example, 64000 MiB
        // prints as "64".
        String total = new DecimalFormat("#.##").format(store.getTotalSpace() / (1024 * 1024) / 1000f);
        // The dot is escaped for the regex. The free-space part is only checked to be a number,
        // because files written during the test change it.
        assertTrue(text(a, R.id.tv_sdinfo), text(a, R.id.tv_sdinfo).matches(total.replace(".", "\\.") + "G/[0-9.]+G"));
        for (int entry : new int[]{R.id.lay_sd, R.id.lay_kongjian}) {
            // A new video is written before each entry so both format entries are shown to empty
            // the card, not just the first.
            Path video = Files.write(sd.resolve("norm/2024_01_15_143005.MP4"), new byte[10]);
            TestSupport.click(a.findViewById(entry));
            act(ShadowDialog.getLatestDialog().findViewById(R.id.btn_right));
            assertEquals("格式化成功", ShadowToast.getTextOfLatestToast());
            assertFalse(Files.exists(video));
        }
    }

    @Test
    public void factoryResetRestoresTheRecordersDefaults() throws Exception {
        JTDsettingActivity a = open();
        pick(a, R.id.lay_yinliang, R.id.tv_four);
        // The fourth volume option is stored as "HIGH"; after the reset, the reopened screen must
        // show the recorder's starting volume label instead.
        assertEquals("HIGH", recorder.commParams().get("VOLUME"));
        TestSupport.click(a.findViewById(R.id.lay_huifu));
        act(ShadowDialog.getLatestDialog().findViewById(R.id.btn_right));
        assertEquals("恢复出厂设置成功", ShadowToast.getTextOfLatestToast());
        assertEquals("中", text(open(), R.id.tv_yinliang));
    }

    @Test
    public void formatAndResetUnansweredAreNotReportedAsDone() throws Exception {
        JTDsettingActivity a = open();
        // With the server stopped, requests go unanswered, and the screen must report failure
        // rather than success for both actions.
        recorder.stop();
        TestSupport.click(a.findViewById(R.id.lay_sd));
        act(ShadowDialog.getLatestDialog().findViewById(R.id.btn_right));
        assertEquals("格式化失败", ShadowToast.getTextOfLatestToast());
        TestSupport.click(a.findViewById(R.id.lay_huifu));
        act(ShadowDialog.getLatestDialog().findViewById(R.id.btn_right));
        // The reply's toast comes on the main thread once the task is done: wait for it.
        TestSupport.waitFor(() -> "恢复出厂设置失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void wifiNameAndKeyAreWrittenAndReadBack() throws Exception {
        Dialog dialog = wifiDialog(open());
        // The name is compared trimmed; only its text content matters.
        assertEquals("HIS-DVR-0001", field(dialog, R.id.et_name).getText().toString().trim());
        field(dialog, R.id.et_name).setText("My Car");
        // The & in the key checks that the key reaches the server whole, since an unencoded &
        // would split a query string.
        field(dialog, R.id.et_psw).setText("abcd&1234");
        act(dialog.findViewById(R.id.btn_right));
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        assertEquals("abcd&1234", recorder.wifiKey());
        // A new screen and a new dialog must show the stored name, which proves it was read back
        // from the recorder.
        assertEquals("My Car", field(wifiDialog(open()), R.id.et_name).getText().toString().trim());
    }

    @Test
    public void wifiDialogRejectsAnEmptyNameAndAShortKey() throws Exception {
        Dialog dialog = wifiDialog(open());
        // A whitespace-only name counts as empty even though the key is a valid eight characters.
        field(dialog, R.id.et_name).setText(" ");
        field(dialog, R.id.et_psw).setText("abcd1234");
        act(dialog.findViewById(R.id.btn_right));
        assertEquals("请输入wifi名称", ShadowToast.getTextOfLatestToast());
        field(dialog, R.id.et_name).setText("My Car");
        // Seven characters is one short of the eight-character minimum.
        field(dialog, R.id.et_psw).setText("abcd123");
        act(dialog.findViewById(R.id.btn_right));
        assertEquals("请输入8位以上密码", ShadowToast.getTextOfLatestToast());
        // Rejected input keeps the dialog open and never reaches the server, so the SSID stays as
        // it was.
        assertTrue(dialog.isShowing());
        assertEquals("HIS-DVR-0001", recorder.wifiSsid());
    }

    /** Opens the screen and waits until every read has landed. */
    private static JTDsettingActivity open() throws InterruptedException {
        JTDsettingActivity a = Robolectric.buildActivity(JTDsettingActivity.class).setup().get();
        settle();
        return a;
    }

    /** Waits until every recorder request has ended and the main looper has nothing due. */
    private static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) Presenter.LIMITED_TASK_EXECUTOR;
        // Both counts include queued tasks, so they are equal only when nothing is waiting or
        // running. The looper check also covers replies that post to the main thread after their
        // task ends.
        TestSupport.waitFor(() -> pool.getTaskCount() == pool.getCompletedTaskCount()
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static void act(View view) throws InterruptedException {
        TestSupport.click(view);
        settle();
    }

    /** Opens a row's choice dialog and picks one option. */
    private static void pick(JTDsettingActivity a, int row, int option) throws InterruptedException {
        TestSupport.click(a.findViewById(row));
        // The option sits in the dialog the row just opened; act then waits for the write it
        // triggers.
        act(ShadowDialog.getLatestDialog().findViewById(option));
    }

    /** A finger on a switch: it is pressed while it clicks, as a touch makes it. */
    private static void tap(View view) throws InterruptedException {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        settle();
    }

    private static Dialog wifiDialog(JTDsettingActivity a) throws InterruptedException {
        // The dialog is filled from a read, so act waits before the latest dialog is taken.
        act(a.findViewById(R.id.lay_settingwifi));
        return ShadowDialog.getLatestDialog();
    }

    private static EditText field(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    private static String text(JTDsettingActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
