// Stand-in for the ad library's user tier checks: premium users are ad free; the last consent
// version shown is kept in the default preferences.
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

public class AdTierChecker {

    public static boolean isAdFree(Context context) {
        return PremiumPreferences.isPremium(context);
    }

    public static int getStoredVersion(Context context, int defaultVersion) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("ad_consent_version", defaultVersion);
    }

    public static void storeVersion(Context context, int version) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ad_consent_version", version).apply();
    }
}
