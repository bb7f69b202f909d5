/*
 * Mutable holder for a font name, an optional Typeface and an optional path; nothing checks that
 * the three agree with one another.
 */
package unnamed;

import android.graphics.Typeface;

public class FontSpec {
    private String name;
    private Typeface typeface;
    private String path;

    /**
     * Name only; typeface and path stay null.
     */
    public FontSpec(String name) {
        this(name, null, null);
    }

    public FontSpec(String name, Typeface typeface, String path) {
        this.name = name;
        this.typeface = typeface;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public String getPath() {
        return path;
    }

    /**
     * Resets all three fields, so every getter returns null afterwards.
     */
    public void clear() {
        name = null;
        typeface = null;
        path = null;
    }
}
