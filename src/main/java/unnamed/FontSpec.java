package unnamed;

import android.graphics.Typeface;

public class FontSpec {
    private String name;
    private Typeface typeface;
    private String fallback;

    /**
     * Name only; typeface and fallback stay null.
     */
    public FontSpec(String name) {
        this(name, null, null);
    }

    public FontSpec(String name, Typeface typeface, String fallback) {
        this.name = name;
        this.typeface = typeface;
        this.fallback = fallback;
    }

    public String getName() {
        return name;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public String getFallback() {
        return fallback;
    }

    /**
     * Sets every field to null, and the same instance can be used again afterwards.
     */
    public void clear() {
        name = null;
        typeface = null;
        fallback = null;
    }
}
