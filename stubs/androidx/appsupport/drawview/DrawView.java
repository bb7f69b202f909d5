// Stand-in for the draw view library's DrawView (library not served; callers use its obfuscated method
// names): finger painting over an image. Each stroke keeps the colour, width, alpha and mask filter set
// when it began; a() undoes the last stroke, d() clears all, getBitmap() gives the strokes on a transparent
// bitmap of the view's size.
package androidx.appsupport.drawview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DrawView extends View {
    private final ArrayList<Path> paths = new ArrayList<>();
    private final ArrayList<Paint> paints = new ArrayList<>();
    private int color = Color.RED;
    private float strokeWidth = 10f;
    private int alpha = 255;
    private MaskFilter maskFilter;
    private boolean autoFitPath;
    private float lastX, lastY;
    private e listener;

    public DrawView(Context context) {
        this(context, null);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // mask filters (blur) are drawn in software only
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /** Alpha of the next strokes' paint (not of the view). */
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setMaskFilter(MaskFilter maskFilter) {
        this.maskFilter = maskFilter;
    }

    public void setOnDrawTouchListener(e listener) {
        this.listener = listener;
    }

    /** true: the strokes are scaled with the view when its size changes. */
    public void setAutoFitPath(boolean autoFitPath) {
        this.autoFitPath = autoFitPath;
    }

    /** Undo: removes the last stroke. */
    public void a() {
        if (!paths.isEmpty()) {
            paths.remove(paths.size() - 1);
            paints.remove(paints.size() - 1);
            invalidate();
        }
    }

    /** true when there is no stroke. */
    public boolean b() {
        return paths.isEmpty();
    }

    /** Solid paint again: no mask filter for the next strokes. */
    public void c() {
        maskFilter = null;
    }

    /** Clears all strokes. */
    public void d() {
        paths.clear();
        paints.clear();
        invalidate();
    }

    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        drawStrokes(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (autoFitPath && oldw > 0 && oldh > 0) {
            Matrix matrix = new Matrix();
            matrix.setScale((float) w / oldw, (float) h / oldh);
            for (Path path : paths) {
                path.transform(matrix);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeWidth(strokeWidth);
                paint.setColor(color);
                paint.setAlpha(alpha);
                paint.setMaskFilter(maskFilter);
                Path path = new Path();
                path.moveTo(x, y);
                paths.add(path);
                paints.add(paint);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!paths.isEmpty()) {
                    paths.get(paths.size() - 1).quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!paths.isEmpty()) {
                    paths.get(paths.size() - 1).lineTo(x, y);
                }
                break;
        }
        lastX = x;
        lastY = y;
        invalidate();
        if (listener != null) {
            listener.onTouch(this, event);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawStrokes(canvas);
    }

    private void drawStrokes(Canvas canvas) {
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
    }
}
