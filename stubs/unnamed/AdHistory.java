// Stand-in for the ad library's shown-ad history: no ad is ever shown here.
package unnamed;

import android.content.Context;

public class AdHistory {

    public static boolean hasShownAd(Context context) {
        return false;
    }
}
