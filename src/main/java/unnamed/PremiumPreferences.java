package unnamed;

import android.content.Context;

/**
 * The premium (no ads) flag, set by the billing screen from the store's answer.
 */
public class PremiumPreferences {

    private static final String KEY_PREMIUM = "pref_premium";

    public static boolean isPremium(Context context) {
        return context.getSharedPreferences("premium_preferences", Context.MODE_PRIVATE)
                .getBoolean(KEY_PREMIUM, false);
    }

    public static void setPremium(Context context, boolean premium) {
        context.getSharedPreferences("premium_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_PREMIUM, premium).apply();
    }
}
