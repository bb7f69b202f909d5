/*
 * Stores screen-recorder settings in one private SharedPreferences file, with a getter and a
 * setter for each key. Resolution, frame rate and countdown are kept as text labels, and separate
 * helpers parse numbers out of them. Every accessor reopens the file through getPrefs. Reads fall
 * back to a fixed or caller-given default when the file or the key is absent. Writes use apply(),
 * so later reads in this process see the new value at once while the disk write happens in the
 * background. The two on-screen positions are kept as "XxY" strings and read back as two-int
 * arrays.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecordPrefs {

	/**
	 * Every getter and setter below calls this on each use rather than caching it. The null checks
	 * that follow treat a null result as "use the default" for reads and as a silent no-op for
	 * writes.
	 */
	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("screen-record_preferences", Context.MODE_PRIVATE);
	}

	public static int getTouchNumRate(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs != null ? prefs.getInt("pref_touch_num_rate", 0) : 0;
	}

	public static void setTouchNumRate(Context context, int value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putInt("pref_touch_num_rate", value).apply();
		}
	}

	public static boolean isGuidelineRecord(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs != null && prefs.getBoolean("pref_guideline_record", false);
	}

	public static void setGuidelineRecord(Context context, boolean value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putBoolean("pref_guideline_record", value).apply();
		}
	}

	/**
	 * When no resolution has been saved, the default is recomputed from the current screen width
	 * on each call, so it can differ between displays. A saved value always wins.
	 */
	public static String getResolution(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		final String defValue = defaultResolution(context);
		return prefs != null ? prefs.getString("pref_resolution", defValue) : defValue;
	}

	/**
	 * Extracts the first run of three or four digits followed by P, e.g. "1080P" gives 1080 and
	 * "480P" gives 480. A null label, or one without such a run such as "auto", keeps the 720
	 * starting value.
	 */
	static int getResolutionHeight(Context context) {
		int height = 720;
		final String resolution = getResolution(context);
		if(resolution != null) {
			final Pattern pattern = Pattern.compile("(\\d{3,4})P");
			final Matcher matcher = pattern.matcher(resolution);
			if(matcher.find()) {
				height = ParseUtils.parseIntOr(matcher.group(1), 720);
			}
		}
		return height;
	}

	public static void setResolution(Context context, String value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putString("pref_resolution", value).apply();
		}
	}

	/**
	 * Caps the default at 720 by screen width in pixels: a 1080-wide display yields "720P" and a
	 * 480-wide one yields "480P". A width below 100 gives a one- or two-digit label, which
	 * getResolutionHeight's pattern does not match, so it reads back as 720.
	 */
	private static String defaultResolution(Context context) {
		final DisplayMetrics metrics = DimensionUtils.getDisplayMetrics(context);
		// The DimensionUtils result is preferred; the resources' display metrics are used only
		// when it returns null.
		final DisplayMetrics dm = metrics == null ? context.getResources().getDisplayMetrics() : metrics;
		int width = dm.widthPixels;
		int def = 720;
		if(def > width) {
			def = width;
		}
		return def + "P";
	}

	/**
	 * The stored default "auto" contains no digits, so getFpsValue maps it to 30.
	 */
	public static String getFps(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs != null ? prefs.getString("pref_fps", "auto") : "auto";
	}

	/**
	 * Takes two or three digits followed by FPS, e.g. "60FPS" gives 60 and "120FPS" gives 120. Any
	 * label without that form, including the default "auto", yields 30.
	 */
	public static int getFpsValue(Context context) {
		int fpsValue = 30;
		final String fps = getFps(context);
		if(fps != null) {
			final Pattern pattern = Pattern.compile("(\\d{2,3})FPS");
			final Matcher matcher = pattern.matcher(fps);
			if(matcher.find()) {
				fpsValue = ParseUtils.parseIntOr(matcher.group(1), 30);
			}
		}
		return fpsValue;
	}

	public static void setFps(Context context, String value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putString("pref_fps", value).apply();
		}
	}

	public static int getOrientation(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs != null ? prefs.getInt("pref_orientation", 0) : 0;
	}

	public static void setOrientation(Context context, int value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putInt("pref_orientation", value).apply();
		}
	}

	public static int getQuality(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs != null ? prefs.getInt("pref_quality", 0) : 0;
	}

	public static void setQuality(Context context, int value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putInt("pref_quality", value).apply();
		}
	}

	public static String getCountdown(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs != null ? prefs.getString("pref_countdown", "3s") : "3s";
	}

	/**
	 * With the default "3s" this returns 3, and "10s" returns 10. A label with no digits before an
	 * s returns 0. Because find() takes the last one or two digits before the s, "120s" reads as
	 * 20.
	 */
	public static int getCountdownSeconds(Context context) {
		int seconds = 0;
		final String countdown = getCountdown(context);
		if(countdown != null) {
			final Pattern pattern = Pattern.compile("(\\d{1,2})s");
			final Matcher matcher = pattern.matcher(countdown);
			if(matcher.find()) {
				seconds = ParseUtils.parseIntOr(matcher.group(1), 0);
			}
		}
		return seconds;
	}

	public static void setCountdown(Context context, String value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putString("pref_countdown", value).apply();
		}
	}

	public static int getRecordAudio(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs != null ? prefs.getInt("pref_record_audio", 0) : 0;
	}

	public static void setRecordAudio(Context context, int value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putInt("pref_record_audio", value).apply();
		}
	}

	public static boolean isShowCamera(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs != null && prefs.getBoolean("pref_show_camera", false);
	}

	public static void setShowCamera(Context context, boolean value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putBoolean("pref_show_camera", value).apply();
		}
	}

	public static boolean isFloatingScreenshot(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs != null && prefs.getBoolean("pref_floating_sc", false);
	}

	public static void setFloatingScreenshot(Context context, boolean value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putBoolean("pref_floating_sc", value).apply();
		}
	}

	/**
	 * Unlike most flags here, this one defaults to true, both when the key is absent and when
	 * getPrefs yields null.
	 */
	public static boolean isFloatingRecorder(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs == null || prefs.getBoolean("pref_floating_recorder", true);
	}

	public static void setFloatingRecorder(Context context, boolean value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putBoolean("pref_floating_recorder", value).apply();
		}
	}

	public static void setShowTouches(Context context, boolean value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putBoolean("pref_show_touches", value).apply();
		}
	}

	public static boolean isHideWhenRecord(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs != null && prefs.getBoolean("pref_hide_when_record", false);
	}

	public static void setHideWhenRecord(Context context, boolean value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putBoolean("pref_hide_when_record", value).apply();
		}
	}

	/**
	 * Defaults to true when unset, like isFloatingRecorder.
	 */
	public static boolean isPopupAfterTakeScreenshot(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs == null || prefs.getBoolean("pref_popup_after_take_sc", true);
	}

	public static void setPopupAfterTakeScreenshot(Context context, boolean value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putBoolean("pref_popup_after_take_sc", value).apply();
		}
	}

	/**
	 * Parses a value written by setScreenshotLocation, e.g. "120x340" gives {120, 340}. A missing
	 * or blank value, or one that does not split into exactly two parts, gives {-1, -1}. Each
	 * unparsable part falls back to -1 on its own, so a stored -1 reads the same as unset.
	 */
	public static int[] getScreenshotLocation(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		String val = null;
		if(prefs != null) {
			val = prefs.getString("pref_sc_location", null);
		}
		if(!StringUtils.isBlank(val)){
			String[] axes = val.split("x");
			if(axes.length == 2){
				return new int[]{ParseUtils.parseIntOr(axes[0], -1), ParseUtils.parseIntOr(axes[1], -1)};
			}
		}
		return new int[]{-1, -1};
	}

	/**
	 * Negative coordinates still round-trip, since "-5x10" splits on x into "-5" and "10".
	 */
	public static void setScreenshotLocation(Context context, int x, int y) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putString("pref_sc_location", x + "x" + y).apply();
		}
	}

	/**
	 * Same format and fallbacks as getScreenshotLocation, under its own key.
	 */
	public static int[] getRecordLocation(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		String val = null;
		if(prefs != null) {
			val = prefs.getString("pref_record_location", null);
		}
		if(!StringUtils.isBlank(val)){
			String[] axes = val.split("x");
			if(axes.length == 2){
				return new int[]{ParseUtils.parseIntOr(axes[0], -1), ParseUtils.parseIntOr(axes[1], -1)};
			}
		}
		return new int[]{-1, -1};
	}

	public static void setRecordLocation(Context context, int x, int y) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putString("pref_record_location", x + "x" + y).apply();
		}
	}

	public static boolean isSkipGuideline(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs != null && prefs.getBoolean("pref_skip_guideline", false);
	}

	public static void setSkipGuideline(Context context, boolean value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putBoolean("pref_skip_guideline", value).apply();
		}
	}

	/**
	 * The caller supplies the default, which is returned both for an absent key and for a null
	 * preferences object.
	 */
	public static long getPromoTtl(Context context, long defValue) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs != null ? prefs.getLong("key_promo_ttl", defValue) : defValue;
	}

	public static void setPromoTtl(Context context, long value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putLong("key_promo_ttl", value).apply();
		}
	}

	public static boolean isShakeStopRecording(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs != null && prefs.getBoolean("pref_shake_stop_recording", false);
	}

	public static void setShakeStopRecording(Context context, boolean value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putBoolean("pref_shake_stop_recording", value).apply();
		}
	}

    /**
     * Defaults to true when unset or when getPrefs yields null.
     */
    public static boolean isScreenOffStopRecording(Context context) {
    	final SharedPreferences prefs = getPrefs(context);
    	return prefs == null || prefs.getBoolean("pref_screen_off_stop_recording", true);
	}

    public static void setScreenOffStopRecording(Context context, boolean value) {
    	final SharedPreferences prefs = getPrefs(context);
    	if(prefs != null) {
    		prefs.edit().putBoolean("pref_screen_off_stop_recording", value).apply();
		}
	}
}
