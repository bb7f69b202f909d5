// Stand-in for the ad library's request checks: no request is blocked.
package unnamed;

import android.app.Activity;

public class DeviceChecks {

    public static boolean isRequestBlocked(Activity activity) {
        return false;
    }
}
