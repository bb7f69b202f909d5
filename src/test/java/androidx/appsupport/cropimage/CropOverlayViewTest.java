/*
 * Drives CropOverlayView over a 200x100 image with synthetic touches, then checks the crop rect
 * after a corner drag and after switching to a fixed 1:1 ratio.
 */
package androidx.appsupport.cropimage;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CropOverlayViewTest {
    /**
     * Each event goes straight to onTouchEvent, with down time and event time both 0.
     */
    private static void touch(CropOverlayView view, int action, float x, float y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void draggedCornerSetsTheCropRectAndFixedRatioKeepsItSquare() {
        CropOverlayView view = new CropOverlayView(RuntimeEnvironment.getApplication());
        CropImageOptions options = new CropImageOptions();
        options.k = 0;
        view.setInitialAttributeValues(options);
        // Four corner points (0,0), (200,0), (200,100), (0,100), which bound a 200x100 area.
        view.setBounds(new float[]{0f, 0f, 200f, 0f, 200f, 100f, 0f, 100f}, 200, 100);
        view.setMaxCropResultSize(200, 100);
        view.setCropWindowLimits(200, 100, 1f, 1f);

        // The touch at (199,99) grabs the bottom-right corner. Moving by (-50,-20) gives
        // 200−50=150 and 100−20=80.
        touch(view, MotionEvent.ACTION_DOWN, 199, 99);
        touch(view, MotionEvent.ACTION_MOVE, 149, 79);
        touch(view, MotionEvent.ACTION_UP, 149, 79);
        assertEquals(new Rect(0, 0, 150, 80), view.getCropRect());

        view.setFixedAspectRatio(true);
        // The 150x80 rect becomes an 80x80 square around its centre x of 75: 75−40=35 and
        // 75+40=115.
        assertEquals(new Rect(35, 0, 115, 80), view.getCropRect());
        // the right edge dragged out: the square grows down to the bounds and stops there
        touch(view, MotionEvent.ACTION_DOWN, 115, 40);
        // Dragging the right edge 80 px wants a 160 square, but the height caps it at 100, giving
        // 35..135 by 0..100.
        touch(view, MotionEvent.ACTION_MOVE, 195, 40);
        touch(view, MotionEvent.ACTION_UP, 195, 40);
        assertEquals(new Rect(35, 0, 135, 100), view.getCropRect());
    }
}
