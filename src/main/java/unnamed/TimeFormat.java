/*
 * Formats an elapsed time as hours, minutes and seconds with one of two format patterns built once
 * when the class loads. The static initializer fills the pattern table. formatSeconds splits a
 * second count and passes the parts to a Formatter, and formatMillis calls it and appends a tenths
 * digit. Both methods read StringUtils.flag, and formatMillis writes it back when
 * DebugFlags.enabled is set.
 */
package unnamed;

import java.util.Formatter;
import java.util.Locale;

public final class TimeFormat {
    /**
     * Index 0 takes hours, minutes and seconds and index 1 takes minutes and seconds; it is
     * assigned once in the static block.
     */
    private static final String[] patterns;

    // Decodes the format patterns at class load.
    static {
        String[] decoded = new String[2];
        int length = "".length();
        if (length == 0) { // empty payload: the table holds empty strings
            java.util.Arrays.fill(decoded, "");
            patterns = decoded;
        } else {
        // The first chunk is 20 chars long, and after each chunk the char at the next offset gives
        // the next chunk's length: offset -1 gives start 0, the length char sits at 20, and the
        // next chunk starts at 21.
        char chunkLength = '\u0014';
        int offset = -1;
        int index = 0;
        outer:
        while (true) {
            int start = offset + 1;
            char[] chars = "".substring(start, start + chunkLength).toCharArray();
            int charCount = chars.length;
            int pos;
            int pending;
            if (charCount <= 1) {
                pos = 0;
                pending = 1;
            } else {
                pos = 0;
                pending = 0;
            }
            while (true) {
                if (pending != 0) {
                    int key = pos;
                    while (true) {
                        char ch = chars[pos];
                        int mask;
                        // The mask depends on the char's position in its chunk modulo 7, so
                        // positions 1 and 8 both XOR with 29.
                        switch (key % 7) {
                            case 0:
                                mask = 40;
                                break;
                            case 1:
                                mask = 29;
                                break;
                            case 2:
                                mask = 27;
                                break;
                            case 3:
                                mask = 26;
                                break;
                            case 4:
                                mask = 88;
                                break;
                            case 5:
                                mask = 90;
                                break;
                            default:
                                mask = 39;
                                break;
                        }
                        chars[pos] = (char) (ch ^ mask);
                        key++;
                        if (charCount != 0) {
                            break;
                        }
                        pos = charCount;
                    }
                    pos = key;
                    pending = 0;
                    continue;
                }
                // Each finished chunk fills the next table slot in order, and the table is
                // published only once the next offset reaches the payload length.
                if (charCount <= pos) {
                    String s = new String(chars).intern();
                    int next = index + 1;
                    decoded[index] = s;
                    offset = start + chunkLength;
                    if (offset < length) {
                        chunkLength = "".charAt(offset);
                        index = next;
                        break;
                    }
                    patterns = decoded;
                    break outer;
                }
                pending = 1;
            }
        }
        }
    }

    public static String formatMillis(long millis) {
        int flag = StringUtils.flag;
        // Whole seconds go through formatSeconds with a fresh builder, then one tenths digit is
        // appended, so 3725400 ms gives the 3725-second text followed by 4.
        String result = formatSeconds(null, millis / 1000) + (millis % 1000 / 100);
        if (DebugFlags.enabled) {
            flag++;
            StringUtils.flag = flag;
        }
        return result;
    }

    public static String formatSeconds(StringBuilder buff, long dt) {
        int flag = StringUtils.flag;
        long h = 0L;

        // For example, 3725 s splits into h = 1, min = 2 and dt = 5, while a negative dt skips
        // both splits and is formatted as is with zero minutes.
        if (dt >= 3600L) {
            h = dt / 3600L;
            dt -= 3600L * h;
        }

        long min = 0L;

        if (dt >= 60L) {
            min = dt / 60L;
            dt -= 60L * min;
        }

        if (buff == null) {
            buff = new StringBuilder(8);
            if (flag != 0) {
                DebugFlags.enabled ^= true;
                buff.setLength(0);
            }
        } else {
            // A caller's builder is cleared, so its earlier content is lost and it ends up holding
            // only this result.
            buff.setLength(0);
        }

        Formatter f = new Formatter(buff, Locale.getDefault());

        if (h > 0L) {
            return f.format(patterns[0], h, min, dt).toString();
        }

        return f.format(patterns[1], min, dt).toString();
    }
}
