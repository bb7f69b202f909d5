/*
 * Loads media-picker models through the generated GlideApp with native graphics. An AudioItem
 * resolves to the cover image file beside the song, and an AppIconCacheKey resolves to a drawable.
 */
package androidx.appsupport.mediapicker.glide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import unnamed.AppIconCacheKey;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPickerGlideModuleTest {
    /**
     * Glide's submit().get() must not block the main thread. Each load therefore runs on a new
     * single-thread executor, and the test waits on it.
     */
    private static <T> T offMain(Callable<T> load) throws Exception {
        return Executors.newSingleThreadExecutor().submit(load).get();
    }

    @Test
    public void audioCoverComesFromTheCoverFileBesideTheSong() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getCacheDir(), "album");
        folder.mkdirs();
        new File(folder, "song.mp3").createNewFile();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "cover.jpg"))) {
            // A 12x8 bitmap saved as PNG under a .jpg name. Decoders read the content, so the size
            // check proves this file was the one loaded.
            Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final AudioItem song = new AudioItem(1, new File(folder, "song.mp3").getPath());

        // Loading as a bitmap keeps the cover's own size available to the asserts.
        Bitmap cover = offMain(() -> GlideApp.with(app).asBitmap().load(song).submit().get());
        assertEquals(12, cover.getWidth());
        assertEquals(8, cover.getHeight());
    }

    @Test
    public void appIconLoadsThroughTheAppIconModule() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final AppIconCacheKey key = new AppIconCacheKey("app", app.getApplicationInfo());

        Drawable icon = offMain(() -> GlideApp.with(app).load(key).submit().get());
        assertNotNull(icon);
    }
}
