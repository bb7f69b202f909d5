/*
 * Loosens the process-wide StrictMode VM policy on API 24 and later. A public no-argument
 * StrictMode method, named by entry 5 of the class's string table, is invoked by reflection. The
 * VM policy is replaced with an empty one when that call throws, or when StringUtils.flag is
 * nonzero.
 */
package unnamed;

import android.os.Build;
import android.os.StrictMode;

public class StrictModeUtils {

    /**
     * Filled once by the static initializer below; relaxVmPolicy reads only index 5 of its six
     * entries.
     */
    private static final String[] strings;

    public static void relaxVmPolicy() {
        int flag = StringUtils.flag;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // getMethod finds only public methods with no parameters; an unknown name throws
                // NoSuchMethodException, which the catch turns into a policy reset.
                java.lang.reflect.Method m = StrictMode.class.getMethod(strings[5]);
                if(m != null){
                    m.setAccessible(true);
                    // A null receiver works only for a static method; an instance method would
                    // throw NullPointerException and land in the catch.
                    m.invoke(null);
                    // With the flag at zero a successful call ends here; any other flag value also
                    // runs resetVmPolicy afterwards.
                    if (flag == 0) {
                        return;
                    }
                }
                resetVmPolicy();
            } catch (Throwable t) {
                resetVmPolicy();
            }
        }
    }

    public static void resetVmPolicy() {
        try {
            // A Builder with no detect or penalty options yields a VM policy that checks nothing,
            // replacing the active policy for the whole process.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        } catch(Throwable ignored) {
        }
    }

    // Decodes the string table used by this class.
    static {
        String[] strs = new String[6];
        String str = "";
        int len = "".length();
        if (len == 0) { // empty payload: the table holds empty strings
            java.util.Arrays.fill(strs, "");
            strings = strs;
        } else {
        char partLength = '\b';
        int index = 0;
        int end = -1;
        boolean secondPart = false;
        // Each part is XORed with a seven-key cycle chosen by position, and the char after a part
        // gives the next part's length; after the first payload, a second one is read starting
        // with length 17.
        while(true) {
            int start = end + 1;
            char[] chars = str.substring(start, start + partLength).toCharArray();
            int pos = 0;
            do {
                int key;
                switch (pos % 7) {
                    case 0:
                        key = 6;
                        break;
                    case 1:
                        key = 75;
                        break;
                    case 2:
                        key = 23;
                        break;
                    case 3:
                        key = 111;
                        break;
                    case 4:
                        key = 107;
                        break;
                    case 5:
                        key = 88;
                        break;
                    default:
                        key = 95;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            } while (pos < chars.length);
            strs[index++] = new String(chars).intern();
            end = start + partLength;
            if (end < len) {
                partLength = str.charAt(end);
                continue;
            }
            if (secondPart) {
                strings = strs;
                break;
            }
            str = "";
            len = "".length();
            end = -1;
            partLength = '\u0011';
            secondPart = true;
        }
        }
    }

}
