/*
 * Reads and writes the request TTL in the default shared preferences under key_request_ttl. A null
 * context returns the default, or false, without touching storage.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

public class RequestTtlPrefs {

    public static long getRequestTtl(Context context, long defaultValue) {
        if (context != null) {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("key_request_ttl", defaultValue);
        }
        ;
        return defaultValue;
    }

    public static boolean setRequestTtl(Context context, long value) {
        if (context != null) {
            // commit writes synchronously and returns whether the write succeeded.
            return PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("key_request_ttl", value).commit();
        }
        ;
        return false;
    }

}
