package unnamed;

/**
 * Constants of the settings tab and the playback capture screen. The maker's "more apps" store
 * name and privacy policy address are not in the code: they stay empty, so those buttons open
 * nothing.
 */
public class AppConstants {
    /** Suffix that AppUtils.openUrlWithFallback puts after its store prefix. */
    public static final String MORE_APPS_URL = "";
    public static final String PRIVACY_POLICY_URL = "";
    /** Delay between ads handed (negated) to the back path's interstitial check, as the other viewers' 0. */
    public static final int BACK_AD_DELAY = 0;
}
