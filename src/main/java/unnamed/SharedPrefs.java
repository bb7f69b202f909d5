package unnamed;

import android.content.Context;

/**
 * The ad library's name for the same string-backed preferences as PreferenceUtils.
 */
public class SharedPrefs {

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return PreferenceUtils.getBoolean(context, key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        PreferenceUtils.putString(context, key, value);
    }
}
