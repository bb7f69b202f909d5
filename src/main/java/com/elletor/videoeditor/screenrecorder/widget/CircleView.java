/*
 * Draws a filled oval inset from the view's edges, with an optional stroked oval ring outside it.
 * The attributes are read once when the view is built, falling back to a red fill, a white border,
 * an 8 dp inset and a 2 dp stroke. The border starts hidden. The oval bounds are rebuilt on every
 * size change, and the setters update the paints and redraw.
 */
package com.elletor.videoeditor.screenrecorder.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elletor.videoeditor.screenrecorder.R;

import unnamed.DimensionUtils;

public class CircleView extends View {

    private float strokeWidth;

    private float inset;

    private int circleColor;
    private int borderColor;

    private boolean showBorder;

    private RectF fillRect;
    private RectF borderRect;

    private Paint fillPaint;
    private Paint borderPaint;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttributes(context, attrs);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initAttributes(context, attrs);
    }

    /**
     * Every constructor ends here, so the paints always exist before any setter or draw call.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        circleColor = Color.RED;
        borderColor = Color.WHITE;
        inset = DimensionUtils.dpToPx(context, 8.0F);
        strokeWidth = DimensionUtils.dpToPx(context, 2.0F);

        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CircleView);
            try {
                // Indices are positions in R.styleable.CircleView and must match that
                // array's order. A failed read keeps the defaults already assigned.
                inset = array.getDimension(R.styleable.CircleView_circleInset, inset);
                strokeWidth = array.getDimension(R.styleable.CircleView_circleStrokeWidth, strokeWidth);
                borderColor = array.getColor(R.styleable.CircleView_circleStrokeColor, borderColor);
                circleColor = array.getColor(R.styleable.CircleView_circleColor, circleColor);
                // The border flag defaults to false here, not to an earlier field value.
                showBorder = array.getBoolean(R.styleable.CircleView_circleShowBorder, false);
            } catch (Throwable ignore) {
            } finally {
                if (array != null) {
                    try {
                        array.recycle();
                    } catch (Throwable ignore) {
                    }
                }
            }
        }

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(circleColor);
        fillPaint.setStyle(Paint.Style.FILL);

        // Border color is applied only here; no setter changes it afterwards.
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // With a 100 px square view and a 16 px inset, the border oval spans 8 to 92 and the fill
        // oval 16 to 84 on each axis, leaving an 8 px gap; the stroke is centred on the border
        // oval's edge.
        float half = inset / 2.f;
        borderRect = new RectF(half, half, w - half, h - half);
        fillRect = new RectF(inset, inset, w - inset, h - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws nothing until the first size change has created both rectangles.
        if (borderRect == null || fillRect == null) return;
        // The fill is drawn first so the border ring stays on top where they overlap.
        canvas.drawOval(fillRect, fillPaint);
        if (showBorder)
            canvas.drawOval(borderRect, borderPaint);
    }

    public void setCircleColor(int color) {
        circleColor = color;
        fillPaint.setColor(circleColor);
        invalidate();
    }

    public void setCircleColor(int color, boolean showBorder) {
        circleColor = color;
        this.showBorder = showBorder;
        fillPaint.setColor(circleColor);
        invalidate();
    }

    /**
     * The rectangles are not recomputed, so a stroke wider than the gap between the ovals overlaps
     * the fill or spills past the view's edges.
     */
    public void setStrokeWidth(float width) {
        strokeWidth = width;
        borderPaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setShowBorder(boolean show) {
        showBorder = show;
        invalidate();
    }
}
