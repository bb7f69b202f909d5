// Stand-in for the ad library's remote ad settings. No ad server is reached, so ads and banner
// templates stay off; consent is asked of the consent stand-in, which answers "not required".
package unnamed;

public class AdConfig {

    public static boolean enabled = false;

    public static long expiresAt = 0;

    public static boolean bannerEnabled = false;

    public static long adTimeout = 0;

    public static int consentVersion = 0;

    public static String adUnitId = "";

    public static boolean isConsentEnabled() {
        return true;
    }
}
