/*
 * Parses trimmed text to an int or a float. Null, empty or unparsable text returns the default,
 * and parse errors are printed and dropped.
 */
package unnamed;

final class NumberParser {
    static int parseIntOrDefault(String value, final int defaultValue) {
        int result = defaultValue;
        if (value != null && value.length() > 0)
            try {
                // Text of only spaces trims to empty, fails to parse and yields the default.
                result = Integer.parseInt(value.trim());
            } catch (Throwable t) {
                t.printStackTrace();
            }
        return result;
    }

    static float parseFloatOrDefault(String value, final float defaultValue) {
        float result = defaultValue;
        if (value != null && value.length() > 0)
            try {
                result = Float.parseFloat(value.trim());
            } catch (Throwable t) {
                t.printStackTrace();
            }
        return result;
    }
}
