/*
 * Checks MainActivity's exit on two back presses. The first press shows a toast and is forgotten
 * by a timer after a short window. A second press inside that window finishes MainActivity and any
 * other open activity, and also ends the process when "etc_wifi" is "1". Other keys and a late
 * second press leave the app open.
 */
package com.selvonia.app;

import android.app.Activity;
import android.os.Process;
import android.view.KeyEvent;

import com.baselibrary.utils.AbSharedUtil;
import com.selvonia.app.ui.activity.AboutActivity;
import com.selvonia.app.ui.activity.MainActivity;
import com.selvonia.stubs.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Leaving the app from the launcher with two back presses. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityExitTest {

    private VendorServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.vendor();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void back() {
        // Only the down event is sent, and that is what the activity reacts to.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void secondBackPressClosesEveryScreen() {
        // A second activity is opened so the test can see the exit reach screens beyond
        // MainActivity.
        Activity other = Robolectric.buildActivity(AboutActivity.class).setup().get();
        back();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        back();
        assertTrue(main.isFinishing());
        assertTrue(other.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void afterANetworkFailureLeavingEndsTheProcess() {
        // With this flag set, the second press also kills the process.
        AbSharedUtil.putString(RuntimeEnvironment.getApplication(), "etc_wifi", "1");
        back();
        back();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void otherKeysDoNotLeave() {
        // Two volume-down presses must not count as the exit sequence.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(main.isFinishing());
    }

    @Test
    public void pressesMoreThanTwoSecondsApartAskAgain() throws Exception {
        back();
        // At 2200 ms the sleep passes a two-second window with 200 ms to spare; it is real time
        // because the timer runs on its own thread, not on the looper.
        Thread.sleep(2200); // the app forgets the first press on a java.util.Timer
        back();
        assertFalse(main.isFinishing());
    }
}
