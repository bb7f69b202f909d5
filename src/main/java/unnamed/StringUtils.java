package unnamed;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.util.Locale;

public class StringUtils {

    public static String formatFileSize(long sizeBytes) {
        if(sizeBytes < 0) {
            return strings[2];
        } else if(sizeBytes >= 0 && sizeBytes < 1024) {
            return sizeBytes + strings[3];
        }
        int exp = (63 - Long.numberOfLeadingZeros(sizeBytes)) / 10;

        return String.format(
                Locale.getDefault(),
                strings[0],
                (double) sizeBytes / (1L << (exp * 10)),
                // An empty table (no payload) has no unit letters: its empty entry is passed as is.
                strings[6].isEmpty() ? strings[6] : strings[6].charAt(exp)
        );
    }

    public static int flag;

    public static String readStream(InputStream inputStream, int bufferSize) {
        int b = flag;
        char[] buffer = new char[bufferSize];
        StringBuilder sb = new StringBuilder();
        Reader reader = null;
        try {
            reader = new InputStreamReader(inputStream, strings[7]);
            int chars = reader.read(buffer);
            if (b != 0 || chars != -1) {
                do {
                    sb.append(buffer, 0, chars);
                    chars = reader.read(buffer);
                } while (chars != -1);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(reader);
            IoUtils.closeQuietly(inputStream);
        }
        return sb.toString();
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean startsWith(String str, String start) {
        return str != null && start != null && str.startsWith(start);
    }

    public static boolean anyBlank(String ...values) {
        if(values != null && values.length > 0) {
            for(String s : values) {
                if(StringUtils.isBlank(s)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return android.text.Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return android.text.Html.fromHtml(html);
        }
    }

    public static boolean endsWith(String str, String suffix) {
        return str != null && suffix != null && str.endsWith(suffix);
    }

    public static boolean allNotBlank(String ...values) {
        if(values != null && values.length > 0) {
            for (String s : values) {
                if (StringUtils.isBlank(s)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static String hash(final String s) {
        if(isBlank(s)) {
            throw new NullPointerException(strings[9]);
        }
        int counter = 3;
        while(counter > 0) {
            try {
                java.security.MessageDigest digest = java.security.MessageDigest.getInstance(strings[8]);
                digest.update(s.getBytes(strings[7]));
                return String.format(strings[1], new BigInteger(1, digest.digest()));
            } catch (Throwable ignored) {
                counter--;
            }
        }
        return String.valueOf(s.hashCode());
    }

    public static boolean isEqual(String str1, String str2) {
        return str1 != null && str2 != null && str1.equals(str2);
    }

    public static boolean isEqualIgnoreCase(String str1, String str2) {
        return str1 != null && str2 != null && str1.equalsIgnoreCase(str2);
    }

    private static final String[] strings;

    // Decodes the string table used by this class.
    static {
        String[] strs = new String[10];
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
        while(true) {
            int start = end + 1;
            char[] chars = str.substring(start, start + partLength).toCharArray();
            int pos = 0;
            do {
                int key;
                switch (pos % 7) {
                    case 0:
                        key = 77;
                        break;
                    case 1:
                        key = 6;
                        break;
                    case 2:
                        key = 108;
                        break;
                    case 3:
                        key = 10;
                        break;
                    case 4:
                        key = 75;
                        break;
                    case 5:
                        key = 95;
                        break;
                    default:
                        key = 98;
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
            partLength = '\u0003';
            secondPart = true;
        }
        }
    }

}
