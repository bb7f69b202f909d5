/*
 * Reads and writes strings in the default shared preferences; reads return the default on any
 * error, and writes go through apply, so they are saved asynchronously.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Values are stored as strings (callers write "true") and read back as strings or booleans.
 */
public class PreferenceUtils {

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String key, String defValue) {
        try {
            return getPrefs(context).getString(key, defValue);
        } catch (Throwable t) {
            return defValue;
        }
    }

    public static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        String value = getString(context, key, null);
        // Only a stored string is parsed, after trimming and ignoring case: "TRUE" gives true, and
        // any other text gives false.
        return value == null ? defValue : Boolean.parseBoolean(value.trim());
    }
}
