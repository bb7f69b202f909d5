/*
 * Checks and records runtime permissions for a group of permission names. After a request result
 * arrives, recordPermissionResult stores a marker in default shared preferences, keyed by a hash
 * of the concatenated names. checkPermissions then uses that marker to tell "never asked" apart
 * from "asked and denied". Below API 23 nothing is stored and every check reports success.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;

public class PermissionUtils {
    private static String permissionKey(final String[] permissions) {
        // Concatenates the names in the given order, so the same permissions in a different order
        // give a different key.
        final StringBuilder builder = new StringBuilder("");
        for (String p : permissions) builder.append(p);
        return StringUtils.hash(builder.toString());
    }

    // True when a rationale should be shown for any permission, or when the permissions were never requested.
    public static boolean checkPermissions(Activity activity, String[] permissions) {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions.length > 0) {
            for (int i = 0, len = permissions.length; i < len; i++) {
                try {
                    // This holds the rationale flag, not the grant state. It stays true below API
                    // 23 or for an empty array, and keeps its last value if a call throws.
                    granted = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]);
                } catch (Throwable e) {
                    break;
                }
                if (granted) break;
            }
        }
        // For example, a denied request with no rationale shown and a stored marker returns false.
        return (granted || !isPermissionRequested(activity, permissions));
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later, an empty array counts as not granted. Below 23, any input, even
            // an empty array, returns true.
            if (permissions.length < 1) return false;
            try {
                for (int i = 0, len = permissions.length; i < len; i++) {
                    if (ActivityCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) return false;
                }
            } catch (Throwable ignore) {}
        }
        return true;
    }

    public static boolean onPermissionResult(Context context, String[] permissions, int[] grantResults) {
        return recordPermissionResult(context, permissions, grantResults);
    }

    public static boolean allGranted(final int[] grantResults) {
        // An empty result array counts as not granted. This happens when a permission request is
        // cancelled.
        if (grantResults.length < 1) return false;
        for (int g : grantResults)
            if (g != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    private static boolean isPermissionRequested(Context context, String[] permissions) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PreferenceManager.getDefaultSharedPreferences(context).contains(permissionKey(permissions));
    }

    public static boolean recordPermissionResult(Context context, String[] permissions, int[] grantResults) {
        // The marker is written before the results are checked, so a denied request still counts
        // as asked in later checkPermissions calls.
        markPermissionRequested(context, permissions);
        return allGranted(grantResults);
    }

    private static void markPermissionRequested(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only whether the key exists is read back, so the stored integer is just a marker.
            // apply writes asynchronously.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(permissionKey(permissions), 1).apply();
        }
    }
}
