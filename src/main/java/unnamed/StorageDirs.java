package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class StorageDirs {

    private static final String[] strings;

    public static final String ROOT = "SMARTRecorder";
    public static final String SCREENSHOTS = "SMARTRecorder/screenshot";

    public static File getStorageDir(Context context) {
        return getCacheOrFilesDir(context, true);
    }

    public static File getNamedStorageDir(Context context, String name) {
        File f = null;
        if(strings[4].equals(Environment.getExternalStorageState())) {
            if(hasPermission(context)) {
                f = new File(Environment.getExternalStorageDirectory(), name);
            }
        }
        if(f == null || (!f.exists() && !f.mkdirs())) {
            return context.getCacheDir();
        }
        return f;
    }

    public static File getCacheOrFilesDir(Context context, boolean useExternal) {
        String state = "";
        try {
            state = Environment.getExternalStorageState();
        } catch (Throwable t) { }

        File dir = null;
        if(useExternal) {
            if(strings[4].equals(state) && hasPermission(context)) {
                dir = getExternalDir(context);
            }
        }

        if(dir == null) {
            dir = context.getCacheDir();
        }

        if(dir == null) {
            dir = context.getFilesDir();
        }
        return dir;
    }

    public static void createMarkerFile(File dir) {
        try {
            new File(dir, strings[2]).createNewFile();
        } catch (Throwable t) { }
    }

    private static File getExternalDir(Context context) {
        int flag = StringUtils.flag;
        File packageDir = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            packageDir = context.getExternalFilesDir(strings[1]);
        }
        // The legacy path is also taken on newer versions when the flag is set
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || flag != 0) {
            File parentDir = new File(new File(Environment.getExternalStorageDirectory(), strings[0]), strings[3]);
            packageDir = new File(new File(parentDir, context.getPackageName()), strings[7]);
        }

        if (!packageDir.exists()) {
            if (!packageDir.mkdirs()) {
                return null;
            } else {
                createMarkerFile(packageDir);
            }
        }
        return packageDir;
    }

    private static boolean hasPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkCallingOrSelfPermission(strings[5]) == PackageManager.PERMISSION_GRANTED;
    }

    // Decodes the string table used by this class.
    static {
        String[] strs = new String[9];
        String str = "";
        int len = "".length();
        if (len == 0) { // empty payload: the table holds empty strings
            java.util.Arrays.fill(strs, "");
            strings = strs;
        } else {
        char partLength = '\u0007';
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
                        key = 64;
                        break;
                    case 1:
                        key = 99;
                        break;
                    case 2:
                        key = 27;
                        break;
                    case 3:
                        key = 118;
                        break;
                    case 4:
                        key = 109;
                        break;
                    case 5:
                        key = 123;
                        break;
                    default:
                        key = 70;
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
            partLength = '\u0005';
            secondPart = true;
        }
        }
    }

}
