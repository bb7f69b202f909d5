// Stand-in for the ad library's template renderer (the app's AdLoader statics): there is no
// template ad to draw, so the container is left as it is.
package unnamed;

import android.app.Activity;
import android.view.ViewGroup;

public class AdRenderer {

    public static void renderBanner(Activity activity, ViewGroup container, boolean shimmer, AdPlacement placement, AdSize size) {
    }

    public static void renderNativeLarge(Activity activity, ViewGroup container, boolean shimmer, AdPlacement placement, AdSize size) {
    }

    public static void renderNative(Activity activity, ViewGroup container, boolean shimmer, AdPlacement placement, AdSize size) {
    }
}
