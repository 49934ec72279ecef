/*
 * Opens VedioPayActivity with the type and url extras: type "0" for a recorder path and "1" for a
 * file on the phone, as the tests use them. The tests check the title and the hidden progress bar,
 * or the 播放失败 toast when the file is missing.
 */
package com.selvonia.app;

import android.content.Intent;
import android.view.View;

import com.selvonia.app.ui.activity.VedioPayActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The video player screen: extras type and url. */
@RunWith(RobolectricTestRunner.class)
public class VedioPayActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static VedioPayActivity play(String type, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VedioPayActivity.class)
                .putExtra("type", type).putExtra("url", url);
        return Robolectric.buildActivity(VedioPayActivity.class, intent).setup().get();
    }

    @Test
    public void playsRecorderAndLocalVideos() throws Exception {
        // a recorder path as the album passes it, with the list parser's trailing space
        VedioPayActivity recorded = play("0", "/sd/norm/2024_01_15_143005.MP4 ");
        // The title is the last path segment with the trailing space dropped.
        assertEquals("2024_01_15_143005.MP4", recorded.getTitle().toString());
        assertEquals(View.GONE, recorded.findViewById(R.id.progressBar).getVisibility());

        File local = tmp.newFile("2024_01_15_143105.MP4");
        // The file only has to exist; it holds 100 zero bytes.
        Files.write(local.toPath(), new byte[100]);
        VedioPayActivity phone = play("1", local.getPath());
        assertEquals("2024_01_15_143105.MP4", phone.getTitle().toString());
        assertEquals(View.GONE, phone.findViewById(R.id.progressBar).getVisibility());
        // No toast at all means neither playback reported a failure.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingLocalFileShowsPlayFailed() {
        // A path inside the temporary folder that is never created.
        VedioPayActivity a = play("1", new File(tmp.getRoot(), "gone.MP4").getPath());
        assertEquals("播放失败", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
    }
}
