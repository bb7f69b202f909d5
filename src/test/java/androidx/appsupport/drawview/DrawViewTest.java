/*
 * Draws one horizontal stroke in blue on a 100x100 DrawView with native graphics, then reads
 * pixels of the exported bitmap on and off the stroke.
 */
package androidx.appsupport.drawview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawViewTest {
    @Test
    public void strokeLandsInTheChosenColourAndUndoRemovesIt() {
        DrawView view = new DrawView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 100, 100);
        view.setColor(Color.BLUE);
        view.setStrokeWidth(10f);
        // The stroke runs along y=50 from x 10 to 90. With width 10, (50,50) lies on it, while
        // (50,20), 30 px away, stays transparent.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 50, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 50, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 50, 0));

        Bitmap result = view.getBitmap();
        assertEquals(Color.BLUE, result.getPixel(50, 50));
        assertEquals(Color.TRANSPARENT, result.getPixel(50, 20));
        view.a();
        assertTrue(view.b());
    }
}
