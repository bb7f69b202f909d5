/*
 * Picks a grid's column count from the orientation held in a Configuration.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;

/** Grid columns by orientation. */
public class GridSpanHelper {
    private final int landscapeSpan;
    private final int portraitSpan;

    public GridSpanHelper(int landscapeSpan, int portraitSpan) {
        this.landscapeSpan = landscapeSpan;
        this.portraitSpan = portraitSpan;
    }

    public int getSpanCount(Context context) {
        return getSpanCountFor(context, context.getResources().getConfiguration());
    }

    /**
     * Only landscape gets landscapeSpan; portrait, square and undefined orientations all get
     * portraitSpan.
     */
    public int getSpanCountFor(Context context, Configuration config) {
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE ? landscapeSpan : portraitSpan;
    }
}
