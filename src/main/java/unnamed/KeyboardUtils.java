/*
 * Shows or hides the soft keyboard for a given view through the input method service. Each call
 * does nothing on a null context or view, and prints any failure instead of throwing. The service
 * name comes from the two-entry strings table, which the static initializer fills with the same
 * chunked XOR decoding as in AppUtils.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
    public static void showKeyboard(final Context context, final View view) {
        if (context == null || view == null) return;
        try {
            // If getSystemService does not return an InputMethodManager, the null check skips the
            // call or the cast fails inside the try. Flag 1 is SHOW_IMPLICIT, so the keyboard may
            // not appear without an explicit user request.
            final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(strings[1]);
            if (inputMethodManager != null) inputMethodManager.showSoftInput(view, 1);
        } catch (Throwable ignore) {ignore.printStackTrace();}
    }

    public static void hideKeyboard(final Context context, final View view) {
        if (context == null || view == null) return;
        try {
            final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(strings[0]);
            // Hiding needs the view's window token. A view that is not attached yields a null
            // token, and the manager then has no window to act on.
            if (inputMethodManager != null) inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Throwable ignore) {ignore.printStackTrace();}
    }

    private static final String[] strings;

    // Decodes the string table used by this class.
    static {
        // Holds two slots, matching strings[0] and strings[1] above.
        String[] decoded = new String[2];
        int encodedLength = "".length();
        if (encodedLength == 0) { // empty payload: the table holds empty strings
            java.util.Arrays.fill(decoded, "");
            strings = decoded;
        } else {
        // Gives the first chunk's length. After each chunk, the char at its end position supplies
        // the next length.
        char chunkLength = '\f';
        int position = -1;
        int index = 0;
        outer: while (true) {
            int start = position + 1;
            char[] chars = "".substring(start, start + chunkLength)
                    .toCharArray();
            int charCount = chars.length;
            int charIndex;
            int needsDecode;
            if (charCount <= 1) {
                charIndex = 0;
                needsDecode = 1;
            } else {
                charIndex = 0;
                needsDecode = 0;
            }
            while (true) {
                if (needsDecode != 0) {
                    int keyIndex = charIndex;
                    while (true) {
                        char ch = chars[charIndex];
                        int key;
                        // The key is picked by position modulo 7, so the seven keys repeat along
                        // the chunk. XOR with the same key both encodes and decodes.
                        switch (keyIndex % 7) {
                            case 0:
                                key = 124;
                                break;
                            case 1:
                                key = 53;
                                break;
                            case 2:
                                key = 54;
                                break;
                            case 3:
                                key = 108;
                                break;
                            case 4:
                                key = 40;
                                break;
                            case 5:
                                key = 121;
                                break;
                            default:
                                key = 16;
                                break;
                        }
                        chars[charIndex] = (char) (ch ^ key);
                        keyIndex++;
                        if (charCount != 0) {
                            break;
                        }
                        charIndex = charCount;
                    }
                    charIndex = keyIndex;
                    needsDecode = 0;
                    continue;
                }
                // When every char is processed, the string is interned into the next slot.
                // Decoding stops once the position passes the end of the input.
                if (charCount <= charIndex) {
                    String value = new String(chars).intern();
                    int nextIndex = index + 1;
                    decoded[index] = value;
                    position = start + chunkLength;
                    if (position < encodedLength) {
                        chunkLength = "".charAt(position);
                        index = nextIndex;
                        break;
                    }
                    strings = decoded;
                    break outer;
                }
                needsDecode = 1;
            }
        }
        }
    }
}
