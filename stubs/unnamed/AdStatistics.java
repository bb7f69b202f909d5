// Stand-in for the ad library's statistics: the events are written to logcat only.
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AdStatistics {

    public static void logEvent(Context context, String event) {
        Log.d("AdStatistics", event);
    }

    public static void logEventWithBundle(Context context, String event, Bundle bundle) {
        Log.d("AdStatistics", event + " " + bundle);
    }

    public static void logAdResult(Context context, String network) {
        Log.d("AdStatistics", "ad_result " + network);
    }

    public static void logEmptyResult(Context context) {
        Log.d("AdStatistics", "ad_result none");
    }
}
