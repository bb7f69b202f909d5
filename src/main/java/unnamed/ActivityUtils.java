package unnamed;

import android.app.Activity;

/**
 * One check under the names its callers use: an activity that is null, finishing or destroyed
 * is gone.
 */
public class ActivityUtils {

    public static boolean isFinishing(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static boolean isActivityFinishing(Activity activity) {
        return isFinishing(activity);
    }

    public static boolean isActivityInvalid(Activity activity) {
        return isFinishing(activity);
    }

    public static boolean isFinished(Activity activity) {
        return isFinishing(activity);
    }

    public static boolean isDestroyed(Activity activity) {
        return isFinishing(activity);
    }

    public static boolean isActivityValid(Activity activity) {
        return !isFinishing(activity);
    }
}
