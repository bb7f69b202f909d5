/*
 * Parses a text once, in the constructor, into a map of trimmed keys and values: first as a JSON
 * object, or on failure as key=value parts split by a separator. Typed reads fall back to
 * defaults, and clear() drops both the source and the map.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class KeyValueConfig {
    public static boolean debugFlag = false;
    private static final String separator;
    /**
     * A ConcurrentHashMap, which rejects null keys and values; parse only puts trimmed non-null
     * strings.
     */
    private Map<String, String> values = new ConcurrentHashMap<>();
    private String source;

    static {
        // Built once at class load: each char of the literal is XORed with keyAt of its position,
        // which repeats every seven chars.
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] ^= keyAt(index);
        }
        separator = new String(chars).intern();
    }

    private static int keyAt(int index) {
        switch (index % 7) {
            case 0:
                return 33;
            case 1:
                return 81;
            case 2:
                return 37;
            case 3:
                return 102;
            case 4:
                return 7;
            case 5:
                return 64;
            default:
                return 91;
        }
    }

    public KeyValueConfig(String source) {
        boolean flag = debugFlag;
        this.source = source;
        parse();
        if (flag) {
            DebugFlags.enabled ^= true;
        }
    }

    // Reads the source as a JSON object, falling back to separated key=value pairs.
    private void parse() {
        boolean flag = debugFlag;
        if (!StringUtils.isBlank(source)) {
            try {
                // Any parse failure, such as text that is not a JSON object, lands in the catch
                // and switches to the key=value form.
                JSONObject jsonObject = new JSONObject(source);
                Iterator<String> keys = jsonObject.keys();
                if (!flag && !keys.hasNext()) {
                    return;
                }
                do {
                    String key = keys.next().trim();
                    String value = jsonObject.optString(key, "").trim();
                    values.put(key, value);
                } while (keys.hasNext());
            } catch (Throwable e) {
                String[] parts = source.split(separator);
                int index = 0;
                if (!flag && index >= parts.length) {
                    return;
                }
                do {
                    // The limit of 2 splits at the first '=' only, so "x=a=b" gives key "x" and
                    // value "a=b"; a part without '=' is skipped, and a later duplicate key
                    // overwrites an earlier one.
                    String[] keyValue = parts[index].split("=", 2);
                    if (keyValue.length == 2) {
                        String key = keyValue[0].trim();
                        String value = keyValue[1].trim();
                        values.put(key, value);
                    }
                } while (++index < parts.length);
            }
        }
    }

    public int getInt(String key, int defaultValue) {
        return ParseUtils.parseIntOr(getString(key, null), defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return ParseUtils.parseLongOr(getString(key, null), defaultValue);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        // values is null after clear(), so this check keeps reads working and returns the default.
        if (key != null && values != null && values.containsKey(key)) {
            return values.get(key);
        }
        return defaultValue;
    }

    public boolean isEmpty() {
        return values == null || values.isEmpty();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return ParseUtils.parseBooleanOr(getString(key, null), defaultValue);
    }

    /**
     * Returns the live map, not a copy; changes made through it reach this config, and it is null
     * after clear().
     */
    public Map<String, String> getValues() {
        return values;
    }

    public void clear() {
        boolean flag = debugFlag;
        source = null;
        values.clear();
        values = null;
        if (DebugFlags.enabled) {
            debugFlag = !flag;
        }
    }
}
