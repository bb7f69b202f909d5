package unnamed;

import android.content.Context;

import org.json.JSONObject;

/**
 * Fetches JSON over the network at most once per TTL, keeps the last good response under jsonName
 * and turns it into T via parse.
 */
public abstract class CachedJsonLoader<T> {

    private Context context;
    private String jsonName;

    CachedJsonLoader(Context context, String jsonName) {
        this.context = context;
        this.jsonName = jsonName;
    }

    public T fetch(String url) {
        return fetch(url, false);
    }

    /**
     * Example: the cache was written 5 minutes ago and the TTL is 600000 ms. Since 300000 <
     * 600000, the cache is used. With no stored TTL the default 0 makes any cached copy count as
     * stale.
     */
    public T fetch(String url, boolean cacheOnly) {
        validateArgs();

        long diffTimestamp = 0;
        long lastTimestamp = JsonCache.getCacheTimestamp(context, jsonName);
        if (lastTimestamp > 0) {
            diffTimestamp = System.currentTimeMillis() - lastTimestamp;
        }
        ;

        long requestTtl = RequestTtlPrefs.getRequestTtl(context, 0);

        // 1. Кэш пуст или его TTL истёк - нужен сетевой запрос
        boolean needFetch = (lastTimestamp <= 0) || (diffTimestamp >= requestTtl);
        boolean hasNetwork = NetworkUtils.isNetworkAvailable(context);

        // 2. Запрошено чтение только из кэша
        if (cacheOnly) {
            needFetch = false;
        }
        ;
        // 3. Нет сети - отдаём данные из кэша
        if (!hasNetwork) {
            needFetch = false;
        }
        ;
        // 4. Устройство онлайн - делаем сетевой запрос за новыми данными и сохраняем
        if (needFetch && hasNetwork) {
            // Если не вышла ошибка сети
            JSONObject rootJson = JsonCache.fetchJson(url);
            // Only a response with status 1 is cached and returned. A failed request or any other
            // status falls back to the cached copy.
            if (rootJson != null) {
                // И состояние запроса успешное
                if (rootJson.optInt("status") == 1) {
                    // Сохраним данные json
                    cacheJson(rootJson);
                    // А после парсим и возвращаем полученные из интернета
                    return parse(rootJson);
                }
                ;
            }
            ;
        }
        ;

        // 5. Во всех остальных случаях отдаём данные из кэша
        return parse(JsonCache.loadJsonFromCache(context, jsonName));
    }

    protected abstract T parse(JSONObject json);

    protected void saveToCache(String data) {
        if (context != null && data != null && jsonName != null) {
            JsonCache.writeCache(context, data, jsonName);
        }
        ;
    }

    protected void cacheJson(JSONObject json) {
        if (json != null) {
            saveToCache(json.toString());
        }
        ;
    }

    private void validateArgs() {
        if (jsonName == null || context == null) {
            throw new NullPointerException("jsonName or context must be not null");
        }
        ;
    }

}
