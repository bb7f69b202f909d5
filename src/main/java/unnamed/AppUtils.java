/*
 * Helpers that read another package's version and install times, open store and web links, and
 * launch apps. A failed store intent falls back in order through openMarket, openUrl and
 * openStoreUri. The last of these pins a target component with setTargetComponent, which in turn
 * can fall back to setComponentFromCategory. Every action and URL prefix comes from the
 * class-level strings table, which the static initializer fills when the class loads, before any
 * method can run. Most methods catch Throwable, so callers get a default value or nothing happens,
 * rather than an exception.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public class AppUtils {
    public static int getVersionCode(final Context context, final int defaultVersionCode) {
        // Passes the caller's own package name, so the result is this app's version code, or the
        // default if the lookup fails.
        return getVersionCode(context, context.getPackageName(), defaultVersionCode);
    }

    public static int getVersionCode(final Context context, final String packageName, final int defaultVersionCode) {
        try {
            // A package that is not installed makes getPackageInfo throw. The catch below turns
            // that into the default.
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            if (info != null) return info.versionCode;
        } catch (Throwable ignore) {}
        return defaultVersionCode;
    }

    public static String getVersionName(Context context, String packageName, String defaultVersionName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            // A lookup that succeeds returns versionName as is, even when it is null. The default
            // covers only a failed lookup.
            if (info != null) return info.versionName;
        } catch (Throwable ignore) {}
        return defaultVersionName;
    }

    public static String webUrl(String packageName) {
        // The package name is appended as is, with no URI encoding, so it must already be a valid
        // URI fragment.
        return strings[8] + packageName;
    }

    public static void setTargetComponent(Context context, Intent marketIntent) {
        try {
            // Flag value 1 asks for activity info. This is only a probe: an exception means the
            // package is absent, and control moves to the next candidate.
            context.getPackageManager().getPackageInfo(strings[18], 1);
            marketIntent.setClassName(strings[14], strings[2]);
        } catch (Throwable e) {
            try {
                context.getPackageManager().getPackageInfo(strings[4], 1);
                // The second candidate also gets an extra, so its activity receives a value along
                // with the pinned class.
                marketIntent.setClassName(strings[9], strings[12]);
                marketIntent.putExtra(strings[11], strings[9]);
            } catch (Throwable ee) {
                // The last resort. If no activity matches the category query, the intent is left
                // without a component and resolves normally.
                setComponentFromCategory(context, marketIntent);
            }
        }
    }

    public static void openMarket(Context context, String packageName) {
        try {
            Intent marketIntent = new Intent(strings[13], Uri.parse(marketUri(packageName)));
            // NEW_TASK lets this start from a non-Activity context. CLEAR_TASK takes effect only
            // together with NEW_TASK.
            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(marketIntent);
        } catch (Throwable ignore) {openUrl(context, webUrl(packageName));}
    }

    public static String marketUri(String packageName) {
        return strings[17] + packageName;
    }

    public static void setComponentFromCategory(Context context, Intent marketIntent) {
        try {
            Intent intent = new Intent(strings[10]);
            intent.addCategory(strings[0]);
            // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, so the
            // result can be started implicitly.
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list != null && !list.isEmpty()) {
                // Takes the first non-null entry in the order the package manager returned, and
                // stops there.
                for (ResolveInfo resolveInfo : list) {
                    if (resolveInfo != null) {
                        marketIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                        break;
                    }
                }
            }
        } catch (Throwable ignore) {}
    }

    public static void openUrl(Context context, String apkUrl) {
        try {
            Intent apkIntent = new Intent(strings[13], Uri.parse(apkUrl));
            apkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(apkIntent);
        } catch (Throwable ignore) {openStoreUri(context, apkUrl);}
    }

    public static void openUrlWithFallback(Context context, String packageName) {
        try {
            Intent intent = new Intent(strings[3], Uri.parse(strings[1] + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Throwable noGooglePlay) {
            try {
                Intent intent = new Intent(strings[13], Uri.parse(strings[5] + packageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            } catch (Throwable ignore) {}
        }
    }

    public static void openStoreUri(Context context, String webUrl) {
        try {
            Intent intent = new Intent(strings[13], Uri.parse(webUrl));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The component must be set before startActivity, because startActivity resolves the
            // target from the intent as it is. This is the end of the fallback chain, so a failure
            // here is dropped.
            setTargetComponent(context, intent);
            context.startActivity(intent);
        } catch (Throwable ignore) {}
    }

    public static void launchApp(Context c, String pkgName) {
        if (c == null) return;
        try {
            // Skips launching this app's own package, which would otherwise restart the caller's
            // task because of CLEAR_TASK.
            if (!ObjectUtils.isEqual(pkgName, c.getPackageName())) {
                Intent intent = c.getPackageManager().getLaunchIntentForPackage(pkgName);
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity, and then nothing starts.
                if (intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    c.startActivity(intent);
                }
            }
        } catch (Throwable ignore) {}
    }

    public static void openDeepLink(Context context, String deepLink) {
        try {
            // The deep link is appended raw to a fixed prefix and parsed, so characters that need
            // escaping must already be escaped.
            Uri uri = Uri.parse(strings[16] + deepLink);
            Intent intent = new Intent(strings[7], uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Throwable ignore) {}
    }

    public static boolean hasLaunchIntent(Context context, String packageName) {
        try {
            // True only when the package is installed and has a launcher entry. Any exception
            // counts as false.
            return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
        } catch (Throwable ignore) {}
        return false;
    }

    public static long getFirstInstallTime(Context context, String packageName) {
        // Returns 0 when the context is null, the name is empty, or the lookup fails, because the
        // array starts zeroed.
        return getInstallTimes(context, packageName)[0];
    }

    public static long[] getInstallTimes(Context context, String packageName) {
        // Index 0 is firstInstallTime and index 1 is lastUpdateTime, both in milliseconds since
        // the epoch. Both stay 0 on every failure path.
        long[] result = new long[2];
        if (context == null || TextUtils.isEmpty(packageName)) return result;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            if (packageInfo != null) {
                result[0] = packageInfo.firstInstallTime;
                result[1] = packageInfo.lastUpdateTime;
            }
        } catch (Throwable ignore) {}
        return result;
    }

    private static final String[] strings;

    // Decodes the string table used by this class.
    static {
        // Holds 19 slots, one for each index from 0 to 18 that the methods above read.
        String[] decoded = new String[19];
        String encoded = "";
        int encodedLength = ""
                .length();
        if (encodedLength == 0) { // empty payload: the table holds empty strings
            java.util.Arrays.fill(decoded, "");
            strings = decoded;
        } else {
        // Gives the length of the first chunk. Each later chunk length is the char just after the
        // previous chunk, and the next chunk starts one past it.
        char chunkLength = '#';
        int index = 0;
        int position = -1;
        outer: while (true) {
            int start = position + 1;
            String chunk = encoded.substring(start, start + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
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
                            // Each character is XORed with one of seven fixed keys, chosen by its
                            // position modulo 7, so the key sequence repeats every seven
                            // characters.
                            switch (keyIndex % 7) {
                                case 0:
                                    key = 43;
                                    break;
                                case 1:
                                    key = 72;
                                    break;
                                case 2:
                                    key = 76;
                                    break;
                                case 3:
                                    key = 55;
                                    break;
                                case 4:
                                    key = 21;
                                    break;
                                case 5:
                                    key = 63;
                                    break;
                                default:
                                    key = 52;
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
                    // Once charIndex reaches the chunk length, every character is decoded. The
                    // interned result fills the next table slot.
                    if (charCount <= charIndex) {
                        String value = new String(chars).intern();
                        int next;
                        if (stage != 0) {
                            int nextIndex = index + 1;
                            decoded[index] = value;
                            position = start + chunkLength;
                            // Reads another length char only while unread input remains. Otherwise
                            // the table is complete.
                            if (position < encodedLength) {
                                chunkLength = encoded.charAt(position);
                                index = nextIndex;
                                continue outer;
                            }
                            encodedLength = "".length();
                            encoded = "";
                            index = nextIndex;
                            next = -1;
                            chunkLength = '\u0014';
                        } else {
                            int nextIndex = index + 1;
                            decoded[index] = value;
                            next = start + chunkLength;
                            if (next >= encodedLength) {
                                strings = decoded;
                                break outer;
                            }
                            chunkLength = encoded.charAt(next);
                            index = nextIndex;
                        }
                        start = next + 1;
                        chunk = encoded.substring(start, start + chunkLength);
                        stage = 0;
                        break;
                    }
                    needsDecode = 1;
                }
            }
        }
        }
    }
}
