/*
 * Holds an ImageView and the drawn size of its drawable. Setting a view applies the view's image
 * matrix. Every applyMatrix call reruns updateImageBounds, which multiplies the drawable's
 * intrinsic size by the matrix scale values. getFitRatio gives the scale that fits the drawable
 * inside the view.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public abstract class ImageFitBase extends MatrixTransformBase {

    private ImageView imageView;

    private float imageWidth, imageHeight;

    @Override
    public void applyMatrix(Matrix matrix) {
        super.applyMatrix(matrix);
        // updateImageBounds reads imageView, so a view must be set before applyMatrix is called
        // directly.
        updateImageBounds();
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
        if (imageView != null)
            applyMatrix(imageView.getImageMatrix());
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * The tighter side sets the ratio. A 2000x1000 drawable in a 1000x1000 view gives factors 2
     * and 1, so the ratio is 0.5. Without a drawable it is 1.
     */
    public float getFitRatio() {
        float ratio;
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            float wFactor = ((float) drawable.getIntrinsicWidth() / (float) imageView.getWidth());
            float hFactor = ((float) drawable.getIntrinsicHeight() / (float) imageView.getHeight());
            if (wFactor > hFactor)
                ratio = 1 / wFactor;
            else
                ratio = 1 / hFactor;
        } else
            ratio = 1;
        return ratio;
    }

    protected void updateImageBounds() {
        float[] matrixVal = getMatrixValues();
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            // Both sizes are 0 when there is no drawable.
            imageWidth = matrixVal[Matrix.MSCALE_X] * drawable.getIntrinsicWidth();
            imageHeight = matrixVal[Matrix.MSCALE_Y] * drawable.getIntrinsicHeight();
        } else
            imageWidth = imageHeight = 0;
    }

    protected float getImageWidth() {
        return imageWidth;
    }

    protected float getImageHeight() {
        return imageHeight;
    }
}
