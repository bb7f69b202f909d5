/*
 * Collects static helpers for the timeline classes: version-dependent resource access for
 * drawables, colors and layout state, lenient number parsing, conversion to pixels, and
 * clock-style time formatting as used by Segment.toString. Only the oldest getDrawable path keeps
 * state, a single TypedValue reused under a lock. Several helpers swallow failures and return
 * null, a default or a fallback value instead of throwing.
 */
package com.android.appsupport.mediatimeline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Formatter;
import java.util.Locale;

final class TimelineUtils {
    /**
     * Guards typedValueCache, because getValue fills the shared object and resourceId must be read
     * before another thread overwrites it.
     */
    private static final Object lock = new Object();
    private static TypedValue typedValueCache = null;

    /**
     * Returns null for resId 0 or on any failure during lookup, so callers must handle a missing
     * drawable.
     */
    static Drawable getDrawable(Context context, int resId) {
        Drawable drawable = null;
        if (resId != 0) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = context.getDrawable(resId);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    drawable = context.getResources().getDrawable(resId);
                } else {
                    // On the oldest platforms resId is resolved through getValue with resolveRefs
                    // true, so a reference resource yields its final resourceId, and that resource
                    // is then loaded.
                    int value;
                    synchronized (lock) {
                        if (typedValueCache == null) {
                            typedValueCache = new TypedValue();
                        }
                        context.getResources().getValue(resId, typedValueCache, true);
                        value = typedValueCache.resourceId;
                    }
                    drawable = context.getResources().getDrawable(value);
                }
            } catch (Throwable throwable) {
            }
        }
        return drawable;
    }

    static boolean isLaidOut(View view) {
        // Before KitKat, a view with positive width and height is treated as laid out.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? view.isLaidOut() : view.getWidth() > 0 && view.getHeight() > 0;
    }

    static int getColor(Context context, int resId) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                context.getColor(resId) : context.getResources().getColor(resId);
    }

    /**
     * Throws NullPointerException for null or empty text; otherwise returns 32 lowercase hex
     * digits, with %032x restoring leading zeros that BigInteger drops.
     */
    static String md5(String text) {
        if (TextUtils.isEmpty(text)) {
            throw new NullPointerException("text must be not null");
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(text.getBytes("UTF-8"));
            byte[] bytes = md5.digest();
            BigInteger bi = new BigInteger(1, bytes);
            return String.format("%032x", bi);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Reached only when hashing fails, and it gives the decimal hashCode instead of hex.
        return String.valueOf(text.hashCode());
    }

    /**
     * Trims before parsing, so " 42 " gives 42; null, empty or unparsable text returns def, and
     * unparsable text also prints a stack trace.
     */
    static int parseIntOr(String text, int def) {
        int result = def;
        if (text != null && text.length() > 0) {
            try {
                result = Integer.parseInt(text.trim());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    static long parseLongOr(String text, long def) {
        long result = def;
        if (text != null && text.length() > 0) {
            try {
                result = Long.parseLong(text.trim());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    static float spToPx(float sp, DisplayMetrics dm) {
        float value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, dm);
        // When the scaled result is zero, the raw sp value is returned unchanged.
        if (value == 0) {
            value = sp;
        }
        return value;
    }

    static int dpToPx(Context context, float dp) {
        // Returns 0 for 0 dp without reading display metrics.
        return dp == 0f ? 0 : dpToPx(dp, getDisplayMetrics(context));
    }

    static int dpToPx(float dp, DisplayMetrics dm) {
        float value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
        if (value == 0f) {
            value = dp;
        }
        // The cast truncates, so 2.75 px becomes 2.
        return (int) value;
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics dm = null;
        try {
            dm = getResources(context).getDisplayMetrics();
        } catch (Throwable e) {
            dm = null;
        }
        return dm;
    }

    private static Resources getResources(Context context) {
        // Without a context, system resources supply the display metrics.
        return context == null ? Resources.getSystem() : context.getResources();
    }

    /**
     * Example: 3723456 ms gives s = 3723, which formats as 01:02:03, and 456 / 100 = 4 is appended
     * as a single tenths digit, giving 01:02:03.4.
     */
    static String formatTime(long ms) {
        long s = ms / 1000;
        return formatTime(null, s) + "." + (ms % 1000) / 100;
    }

    static String formatTime(StringBuilder stringBuilder, long seconds) {
        long hours = 0;
        long minutes = 0;
        if (seconds >= 3600) {
            hours = seconds / 3600;
            seconds -= hours * 3600;
        }
        if (seconds >= 60) {
            minutes = seconds / 60;
            seconds -= minutes * 60;
        }
        if (stringBuilder == null) {
            stringBuilder = new StringBuilder(8);
        } else {
            // A reused builder is cleared first so earlier text does not end up in the result.
            stringBuilder.setLength(0);
        }
        Formatter formatter = new Formatter(stringBuilder, Locale.getDefault());
        // Hours appear only when nonzero, so 125 s gives 02:05 and 3725 s gives 01:02:05; digits
        // follow the default locale.
        return hours > 0 ? formatter.format("%1$02d:%2$02d:%3$02d", hours, minutes, seconds).toString()
                :
                formatter.format("%1$02d:%2$02d", minutes, seconds).toString();
    }
}
