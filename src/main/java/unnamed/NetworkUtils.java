/*
 * Checks for an active, connected network and whether an activity is still usable; all three
 * activity checks defer to ActivityUtils.isFinishing.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null ConnectivityManager, no active network or any thrown error all count as
            // offline.
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Throwable t) {
            return false;
        }
    }

    /** True when the activity is null, finishing or destroyed. */
    public static boolean isUnavailable(Activity activity) {
        return ActivityUtils.isFinishing(activity);
    }

    public static boolean isActivityGone(Activity activity) {
        return ActivityUtils.isFinishing(activity);
    }

    /**
     * The inverse of isActivityGone.
     */
    public static boolean isActivityAlive(Activity activity) {
        return !ActivityUtils.isFinishing(activity);
    }
}
