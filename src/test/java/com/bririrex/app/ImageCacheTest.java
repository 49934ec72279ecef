/*
 * Tests the image caches that BelteTixSDK sets up, and the DiskCache on its own. A bitmap put
 * through the SDK's ImageCacheManager comes back from memory as the same object, and from a new
 * ImageCache on the same folder as a decoded copy. DiskCache evicts its least recently read
 * entries once the size limit is passed, and it counts the files it finds again when reopened on a
 * folder.
 */
package com.bririrex.app;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.beltetix.filecache.DiskCache;
import com.beltetix.filecache.ImageCache;
import com.bririrex.app.sdk.network.wifi.PathConfig;
import com.bririrex.app.ui.util.BelteTixSDK;
import com.bririrex.app.ui.util.ImageCacheManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The image caches the SDK starts with: memory and disk behind Volley's image loader, and the disk cache's limit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void anImageIsReadBackFromMemoryAndFromDisk() {
        Application app = RuntimeEnvironment.getApplication();
        BelteTixSDK.startCameraMoudule(app);
        assertNotNull(ImageCacheManager.imageLoader);
        Bitmap image = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        // The put stores the bitmap both in memory and on disk, as the two reads below show.
        ImageCacheManager.imageCache.putBitmap("http://127.0.0.1/a.jpg", image);

        assertSame(image, ImageCacheManager.imageCache.getBitmap("http://127.0.0.1/a.jpg"));
        // A new ImageCache has nothing in memory, so this bitmap can only come from the files
        // under the image cache folder; the native graphics mode keeps its real pixels.
        Bitmap fromDisk = new ImageCache(PathConfig.imageCacheDir).getBitmap("http://127.0.0.1/a.jpg");
        assertEquals(8, fromDisk.getWidth());
        assertEquals(Color.RED, fromDisk.getPixel(3, 3));
        assertNull(new ImageCache(PathConfig.imageCacheDir).getBitmap("http://127.0.0.1/b.jpg"));
    }

    @Test
    public void theLeastRecentlyUsedFilesGoPastTheLimit() throws Exception {
        String dir = tmp.newFolder().getPath();
        // A limit of 1 holds two entries of 400 KiB but not three, as the evictions below show.
        DiskCache cache = new DiskCache(dir, 1);
        byte[] part = new byte[400 * 1024];
        cache.put("a", part);
        cache.put("b", part);
        // Reading a makes it more recent than b, so when c is put, b is the entry evicted.
        assertNotNull(cache.get("a"));
        cache.put("c", part);
        assertNull(cache.get("b"));
        assertNotNull(cache.get("a"));
        assertNotNull(cache.get("c"));
        // a cache opened again on the folder keeps the limit over the files it finds
        DiskCache again = new DiskCache(dir, 1);
        again.put("d", part);
        assertEquals(2, new java.io.File(dir).list().length);
    }
}
