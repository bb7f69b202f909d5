/*
 * Converts a percentage into a value in a range, and parses strings into numbers or booleans,
 * returning the caller's default when the input is null, empty or unparsable.
 */
package unnamed;

public class ParseUtils {
    public static float percentToValue(final float percent, final float min, final float max) {
        // Example: 25 percent of min 10 and max 50 gives (50 - 10) * 25 / 100 + 10 = 20. Values
        // outside 0 to 100 are not clamped.
        return ((max - min) * percent / 100f) + min;
    }

    public static int parseIntOr(String value, int defValue) {
        // Only null and the empty string skip parsing. A blank string like "  " trims to "" and
        // fails to parse, which also returns the default.
        if (value != null && value.length() > 0) {
            try {
                defValue = Integer.parseInt(value.trim());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return defValue;
    }

    public static long parseLongOr(String value, long defValue) {
        if (value != null && value.length() > 0){
            try{
                defValue = Long.parseLong(value.trim());
            }catch(Throwable e){
                e.printStackTrace();
            }
        }
        return defValue;
    }

    public static boolean parseBooleanOr(String value, boolean defValue) {
        if (value != null && value.length() > 0) {
            try {
                // Boolean.parseBoolean never throws: it is true only for "true" in any case. So
                // "yes" gives false, not the default.
                defValue = Boolean.parseBoolean(value.trim());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return defValue;
    }
}
