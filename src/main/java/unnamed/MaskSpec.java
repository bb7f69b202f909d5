/*
 * Immutable pairing of a Bitmap with one of three MaskMode values; both are fixed in the
 * constructor and neither is checked for null.
 */
package unnamed;

import android.graphics.Bitmap;

public class MaskSpec {
    private final Bitmap bitmap;
    private final MaskMode mode;
    public MaskSpec(Bitmap bitmap, MaskMode mode) {
        this.bitmap = bitmap;
        this.mode = mode;
    }
    public Bitmap getBitmap() {
        return bitmap;
    }
    public MaskMode getMode() {
        return mode;
    }
    public enum MaskMode {
        OUTER, ALPHA, SOLID
    }
}
