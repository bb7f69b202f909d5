// Stand-in for the image cropper library's CropImageView (library not served; callers use its obfuscated
// names): only its two nested enums are used, crop shape (b) and guidelines (c).
package androidx.appsupport.cropimage;

public final class CropImageView {
    private CropImageView() {
    }

    /** Crop shape. */
    public enum b {
        RECTANGLE, OVAL
    }

    /** When guidelines are drawn. */
    public enum c {
        ON, ON_TOUCH
    }
}
