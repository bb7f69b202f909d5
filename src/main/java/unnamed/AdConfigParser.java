/*
 * Builds a LayoutProfile from the config JSON that CachedJsonLoader either downloads or reads back
 * from its cache. The loader's fetch calls parse, which hands the root object to parseAdConfig.
 * That method checks status, then reads data.app into AppSettings and each promo block into its
 * own AppItem slot. Every level is optional: a null root, a status other than 1 or a missing data
 * object returns a LayoutProfile with nothing set, not null. A missing app or promo object leaves
 * only its own part unset.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

/**
 * Extends the raw CachedJsonLoader type, so fetch returns Object here and callers must cast its
 * result to LayoutProfile.
 */
public class AdConfigParser extends CachedJsonLoader {

    /**
     * Both arguments must be non-null by the time fetch runs, since the loader checks them there
     * and throws NullPointerException; jsonName names the cache entry that is read and written.
     */
    public AdConfigParser(final Context context, final String jsonName) {
        super(context, jsonName);
    }

    @Override
    protected LayoutProfile parse(JSONObject json) {
        // Receives either freshly downloaded JSON or the cached copy; parseAdConfig also accepts
        // null and then returns an empty profile.
        return parseAdConfig(json);
    }

    protected LayoutProfile parseAdConfig(JSONObject rootJson) {
        LayoutProfile layoutProfile = new LayoutProfile();
        if (rootJson != null) {
            // optInt reads a missing or non-numeric status as 0, so such JSON takes the same path
            // as a failed status and yields an empty profile.
            if (rootJson.optInt("status") == 1) {
                JSONObject dataJson = rootJson.optJSONObject("data");
                if (dataJson != null) {
                    JSONObject appJson = dataJson.optJSONObject("app");
                    if (appJson != null) {
                        AppSettings settings = new AppSettings();
                        // JSON keys and AppSettings setters are paired by position, not by name, so
                        // keep each key with its setter. Defaults are request_ttl 600000 and
                        // promo_ttl 30 * 60000 = 1800000. Other absent values read as 0, false or
                        // "".
                        settings.setRequestTtl(appJson.optInt("request_ttl", 600000));
                        settings.setPromoTtl(appJson.optInt("promo_ttl", 30 * 60000));
                        settings.setForceUpdate(appJson.optBoolean("force_update"));
                        settings.setVersionCode(appJson.optInt("version_code"));
                        settings.setPackageName(appJson.optString("pkg"));
                        settings.setTitle(appJson.optString("title"));
                        settings.setMessage(appJson.optString("message"));
                        settings.setUrl(appJson.optString("url"));
                        settings.setEnabled(appJson.optBoolean("force_purchase"));
                        // Settings are attached only when an app object exists; without one, the
                        // profile's settings stay as LayoutProfile's constructor left them.
                        layoutProfile.setSettings(settings);
                    }
                    // Each promo block fills its own slot: promo_launch, promo_exit, promo_video and
                    // promo_photo.
                    JSONObject promoJson = dataJson.optJSONObject("promo_launch");
                    if (promoJson != null) {
                        // AppItem arguments go in the order icon, title, sponsored, body, cover,
                        // url, pkg, each defaulting to an empty string. The other three blocks
                        // here and PromoListParser use the same order, so a change to AppItem's
                        // parameters must be made in all of them.
                        layoutProfile.setLaunchPromo(new AppItem(
                                promoJson.optString("icon", ""),
                                promoJson.optString("title", ""),
                                promoJson.optString("sponsored", ""),
                                promoJson.optString("body", ""),
                                promoJson.optString("cover", ""),
                                promoJson.optString("url", ""),
                                promoJson.optString("pkg", ""))
                        );
                    }
                    promoJson = dataJson.optJSONObject("promo_exit");
                    if (promoJson != null) {
                        layoutProfile.setExitPromo(new AppItem(
                                promoJson.optString("icon", ""),
                                promoJson.optString("title", ""),
                                promoJson.optString("sponsored", ""),
                                promoJson.optString("body", ""),
                                promoJson.optString("cover", ""),
                                promoJson.optString("url", ""),
                                promoJson.optString("pkg", ""))
                        );
                    }
                    promoJson = dataJson.optJSONObject("promo_video");
                    if (promoJson != null) {
                        layoutProfile.setVideoPromo(new AppItem(
                                promoJson.optString("icon", ""),
                                promoJson.optString("title", ""),
                                promoJson.optString("sponsored", ""),
                                promoJson.optString("body", ""),
                                promoJson.optString("cover", ""),
                                promoJson.optString("url", ""),
                                promoJson.optString("pkg", ""))
                        );
                    }
                    promoJson = dataJson.optJSONObject("promo_photo");
                    if (promoJson != null) {
                        layoutProfile.setPhotoPromo(new AppItem(
                                promoJson.optString("icon", ""),
                                promoJson.optString("title", ""),
                                promoJson.optString("sponsored", ""),
                                promoJson.optString("body", ""),
                                promoJson.optString("cover", ""),
                                promoJson.optString("url", ""),
                                promoJson.optString("pkg", ""))
                        );
                    }
                }
                ;
            }
            ;
        }
        ;
        return layoutProfile;
    }
}
