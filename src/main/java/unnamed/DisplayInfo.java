package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

/**
 * Sizes of the default display and of the video recorded from it. The video's short side is the
 * pref_resolution height ("720P" gives 720), at most the display's short side; the long side
 * keeps the display's aspect ratio. Both are even, as encoders need.
 */
public class DisplayInfo {

    public static Display getDefaultDisplay(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    /**
     * The full display size, system bars included, in the current orientation.
     */
    private static Point getRealSize(Context context) {
        Point size = new Point();
        getDefaultDisplay(context).getRealSize(size);
        return size;
    }

    /**
     * For example, "720P" on a 1080×2340 display gives 720, and "1080P" on a 720×1280 display
     * gives 720.
     */
    public static int getVideoWidth(Context context) {
        Point size = getRealSize(context);
        int shortSide = Math.min(size.x, size.y);
        return Math.min(RecordPrefs.getResolutionHeight(context), shortSide) & ~1;
    }

    /**
     * For example, width 720 on a 1080×2340 display gives 1560.
     */
    public static int getVideoHeight(Context context, int width) {
        Point size = getRealSize(context);
        int shortSide = Math.min(size.x, size.y);
        int longSide = Math.max(size.x, size.y);
        return (int) ((long) width * longSide / shortSide) & ~1;
    }

    public static int getPixelCount(Context context) {
        int width = getVideoWidth(context);
        return width * getVideoHeight(context, width);
    }
}
