/*
 * Turns a JSON response whose data field is an array of promo objects into a list of AppItem,
 * which CachedJsonLoader's fetch returns. A null root, a status other than 1 or a missing array
 * gives an empty list, not null.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromoListParser extends CachedJsonLoader {

    public PromoListParser(Context context, String jsonName) {
        super(context, jsonName);
    }

    @Override
    protected ArrayList<AppItem> parse(JSONObject json) {
        return parsePromoList(json);
    }

    protected ArrayList<AppItem> parsePromoList(JSONObject rootJson) {
        ArrayList<AppItem> promoList = new ArrayList<>();
        if (rootJson != null) {
            if (rootJson.optInt("status") == 1) {
                JSONArray dataArray = rootJson.optJSONArray("data");
                if (dataArray != null) {
                    // Entries that are not JSON objects are skipped, so the list can be shorter
                    // than the array; the item order is kept.
                    for (int index = 0; index < dataArray.length(); ++index) {
                        JSONObject itemJson = dataArray.optJSONObject(index);
                        if (itemJson != null) {
                            // Uses the same argument order as the promo blocks in AdConfigParser,
                            // with each key defaulting to an empty string.
                            promoList.add(new AppItem(
                                    itemJson.optString("icon", ""),
                                    itemJson.optString("title", ""),
                                    itemJson.optString("sponsored", ""),
                                    itemJson.optString("body", ""),
                                    itemJson.optString("cover", ""),
                                    itemJson.optString("url", ""),
                                    itemJson.optString("pkg", ""))
                            );
                        }
                        ;
                    }
                    ;
                }
                ;
            }
            ;
        }
        ;
        return promoList;
    }

}
