/*
 * Converts dp values to whole pixels using a context's display metrics, and reports the
 * orientation; every Context overload ends in dpToPx(float, DisplayMetrics).
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * dp to pixel conversions and display facts. toPx and toPixels are the same as dpToPx.
 */
public class DimensionUtils {

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int dpToPx(float dp, DisplayMetrics metrics) {
        // applyDimension multiplies by the density and the cast drops the fraction, so 1.5 dp at
        // density 2.75 gives 4.125, which becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static int dpToPx(Context context, float dp) {
        return dpToPx(dp, getDisplayMetrics(context));
    }

    public static int toPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int toPixels(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
