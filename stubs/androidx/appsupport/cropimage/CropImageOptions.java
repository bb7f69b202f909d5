// Stand-in for the image cropper library's CropImageOptions (library not served; callers use its
// obfuscated field names): the settings CropOverlayView.setInitialAttributeValues reads.
package androidx.appsupport.cropimage;

public class CropImageOptions {
    /** Guidelines: drawn always (ON) or only while the window is dragged (ON_TOUCH). */
    public CropImageView.c d = CropImageView.c.ON_TOUCH;
    /** Auto zoom of the cropper's image view; the overlay alone does not zoom. */
    public boolean h = true;
    /** Initial crop window padding, as a fraction of the bounds' width and height. */
    public float k = 0.1f;
}
