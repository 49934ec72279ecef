/*
 * Starts the app through its launcher intent, so the test checks whichever activity the manifest
 * declares, and walks that activity's bottom bar. Each of the three items must carry its title
 * and, once clicked and the main looper idled, leave the expected fragment as the visible one.
 */
package com.selvonia.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.selvonia.app.ui.fragment.ETCFragment;
import com.selvonia.app.ui.fragment.HomeFragment;
import com.selvonia.app.ui.fragment.MyFragment;
import com.selvonia.app.utils.BottomBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.selvonia.app.TestSupport.hasText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsThreeTabsEachWithItsFragment() throws Exception {
        // The host URL is pointed at the loopback address so requests made at startup stay on the
        // test machine.
        System.setProperty("selvonia.host_url", "http://127.0.0.1:9/v1");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.selvonia.app");
        // The activity class is resolved from the launch intent's component and built with that
        // same intent.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertTrue(hasText(activity.getWindow().getDecorView(), "行车记录仪"));
        BottomBar bar = activity.findViewById(R.id.bottom_bar);
        assertEquals(3, bar.getChildCount());
        String[] titles = {"设备", "ETC", "我"};
        Class<?>[] fragments = {HomeFragment.class, ETCFragment.class, MyFragment.class};
        for (int i = 0; i < 3; i++) {
            View item = bar.getChildAt(i);
            assertTrue(hasText(item, titles[i]));
            item.performClick();
            // Fragment transactions run on the main looper, so it is idled before the fragments
            // are inspected.
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = null;
            // Hidden fragments stay in the manager, so visibility rather than presence picks the
            // current one.
            for (Fragment f : activity.getFragmentManager().getFragments()) {
                if (f.isVisible()) {
                    shown = f;
                }
            }
            assertEquals(fragments[i], shown.getClass());
        }
    }
}
