// Stand-in for the ad library's device info: first install = install time equals last update time;
// no skip-ad flag and no device exclusion without the ad server.
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;

public class DeviceInfo {

    public static final DeviceInfo INSTANCE = new DeviceInfo();

    public boolean isFirstInstall(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.firstInstallTime == info.lastUpdateTime;
        } catch (Throwable e) {
            return false;
        }
    }

    public boolean isSkipAd() {
        return false;
    }

    public static class Support {

        public static boolean isSupported() {
            return false;
        }
    }
}
