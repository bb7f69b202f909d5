// Stand-in for the image cropper library's CropOverlayView (library not served; callers use its obfuscated
// names a, b(), d()): a crop window over an image or video that the user moves by its inside and resizes
// by its edges and corners, kept inside the bounds and the size limits, square when the aspect ratio is
// fixed, drawn as a rectangle or an oval with the outside dimmed. All rectangles are in view pixels.
package androidx.appsupport.cropimage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CropOverlayView extends View {
    /** Crop window listener: a(true) while it is dragged, a(false) when the drag ends. */
    public interface a {
        void a(boolean inProgress);
    }

    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;

    private final RectF window = new RectF();
    private final RectF bounds = new RectF();
    private final float minSize;
    private final float touchRadius;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float maxWidth = Float.MAX_VALUE, maxHeight = Float.MAX_VALUE;
    private float maxResultWidth = Float.MAX_VALUE, maxResultHeight = Float.MAX_VALUE;
    private CropImageView.c guidelines = CropImageView.c.ON_TOUCH;
    private CropImageView.b cropShape = CropImageView.b.RECTANGLE;
    private float paddingRatio;
    private boolean fixedAspectRatio;
    private int dragMode;
    private float lastX, lastY;
    private a listener;

    public CropOverlayView(Context context) {
        this(context, null);
    }

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        minSize = 32 * density;
        touchRadius = 24 * density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * density);
        dimPaint.setColor(0x99000000);
    }

    /**
     * Reads only the guidelines mode and the padding ratio; the cropper library's overlay also
     * takes its crop shape, fixed aspect ratio, touch radius, minimum window size and paint
     * colours and widths from CropImageOptions, which this stub either fixes or sets separately.
     */
    public void setInitialAttributeValues(CropImageOptions options) {
        guidelines = options.d;
        paddingRatio = options.k;
        invalidate();
    }

    public void setCropWindowChangeListener(a listener) {
        this.listener = listener;
    }

    public RectF getCropWindowRect() {
        return new RectF(window);
    }

    public void setCropWindowRect(RectF rect) {
        window.set(rect);
        invalidate();
    }

    /** The crop window. */
    public RectF getCropRect0() {
        return new RectF(window);
    }

    /** The crop window rounded to whole pixels. */
    public Rect getCropRect() {
        Rect rect = new Rect();
        window.round(rect);
        return rect;
    }

    /** true once a crop window has been set. */
    public boolean b() {
        return !window.isEmpty();
    }

    /** Bounds of the image: the box around the 4 corner points (x, y pairs), inside the view size. */
    public void setBounds(float[] points, int viewWidth, int viewHeight) {
        bounds.set(Math.min(points[0], points[6]), Math.min(points[1], points[3]),
                Math.max(points[2], points[4]), Math.max(points[5], points[7]));
        bounds.intersect(0, 0, viewWidth, viewHeight);
        if (window.isEmpty() || !bounds.contains(window)) {
            window.set(bounds);
            window.inset(bounds.width() * paddingRatio, bounds.height() * paddingRatio);
            if (fixedAspectRatio) {
                makeSquare();
            }
        }
        invalidate();
    }

    public void setMaxCropResultSize(int maxWidth, int maxHeight) {
        maxResultWidth = maxWidth;
        maxResultHeight = maxHeight;
    }

    /** Largest window: the smaller of this size and the largest result, each divided by its scale. */
    public void setCropWindowLimits(float maxWidth, float maxHeight, float scaleFactorWidth, float scaleFactorHeight) {
        this.maxWidth = Math.min(maxWidth, maxResultWidth) / scaleFactorWidth;
        this.maxHeight = Math.min(maxHeight, maxResultHeight) / scaleFactorHeight;
    }

    /** true: the window is square (1:1); turning it on makes the window the square at its centre. */
    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        if (fixedAspectRatio) {
            makeSquare();
        }
        invalidate();
    }

    /** true when the aspect ratio is fixed. */
    public boolean d() {
        return fixedAspectRatio;
    }

    public CropImageView.b getCropShape() {
        return cropShape;
    }

    public void setCropShape(CropImageView.b cropShape) {
        this.cropShape = cropShape;
        invalidate();
    }

    private void makeSquare() {
        float side = Math.min(window.width(), window.height()) / 2;
        window.set(window.centerX() - side, window.centerY() - side, window.centerX() + side, window.centerY() + side);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = hitTest(x, y);
                if (dragMode == 0) {
                    return false;
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == 0) {
                    return false;
                }
                drag(x - lastX, y - lastY);
                if (listener != null) {
                    listener.a(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragMode == 0) {
                    return false;
                }
                dragMode = 0;
                if (listener != null) {
                    listener.a(false);
                }
                break;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    private int hitTest(float x, float y) {
        int mode = 0;
        boolean inX = x > window.left - touchRadius && x < window.right + touchRadius;
        boolean inY = y > window.top - touchRadius && y < window.bottom + touchRadius;
        if (inY && Math.abs(x - window.left) < touchRadius) mode |= LEFT;
        else if (inY && Math.abs(x - window.right) < touchRadius) mode |= RIGHT;
        if (inX && Math.abs(y - window.top) < touchRadius) mode |= TOP;
        else if (inX && Math.abs(y - window.bottom) < touchRadius) mode |= BOTTOM;
        if (mode == 0 && window.contains(x, y)) mode = MOVE;
        return mode;
    }

    private void drag(float dx, float dy) {
        if (dragMode == MOVE) {
            window.offset(clamp(dx, bounds.left - window.left, bounds.right - window.right),
                    clamp(dy, bounds.top - window.top, bounds.bottom - window.bottom));
            return;
        }
        if ((dragMode & LEFT) != 0) window.left = clamp(window.left + dx,
                Math.max(bounds.left, window.right - maxWidth), window.right - minSize);
        if ((dragMode & RIGHT) != 0) window.right = clamp(window.right + dx,
                window.left + minSize, Math.min(bounds.right, window.left + maxWidth));
        if ((dragMode & TOP) != 0) window.top = clamp(window.top + dy,
                Math.max(bounds.top, window.bottom - maxHeight), window.bottom - minSize);
        if ((dragMode & BOTTOM) != 0) window.bottom = clamp(window.bottom + dy,
                window.top + minSize, Math.min(bounds.bottom, window.top + maxHeight));
        if (fixedAspectRatio) {
            // the side follows the dragged edge (the smaller side for a corner); the opposite edges stay
            boolean horizontal = (dragMode & (LEFT | RIGHT)) != 0, vertical = (dragMode & (TOP | BOTTOM)) != 0;
            float side = horizontal && vertical ? Math.min(window.width(), window.height())
                    : horizontal ? window.width() : window.height();
            float roomX = (dragMode & LEFT) != 0 ? window.right - bounds.left : bounds.right - window.left;
            float roomY = (dragMode & TOP) != 0 ? window.bottom - bounds.top : bounds.bottom - window.top;
            side = Math.min(Math.min(side, Math.min(roomX, roomY)), Math.min(maxWidth, maxHeight));
            if ((dragMode & LEFT) != 0) window.left = window.right - side;
            else window.right = window.left + side;
            if ((dragMode & TOP) != 0) window.top = window.bottom - side;
            else window.bottom = window.top + side;
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (window.isEmpty()) {
            return;
        }
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (cropShape == CropImageView.b.OVAL) {
            outside.addOval(window, Path.Direction.CW);
            canvas.drawPath(outside, dimPaint);
            canvas.drawOval(window, borderPaint);
        } else {
            outside.addRect(window, Path.Direction.CW);
            canvas.drawPath(outside, dimPaint);
            canvas.drawRect(window, borderPaint);
        }
        if (guidelines == CropImageView.c.ON || dragMode != 0) {
            for (int i = 1; i < 3; i++) {
                float x = window.left + window.width() * i / 3, y = window.top + window.height() * i / 3;
                canvas.drawLine(x, window.top, x, window.bottom, borderPaint);
                canvas.drawLine(window.left, y, window.right, y, borderPaint);
            }
        }
    }
}
