/*
 * Builds a JSONObject from text returned by ConfigFetcher.fetch, using six strings unpacked once
 * in the static initializer. The static block calls unpack twice on one array, the second call
 * starting at the slot where the first stopped, and decode XORs each character with a key that
 * repeats every seven characters. loadConfig then chooses the URL slot by its beta flag.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

public class ConfigLoader {

    /**
     * Slots 1, 3 and 5 are read by loadConfig; slots 0, 2 and 4 are copied into keyA, keyC and
     * keyB.
     */
    private static final String[] configKeys;

    private static final String keyB;
    private static final String keyA;
    private static final String keyC;

    static {
        String[] decoded = new String[6];
        // unpack returns the next free slot, so the second payload continues right after the first
        // one's runs.
        int count = unpack("", 41, decoded, 0);
        unpack("", 42, decoded, count);
        configKeys = decoded;
        keyB = configKeys[4];
        keyA = configKeys[0];
        keyC = configKeys[2];
    }

    // The packed text holds scrambled runs: the first run has the given length,
    // every following run is preceded by a character holding its length.
    private static int unpack(String packed, int firstLength, String[] out, int count) {
        if (packed.isEmpty()) { // empty payload: the entries stay empty strings
            java.util.Arrays.fill(out, count, out.length, "");
            return out.length;
        }
        int start = 0;
        int length = firstLength;
        while (true) {
            out[count++] = decode(packed.substring(start, start + length));
            int end = start + length;
            if (end >= packed.length()) {
                return count;
            }
            // With firstLength 41 the first run is characters 0 to 40; character 41 is read as the
            // next run's length L, so that run spans 42 to 41 + L.
            length = packed.charAt(end);
            start = end + 1;
        }
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] ^= keyAt(index);
        }
        // intern makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    private static int keyAt(int index) {
        // Indexes 2 and 4 fall to the default; for example, index 9 gives 9 % 7 = 2 and is XORed
        // with 12.
        switch (index % 7) {
            case 0:
                return 8;
            case 1:
                return 87;
            case 3:
                return 81;
            case 5:
                return 30;
            case 6:
                return 60;
            default:
                return 12;
        }
    }

    public static JSONObject loadConfig(Context context, boolean useBetaFeatures) {
        try {
            // Slot 1 is used when useBetaFeatures is true, slot 3 otherwise.
            String url = useBetaFeatures ? configKeys[1] : configKeys[3];
            String content = ConfigFetcher.fetch(context, url, configKeys[5], context.getPackageName());
            return content != null ? new JSONObject(content) : null;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

}
