/*
 * Keeps watermark settings in their own private SharedPreferences file, separate from the recorder
 * settings. They cover a text overlay and a logo, each with an enable flag, style values and an
 * on-screen position. Most getters take a default from the caller and return it when the key or
 * the preferences object is absent. The enable flags default to false, and the font and logo paths
 * default to null. Positions are saved as "XxY" strings and read back as Point objects, and every
 * setter writes with apply().
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.text.TextUtils;

public class WatermarkPrefs {


	/**
	 * The file name differs from the recorder's, so the "pref_orientation" key here does not
	 * collide with the recorder key of the same name.
	 */
	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("watermark_preferences", Context.MODE_PRIVATE);
	}

	/**
	 * defValue is returned both when the key is absent and when getPrefs yields null.
	 */
	public static int getOrientation(Context context, int defValue) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs != null ? prefs.getInt("pref_orientation", defValue) : defValue;
	}

	public static void setOrientation(Context context, int value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putInt("pref_orientation", value).apply();
		}
	}

	/**
	 * Defaults to false, as does isLogoEnabled.
	 */
	public static boolean isTextEnabled(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs != null && prefs.getBoolean("pref_text_enable", false);
	}

	public static void setTextEnabled(Context context, boolean value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putBoolean("pref_text_enable", value).apply();
		}
	}

	/**
	 * The caller's default is used only when the key is absent, so a stored empty string is
	 * returned as it is.
	 */
	public static String getTextScreen(Context context, String defValue) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs != null ? prefs.getString("pref_text_screen", defValue) : defValue;
	}

	public static void setTextScreen(Context context, String value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putString("pref_text_screen", value).apply();
		}
	}

	public static String getTextFontName(Context context, String defValue) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs != null ? prefs.getString("pref_text_font_name", defValue) : defValue;
	}

	public static void setTextFontName(Context context, String value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putString("pref_text_font_name", value).apply();
		}
	}

	/**
	 * Has no default parameter; null means no font path has been saved.
	 */
	public static String getTextFontPath(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs != null ? prefs.getString("pref_text_font_path", null) : null;
	}

	public static void setTextFontPath(Context context, String value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putString("pref_text_font_path", value).apply();
		}
	}

	/**
	 * Colour and background ints are stored exactly as given, with no range check.
	 */
	public static int getTextColor(Context context, int defValue) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs != null ? prefs.getInt("pref_text_color", defValue) : defValue;
	}

	public static void setTextColor(Context context, int value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putInt("pref_text_color", value).apply();
		}
	}

	public static int getTextBackground(Context context, int defValue) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs != null ? prefs.getInt("pref_text_background", defValue) : defValue;
	}

	public static void setTextBackground(Context context, int value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putInt("pref_text_background", value).apply();
		}
	}

	public static int getTextSize(Context context, int defValue) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs != null ? prefs.getInt("pref_text_size", defValue) : defValue;
	}

	public static void setTextSize(Context context, int value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putInt("pref_text_size", value).apply();
		}
	}

	/**
	 * Parses the "XxY" string written by setTextLocation, e.g. "30x40" gives (30, 40). An absent
	 * or empty value, or one that does not split into exactly two parts, leaves the Point at (0,
	 * 0). Each unparsable part falls back to 0 on its own, so an unset location and a saved (0, 0)
	 * look alike.
	 */
	public static Point getTextLocation(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		final Point point = new Point();
		if(prefs != null) {
			final String pointStr = prefs.getString("pref_text_location", null);
			if (!TextUtils.isEmpty(pointStr)) {
				final String[] locStr = pointStr.split("x");
				if (locStr.length == 2) {
					point.x = ParseUtils.parseIntOr(locStr[0], 0);
					point.y = ParseUtils.parseIntOr(locStr[1], 0);
				}
			}
		}
		return point;
	}

	/**
	 * point is dereferenced whenever the preferences object exists, so it must not be null.
	 * Negative values round-trip because "-5x10" splits on x into two parts.
	 */
	public static void setTextLocation(Context context, Point point) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putString("pref_text_location", point.x + "x" + point.y).apply();
		}
	}


	public static boolean isLogoEnabled(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs != null && prefs.getBoolean("pref_logo_enable", false);
	}

	public static void setLogoEnabled(Context context, boolean value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putBoolean("pref_logo_enable", value).apply();
		}
	}

	/**
	 * Null when no logo path has been saved.
	 */
	public static String getLogoPath(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs != null ? prefs.getString("pref_logo_path", null) : null;
	}

	public static void setLogoPath(Context context, String value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putString("pref_logo_path", value).apply();
		}
	}

	/**
	 * The size is stored as given, and the caller's default is returned when it is unset.
	 */
	public static int getLogoSize(Context context, int defValue) {
		final SharedPreferences prefs = getPrefs(context);
		return prefs != null ? prefs.getInt("pref_logo_size", defValue) : defValue;
	}

	public static void setLogoSize(Context context, int value) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putInt("pref_logo_size", value).apply();
		}
	}

	/**
	 * Same format and fallbacks as getTextLocation, under its own key.
	 */
	public static Point getLogoLocation(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		final Point point = new Point();
		if(prefs != null) {
			final String pointStr = prefs.getString("pref_logo_location", null);
			if (!TextUtils.isEmpty(pointStr)) {
				final String[] locStr = pointStr.split("x");
				if (locStr.length == 2) {
					point.x = ParseUtils.parseIntOr(locStr[0], 0);
					point.y = ParseUtils.parseIntOr(locStr[1], 0);
				}
			}
		}
		return point;
	}

	/**
	 * Needs a non-null point, like setTextLocation.
	 */
	public static void setLogoLocation(Context context, Point point) {
		final SharedPreferences prefs = getPrefs(context);
		if(prefs != null) {
			prefs.edit().putString("pref_logo_location", point.x + "x" + point.y).apply();
		}
	}
}
