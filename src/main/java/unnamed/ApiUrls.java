/*
 * Builds the action request URL and its cache key, both starting from the same BASE_URL.
 */
package unnamed;

import java.util.Locale;

public class ApiUrls {

    /**
     * Joined from two StringTable constants around a fixed segment; actionUrl and cacheKey both
     * depend on it.
     */
    private static final String BASE_URL = StringTable.encodedString0 + "recorder." + StringTable.encodedString1;

    /**
     * With actionId 5 and language "en" the result is BASE_URL +
     * "/api/action/?action_id=5&hl=en&version_code=9&pkg=com.elletor.videoeditor.screenrecorder".
     */
    public static String actionUrl(int actionId) {
        StringBuilder sb = new StringBuilder();
        sb.append(BASE_URL);
        sb.append("/api/action/");
        sb.append("?action_id");
        sb.append("=");
        sb.append(actionId);
        sb.append("&hl");
        sb.append("=");
        // The language is read at call time, while cacheKey ignores it, so one action maps to a
        // single cache key for every language.
        sb.append(Locale.getDefault().getLanguage());
        sb.append("&version_code");
        sb.append("=");
        sb.append(9);
        sb.append("&pkg");
        sb.append("=");
        sb.append("com.elletor.videoeditor.screenrecorder");

        return sb.toString();
    }

    /**
     * Returns StringUtils.hash of BASE_URL followed by actionId in decimal.
     */
    public static String cacheKey(int actionId) {
        return StringUtils.hash(BASE_URL + actionId);
    }

}
