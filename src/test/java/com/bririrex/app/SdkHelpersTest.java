/*
 * Robolectric tests that call the picture filters, the platform locale settings, the card-health
 * gauge, the level and touch helpers, the status-bar helper and the weak-reference task classes
 * directly, as app code would, and then check the state each one leaves. Private filter fields are
 * read by reflection, and drawing is captured by a recording canvas. Static configuration that a
 * test changes is put back, so later tests in the same run see the original values. Asynchronous
 * work is awaited by polling with waitFor rather than by fixed sleeps.
 */
package com.bririrex.app;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.device.model.CameraParams;
import com.bririrex.app.sdk.jni.model.output.SR_S_RES_BUF;
import com.bririrex.app.sdk.jni.model.output.SR_S_RES_INFO;
import com.bririrex.app.ui.util.LevelCodeUtils;
import com.bririrex.app.ui.util.TouchUtils;
import com.bririrex.app.ui.util.filter.ContrastFilter;
import com.bririrex.app.ui.util.filter.ExposureFilter;
import com.bririrex.app.ui.util.filter.SaturationFilter;
import com.bririrex.app.ui.util.filter.SharpenFilter;
import com.bririrex.app.ui.util.filter.WhiteBalanceFilter;
import com.bririrex.app.ui.util.screen.ImmersiveUtils;
import com.bririrex.app.ui.util.weak.WeakTask;
import com.bririrex.app.ui.util.weak.WeakTaskLoader;
import com.bririrex.app.ui.util.weak.WeakToolRegistry;
import com.bririrex.app.ui.widget.ArcProgressView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static com.selvonia.app.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The picture filters and the SDK's helpers that nothing in the app calls yet, used as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class SdkHelpersTest {

    /**
     * Reads the filter's private field named value by reflection; if that field is renamed, this
     * fails at run time, not at compile time.
     */
    private static float value(Object filter) {
        return ReflectionHelpers.getField(filter, "value");
    }

    @Test
    public void filtersMapTheirSliderValues() {
        // Each call is followed by a read of the stored value, so the asserts pin the expected
        // pairs, e.g. contrast 50 to 1.5 and saturation -75 to -0.5. Sharpen moves 0.3 over 50
        // steps but only 0.1 over -20, so its two sides use different steps.
        ContrastFilter contrast = new ContrastFilter();
        contrast.a();
        assertEquals(1.0f, value(contrast), 1e-6);
        contrast.a(50);
        assertEquals(1.5f, value(contrast), 1e-6);
        SaturationFilter saturation = new SaturationFilter();
        saturation.a(-75);
        assertEquals(-0.5f, value(saturation), 1e-6);
        SharpenFilter sharpen = new SharpenFilter();
        sharpen.a(50);
        assertEquals(1.3f, value(sharpen), 1e-6);
        sharpen.a(-20);
        assertEquals(0.9f, value(sharpen), 1e-6);
        // The expected white-balance numbers are uneven around 6504: -50 lowers it by 2252, while
        // 100 raises it by 16496. The wider tolerance suits these large values.
        WhiteBalanceFilter balance = new WhiteBalanceFilter();
        balance.a();
        assertEquals(6504f, value(balance), 1e-3);
        balance.a(-50);
        assertEquals(4252f, value(balance), 1e-3);
        balance.a(100);
        assertEquals(23000f, value(balance), 1e-3);
        ExposureFilter exposure = new ExposureFilter();
        // The uniform map is fetched once, before the calls. These asserts therefore pass only if
        // the values after b() and setExposure land in that same map object, at slot 0.
        Map<Integer, Float> uniforms = ReflectionHelpers.getField(exposure, "floats");
        exposure.b();
        assertEquals(1.0f, uniforms.get(0), 1e-6);
        exposure.setExposure(-2.5f);
        assertEquals(-2.5f, uniforms.get(0), 1e-6);
    }

    @Test
    public void platformsTakeTheDefaultLocaleAndADomesticBuildInChineseIsTold() {
        // The custom platform constant must carry the same locale as the global default.
        assertEquals(GlobalConfig.defaultLocale, GlobalConfig.AppPlatform.Custom_volvo.locale);
        // overseas and defaultLocale are static and shared by every test in the run, so both are
        // saved here and restored in finally, even when the assert fails.
        boolean overseas = GlobalConfig.overseas;
        Locale locale = GlobalConfig.defaultLocale;
        try {
            GlobalConfig.overseas = false;
            GlobalConfig.defaultLocale = Locale.SIMPLIFIED_CHINESE;
            // A domestic build whose default locale is simplified Chinese must report a Chinese
            // locale.
            assertTrue(GlobalConfig.isChineseLocale());
        } finally {
            GlobalConfig.overseas = overseas;
            GlobalConfig.defaultLocale = locale;
        }
    }

    /** A canvas that notes the arcs (start:sweep) and texts drawn on it. */
    private static class Recorder extends Canvas {
        /**
         * Each entry is the start and sweep cut to whole degrees, e.g. an arc from 120.0 sweeping
         * 225.0 is stored as 120:225, so the asserts compare exact strings.
         */
        final List<String> arcs = new ArrayList<>();
        final List<String> texts = new ArrayList<>();

        /**
         * Records instead of painting; every other Canvas call keeps its normal behaviour.
         */
        @Override
        public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
            arcs.add((int) start + ":" + (int) sweep);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }
    }

    /**
     * Lays the gauge out at 200 by 200 first, since a view that was never laid out has zero size.
     * It then draws into a fresh recorder, so each call sees only that frame's arcs and texts.
     */
    private static Recorder draw(ArcProgressView gauge) {
        gauge.layout(0, 0, 200, 200);
        Recorder canvas = new Recorder();
        gauge.draw(canvas);
        return canvas;
    }

    @Test
    public void cardGaugeDrawsItsValue() {
        ArcProgressView gauge = new ArcProgressView(RuntimeEnvironment.getApplication());
        // Three arcs come out in order, and only the third follows progress against a 300-degree
        // full arc: 75 gives 300 × 75 / 100 = 225. The texts are the rating, then the caption.
        gauge.setProgress(75);
        Recorder canvas = draw(gauge);
        assertEquals(List.of("130:280", "120:300", "120:225"), canvas.arcs);
        assertEquals(List.of("良好", "存储卡健康度"), canvas.texts);

        // Progress above 100 is capped: 150 still sweeps only the full 300.
        gauge.setProgress(150);
        assertEquals("120:300", draw(gauge).arcs.get(2));
        // 40 gives 300 × 40 / 100 = 120. With the bad-card flag also set, the rating text becomes
        // the lowest one.
        gauge.setProgress(40);
        gauge.setSdcardBad(true);
        canvas = draw(gauge);
        assertEquals("120:120", canvas.arcs.get(2));
        assertEquals("差", canvas.texts.get(0));
    }

    @Test
    public void levelsTouchesAndTheStatusBar() throws Exception {
        // toLevel must give 2 when both levels are 10 and 0 once they differ (10 and 5).
        // toLevelPair must give an equal pair for 3 and fall back to zeros for 7.
        CameraParams params = new CameraParams();
        params.levelA = params.levelB = 10;
        assertEquals(2, LevelCodeUtils.toLevel(params));
        params.levelB = 5;
        assertEquals(0, LevelCodeUtils.toLevel(params));
        assertArrayEquals(new int[] {15, 15}, LevelCodeUtils.toLevelPair(3));
        assertArrayEquals(new int[] {0, 0}, LevelCodeUtils.toLevelPair(7));

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(screen);
        // A 51 by 50 view has a half-width of 25.5, so an x offset of 10 lies clearly in the left
        // half.
        screen.setContentView(view, new android.view.ViewGroup.LayoutParams(51, 50));
        // Layout runs on the main looper after setContentView, so the code polls until the width
        // is set before reading the screen position.
        waitFor(() -> view.getWidth() == 51);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Events carry screen coordinates, so both are offset by the view's on-screen origin. The
        // gesture moves 100 right and 50 down, yet it must not count as vertical, even though the
        // 50-pixel drop also passes the threshold of 30.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0);
        MotionEvent across = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + 110, at[1] + 60, 0);
        assertTrue(TouchUtils.isHorizontalSwipe(down, across, 30));
        assertFalse(TouchUtils.isVerticalSwipe(down, across, 30));
        assertTrue(TouchUtils.isInsideView(view, down));
        assertTrue(TouchUtils.isInLeftHalf(view, down));
        assertFalse(TouchUtils.isInsideView(view, across));
        // The point 61,60 lies exactly width + 10 and height + 10 from the view's origin, so this
        // pins the margin check as inclusive at its outer edge.
        assertTrue(TouchUtils.isInsideViewWithMargin(view, MotionEvent.obtain(0, 0, 0, at[0] + 61, at[1] + 60, 0), 10, 10));

        // In the plain case, the requested colour becomes the status-bar colour.
        ImmersiveUtils.applyImmersive(screen, Color.RED);
        assertEquals(Color.RED, screen.getWindow().getStatusBarColor());
        GlobalConfig.AppPlatform platform = GlobalConfig.platform;
        // With this platform, the call is expected to set the light status-bar flag. The static
        // field is restored before the assert because the flag stays on the decor view.
        GlobalConfig.platform = GlobalConfig.AppPlatform.Custom_tuhu_app;
        ImmersiveUtils.applyImmersive(screen, Color.BLUE);
        GlobalConfig.platform = platform;
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, screen.getWindow().getDecorView().getSystemUiVisibility());
        // Once the window is fullscreen, a further call must leave the colour as the previous call
        // set it, so blue remains rather than green.
        screen.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ImmersiveUtils.applyImmersive(screen, Color.GREEN);
        assertEquals(Color.BLUE, screen.getWindow().getStatusBarColor());
    }

    @Test
    public void weakTasksAndTheirRegistry() throws Exception {
        // Each task takes the registry as its weak target; releaseAll later acts on the tasks tied
        // to it.
        WeakToolRegistry owner = new WeakToolRegistry();
        // Synchronized because task callbacks add to it while waitFor's checks read it.
        List<Object> results = Collections.synchronizedList(new ArrayList<>());
        WeakTask<WeakToolRegistry> done = new WeakTask<WeakToolRegistry>(owner) {
            @Override
            protected Object doInBackground(Object[] params) {
                return "done";
            }

            @Override
            protected void onResult(Object obj) {
                results.add(obj);
            }
        };
        done.execute();
        waitFor(() -> results.contains("done"));
        WeakTask<WeakToolRegistry> pending = new WeakTask<WeakToolRegistry>(owner) {
            @Override
            protected Object doInBackground(Object[] params) {
                return null;
            }

            @Override
            protected void onResult(Object obj) {
            }
        };
        // pending is never executed, so construction alone must tie it to the registry.
        // releaseAll(true) drops its target and cancels it, while the already finished task stays
        // uncancelled.
        owner.releaseAll(true);
        assertNull(pending.getTarget());
        assertTrue(pending.isCancelled());
        assertFalse(done.isCancelled());

        // Calls made while a serial load runs (its result waits for the main looper) collapse into one more run.
        AtomicInteger runs = new AtomicInteger();
        // The counter is atomic because doInBackground runs off the calling thread. Waiting for
        // result 2 is enough, because the collapsed rerun is the last one.
        WeakTaskLoader<Object, Object, Integer> loader = new WeakTaskLoader<Object, Object, Integer>(owner) {
            @Override
            protected Integer doInBackground(Object nouse) {
                return runs.incrementAndGet();
            }

            @Override
            protected void onResult(Integer result) {
                results.add(result);
            }
        };
        for (int i = 0; i < 3; i++) {
            loader.execute();
        }
        waitFor(() -> results.contains(2));
        assertEquals(2, runs.get());

        // Both entries are kept even though they are separate default-built infos; infoList grows
        // by one per add.
        SR_S_RES_BUF buf = new SR_S_RES_BUF();
        buf.add(new SR_S_RES_INFO());
        buf.add(new SR_S_RES_INFO());
        assertEquals(2, buf.infoList.size());
    }
}
