/*
 * Runs EditPhotoActivity with native graphics on a white 200x100 PNG written into app files. The
 * tests cover drawing a stroke, cropping to a rectangle or an oval, turning the screen, and
 * saving. Each test opens the editor with an "output" path list and waits until the photo shows
 * and the draw view is 200 px wide. It then acts through real clicks and touch events and decodes
 * the file the editor saved. Loading, cropping and saving finish later, so every wait polls the
 * main looper.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elletor.videoeditor.screenrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPhotoActivityTest {
    private File photo;

    @Before
    public void setUp() throws Exception {
        // Granted up front so that any storage permission check finds both held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a white 200x100 picture, smaller than the screen, so it shows at its own size
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pictures");
        folder.mkdirs();
        photo = new File(folder, "photo.png");
        Bitmap white = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Up to 500 polls, 10 ms apart (about 5 s). The final assert fails the test if the
        // condition is still false.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /** Opens the editor on the picker's output and waits until the photo shows. */
    private EditPhotoActivity open(boolean forOutput) throws Exception {
        ArrayList<String> output = new ArrayList<>();
        output.add(photo.getPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPhotoActivity.class)
                .putStringArrayListExtra("output", output).putExtra("extra_output", forOutput);
        final EditPhotoActivity activity = Robolectric.buildActivity(EditPhotoActivity.class, intent).setup().get();
        // A width of 200 means layout is done and the draw view took the photo's own size.
        waitUntil(() -> ((ImageView) activity.findViewById(R.id.image_view)).getDrawable() != null
                && activity.findViewById(R.id.draw_view).getWidth() == 200);
        return activity;
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        // A down, two moves (the midpoint, then the end) and an up, each 10 ms apart. The view
        // sees a path with a middle point instead of a bare tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Taps save and returns the file the export screen is asked to show. */
    private static Bitmap save(final Activity activity) throws Exception {
        activity.findViewById(R.id.done).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent shown = shadowOf(activity).getNextStartedActivity();
        // The export screen is expected by class name in this same package.
        assertEquals(EditPhotoActivity.class.getPackage().getName() + ".ExportVideoActivity", shown.getComponent().getClassName());
        String file = shown.getStringExtra("file");
        // The editor finishes itself once it has started the export screen.
        assertTrue(activity.isFinishing());
        // Decodes the saved file, so the asserts check the pixels that were actually written.
        return decode(file);
    }

    private static Bitmap decode(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** Enters crop mode, drags the crop window's corners to (50,25)-(150,75), and crops. */
    private static void crop(final EditPhotoActivity activity, boolean oval) throws Exception {
        // Enters crop mode. The oval click, when asked for, switches the crop shape before any
        // drag.
        activity.findViewById(R.id.crop_request).performClick();
        if (oval) {
            activity.findViewById(R.id.crop_oval).performClick();
        }
        View overlay = activity.findViewById(R.id.crop_overlay_view);
        // The window starts at the full 200x100. Dragging (0,0) to (50,25) and (200,100) to
        // (150,75) leaves a 100x50 window.
        drag(overlay, 0, 0, 50, 25);
        drag(overlay, 200, 100, 150, 75);
        activity.findViewById(R.id.crop).performClick();
        final ImageView image = activity.findViewById(R.id.image_view);
        // The crop replaces the drawable, so the wait is for a different object rather than for a
        // non-null one.
        final Object before = image.getDrawable();
        waitUntil(() -> image.getDrawable() != before);
    }

    @Test
    public void strokeLandsOnTheSavedPhotoInTheChosenColour() throws Exception {
        EditPhotoActivity activity = open(false);
        // A stroke across row y=50 from x 20 to 180. Undo becoming enabled shows the stroke was
        // recorded.
        drag(activity.findViewById(R.id.draw_view), 20, 50, 180, 50);
        assertTrue(activity.findViewById(R.id.btn_undo).isEnabled());

        Bitmap saved = save(activity);
        assertEquals(200, saved.getWidth());
        int under = saved.getPixel(100, 50);
        // The pixel under the stroke must be near red, with room for antialiasing.
        assertTrue(Color.red(under) > 200 && Color.green(under) < 60 && Color.blue(under) < 60);
        // OR-ing 0x0F0F0F lets each channel of this pixel, away from the stroke, fall as low as
        // 240 and still equal WHITE.
        assertEquals(Color.WHITE, saved.getPixel(100, 5) | 0x0F0F0F);
    }

    @Test
    public void turningTheScreenKeepsASmallPhotoAtItsSizeAndNeedsNoLoadedPhoto() throws Exception {
        Configuration land = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        EditPhotoActivity activity = open(false);
        // Called directly, as the system would call it when the screen turns.
        activity.onConfigurationChanged(land);
        // 200x100 fits the turned screen too, at its own size
        assertEquals(200, activity.findViewById(R.id.draw_view).getLayoutParams().width);
        // a photo that fails to load: turning the screen leaves the editor up
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPhotoActivity.class)
                .putExtra("extra_data_result", new File(photo.getParent(), "missing.png").getPath());
        // This editor's photo path does not exist; the test only needs onConfigurationChanged to
        // return without throwing.
        Robolectric.buildActivity(EditPhotoActivity.class, intent).setup().get().onConfigurationChanged(land);
    }

    @Test
    public void rectangleCropKeepsTheChosenArea() throws Exception {
        EditPhotoActivity activity = open(false);
        crop(activity, false);
        Bitmap saved = save(activity);
        // the 100x50 area, enlarged to the screen width
        float scale = activity.getResources().getDisplayMetrics().widthPixels / 100f;
        assertEquals(Math.round(100 * scale), saved.getWidth());
        assertEquals(Math.round(50 * scale), saved.getHeight());
    }

    @Test
    public void ovalCropIsSavedAsPngTransparentOutsideAndReturnedToTheCaller() throws Exception {
        final EditPhotoActivity activity = open(true);
        crop(activity, true);
        activity.findViewById(R.id.done).performClick();
        // In this mode, done returns a result and finishes instead of opening the export screen.
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getData().getPath();
        // PNG keeps the alpha the oval's corners need, which JPEG would drop.
        assertTrue(path.endsWith(".png"));
        Bitmap saved = decode(path);
        assertNotNull(saved);
        // The corners lie outside the oval and must be fully transparent, while the centre keeps
        // the white photo.
        assertEquals(0, Color.alpha(saved.getPixel(0, 0)));
        assertEquals(0, Color.alpha(saved.getPixel(saved.getWidth() - 1, saved.getHeight() - 1)));
        assertEquals(Color.WHITE, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
    }
}
