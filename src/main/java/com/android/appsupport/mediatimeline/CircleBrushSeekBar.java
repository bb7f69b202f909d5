/*
 * Draws and drives a vertical slider: a tapered track, a circular thumb whose inner dot grows with
 * progress, and an optional larger brush circle sized between the min and max brush sizes.
 * onSizeChanged turns progress into geometry (thumb X, track path, track length, thumb Y), onDraw
 * paints only from those fields, and onTouchEvent moves thumbCenterY during a thumb drag and
 * converts it back into progress for the listener. Progress 0 puts the thumb at the bottom of the
 * track and maxProgress at the top. A touch slides the view in through translationX, and release
 * or a one-second timer slides it away again; the animation updates interpolate the brush's scale
 * and horizontal position.
 */
package com.android.appsupport.mediatimeline;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Custom view of Seekbar with circular Thumb and visible Brush (optional)
 * To start listening for change and touch events, implements {@link
 * CircleBrushSeekBar.OnChangeListener} interface.
 */
public class CircleBrushSeekBar extends View {
    /**
     * Horizontal placement of thumb and brush; XML attributes store it as an int read back through
     * values()[ordinal], so reordering the constants changes what existing layouts mean.
     */
    public enum Gravity {
        START, CENTER, END
    }

    /**
     * Upper end of the progress range; every mapping between progress and geometry divides by it.
     */
    private float maxProgress;
    private boolean disableTouchOutside;
    /**
     * thumbCenterY is the live slider state while dragging; trackLength is viewHeight minus twice
     * maxBrushSize; brushScale multiplies thumbSize to give the brush radius drawn by drawBrush.
     */
    private float progress,
            minBrushSize, maxBrushSize,
            strokeWidth, trackLength,
            viewWidth, viewHeight,
            thumbCenterX, thumbCenterY, thumbSize, brushCenterX, brushScale;
    private Gravity thumbGravity, brushGravity;
    private int brushColor, progressColor, backgroundColor, strokeColor;
    private OnChangeListener changeListener;
    /**
     * Reused by every onDraw as the clip for the progress fill, so no rectangle is allocated per
     * frame.
     */
    private RectF thumbRect = new RectF();
    /**
     * Trapezoid outline of the track, rebuilt in onSizeChanged; it stays empty until then, which
     * makes onDraw return early before the first layout.
     */
    private Path path = new Path();
    private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * showBrush enables the brush and widens the suggested width; touchingThumb is true from a
     * thumb ACTION_DOWN until thumbEndRunnable runs; showThumb is cleared during that drag so the
     * brush can replace the thumb.
     */
    private boolean showBrush, touchingThumb, showThumb;
    /**
     * Moves are applied as deltas from the previous event, so the thumb keeps its offset from the
     * finger instead of jumping under it.
     */
    private float lastTouchY;
    /**
     * Runs when animateAway finishes, with or without animation, ending the drag state and making
     * the thumb visible again.
     */
    private Runnable thumbEndRunnable = new Runnable() {
        @Override
        public void run() {
            touchingThumb = false;
            showThumb = true;
            invalidate();
        }
    };
    /**
     * Posted with a one-second delay; every post is preceded by removeCallbacks so at most one
     * hide is pending.
     */
    private Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            animateAway(true);
        }
    };

    public CircleBrushSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    public CircleBrushSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public CircleBrushSeekBar(Context context) {
        this(context, null);
    }

    public CircleBrushSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Converts dp to pixels with the display density, e.g. 18dp at density 2 gives 36px; if the
     * conversion yields zero the raw input is returned instead.
     */
    private float toPx(float sizeInDp, DisplayMetrics displayMetrics) {
        final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDp, displayMetrics);
        return px != 0f ? px : sizeInDp;
    }

    /**
     * Called by both constructors that reach super: sets defaults, lets XML attributes override
     * them, validates the result and then configures the two paints from the final values.
     */
    private void init(Context context, AttributeSet attrs) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        thumbGravity = Gravity.CENTER;
        brushGravity = Gravity.END;
        maxProgress = 100;
        progress = 0;
        thumbSize = toPx(18, displayMetrics);
        maxBrushSize = toPx(25, displayMetrics);
        minBrushSize = toPx(4, displayMetrics);
        showBrush = false;
        backgroundColor = 0x90FFFFFF;
        progressColor = 0xFFFFFFFF;
        brushColor = 0xFFFFFFFF;
        strokeColor = 0x25000000;
        strokeWidth = toPx(1, displayMetrics);
        showThumb = true;
        touchingThumb = false;
        disableTouchOutside = false;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, TimelineResources.Styleable.CircleBrushSeekBar);
            try {
                maxProgress = a.getFloat(TimelineResources.Styleable.CircleBrushSeekBar_mtl_brush_seek_max, maxProgress);
                progress = a.getFloat(TimelineResources.Styleable.CircleBrushSeekBar_mtl_brush_seek_progress, progress);
                thumbSize = a.getDimension(TimelineResources.Styleable.CircleBrushSeekBar_mtl_brush_seek_thumb_size, thumbSize);
                // An attribute int outside 0..2 makes values()[...] throw
                // ArrayIndexOutOfBoundsException during inflation.
                thumbGravity = Gravity.values()[a.getInt(TimelineResources.Styleable.CircleBrushSeekBar_mtl_brush_seek_thumb_gravity, thumbGravity.ordinal())];
                disableTouchOutside = a.getBoolean(TimelineResources.Styleable.CircleBrushSeekBar_mtl_brush_seek_disable_touch_outside, disableTouchOutside);

                strokeWidth = a.getDimension(TimelineResources.Styleable.CircleBrushSeekBar_mtl_brush_seek_stroke_width, strokeWidth);
                strokeColor = a.getColor(TimelineResources.Styleable.CircleBrushSeekBar_mtl_brush_seek_stroke_color, strokeColor);
                backgroundColor = a.getColor(TimelineResources.Styleable.CircleBrushSeekBar_mtl_brush_seek_background_color, backgroundColor);
                progressColor = a.getColor(TimelineResources.Styleable.CircleBrushSeekBar_mtl_brush_seek_progress_color, progressColor);

                brushGravity = Gravity.values()[a.getInt(TimelineResources.Styleable.CircleBrushSeekBar_mtl_brush_seek_brush_gravity, brushGravity.ordinal())];
                brushColor = a.getColor(TimelineResources.Styleable.CircleBrushSeekBar_mtl_brush_seek_brush_color, brushColor);
                maxBrushSize = a.getDimension(TimelineResources.Styleable.CircleBrushSeekBar_mtl_brush_seek_brush_max_size, maxBrushSize);
                minBrushSize = a.getDimension(TimelineResources.Styleable.CircleBrushSeekBar_mtl_brush_seek_brush_min_size, minBrushSize);
                showBrush = a.getBoolean(TimelineResources.Styleable.CircleBrushSeekBar_mtl_brush_seek_show_brush, showBrush);
            } finally {
                // Recycling happens in finally so the TypedArray is returned even when reading an
                // attribute throws; any error from recycle itself is swallowed.
                if (a != null) {
                    try {
                        a.recycle();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        // These checks run in the constructor, so a bad combination fails inflation: gravities
        // must differ, progress may equal but not exceed maxProgress, and maxBrushSize must be at
        // least thumbSize (defaults 25dp against 18dp).
        if (thumbGravity == brushGravity) {
            throw new IllegalStateException("Gravity of the Thumb and Brush must be different");
        }

        if (progress > maxProgress) {
            throw new IllegalStateException("progress must be smaller than maxProgress. progress: " + progress + ", maxProgress: " + maxProgress);
        }

        if (maxBrushSize < thumbSize) {
            throw new IllegalStateException("brushSize must be bigger than thumbSize. brushSize: " + maxBrushSize + ", thumbSize: " + thumbSize);
        }

        // backgroundPaint is shared by the track fill, the outline and the progress fill; onDraw
        // swaps its color and style and restores the color afterwards.
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setDither(true);

        brushPaint.setColor(brushColor);
        brushPaint.setStyle(Paint.Style.FILL);
        brushPaint.setStrokeWidth(strokeWidth);
        brushPaint.setDither(true);
    }

    /**
     * Only views inflated from XML get this call, so only they schedule the first auto-hide one
     * second after inflation.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        removeCallbacks(autoHideRunnable);
        postDelayed(autoHideRunnable, 1000);
    }

    /**
     * All geometry is derived here from the new size and current progress; brushScale is set to
     * the current brush size divided by thumbSize, e.g. progress 50 of 100 with sizes 8 to 50 and
     * thumbSize 36 gives 29 / 36, about 0.81.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;

        // The track narrows to a quarter of thumbSize at the bottom, e.g. thumbSize 36 gives a top
        // width of 36 and a bottom width of 9.
        float indicator = thumbSize * 0.25f;

        // get initial value of thumbCenterX
        if (thumbGravity == Gravity.START) {
            // START and END keep a margin from the edge (thumbSize or maxBrushSize) so the thumb
            // circle and hit box stay inside the view.
            thumbCenterX = thumbSize;
        } else if (thumbGravity == Gravity.END) {
            thumbCenterX = viewWidth - maxBrushSize;
        } else {
            thumbCenterX = viewWidth / 2;
        }

        // Calculate the scale of the brush
        brushScale = lerp(progress / maxProgress * 100, minBrushSize, maxBrushSize) / thumbSize;

        // Estimate brushCenterX
        if (brushGravity == Gravity.START) {
            // The brush sits a maxBrushSize margin from its edge so a full-size brush circle fits
            // in the view.
            brushCenterX = maxBrushSize;
        } else if (brushGravity == Gravity.CENTER) {
            brushCenterX = viewWidth / 2;
        } else {
            brushCenterX = viewWidth - maxBrushSize;
        }

        // The track spans from maxBrushSize below the top to maxBrushSize above the bottom,
        // leaving room for a full-size brush circle at either end.
        path.reset();
        path.moveTo(thumbCenterX - thumbSize / 2, maxBrushSize);
        path.lineTo(thumbCenterX + thumbSize / 2, maxBrushSize);
        path.lineTo(thumbCenterX + indicator / 2, viewHeight - maxBrushSize);
        path.lineTo(thumbCenterX - indicator / 2, viewHeight - maxBrushSize);
        path.close();

        // Maps progress onto the track, top meaning max; e.g. height 240, maxBrushSize 25,
        // progress 25 of 100 gives trackLength 190 and thumbCenterY 190 - 47.5 + 25 = 167.5.
        trackLength = viewHeight - maxBrushSize * 2;
        thumbCenterY = (trackLength - (progress / maxProgress * trackLength)) + maxBrushSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super is called first, then its measured size is replaced with one resolved against this
        // view's own suggested width and height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int widthSize = resolveSize(widthMode, widthSpecSize, getSuggestedWidth());
        int heightSize = resolveSize(heightMode, heightSpecSize, getSuggestedHeight());

        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Suggests three thumb sizes of width, or five max brush sizes when the brush is shown, e.g.
     * thumbSize 36 gives 108 and maxBrushSize 50 gives 250; the dp defaults are used only when a
     * size is zero or negative.
     */
    protected int getSuggestedWidth() {
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float baseSize;
        final float defaultBaseSize = toPx(40, displayMetrics);
        final float defaultBrushBaseSize = toPx(135, displayMetrics);

        if (thumbSize <= 0) {
            baseSize = defaultBaseSize;
        } else {
            baseSize = thumbSize * 3;
        }

        float brushBaseSize;
        if (maxBrushSize <= 0) {
            brushBaseSize = defaultBrushBaseSize;
        } else {
            brushBaseSize = maxBrushSize * 5;
        }

        if (showBrush) {
            baseSize = brushBaseSize;
        }

        return (int) baseSize;
    }

    /**
     * Height does not depend on any size field; it is always 240dp in pixels.
     */
    protected int getSuggestedHeight() {
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        final float defaultHeight = toPx(240, displayMetrics);

        return (int) defaultHeight;
    }

    /**
     * EXACTLY takes the parent's size, AT_MOST caps the suggested size at it, and UNSPECIFIED or
     * any other mode uses the suggested size unchanged.
     */
    private static int resolveSize(int mode, int specSize, int contentSize) {
        switch (mode) {
            case MeasureSpec.EXACTLY:
                return specSize;
            case MeasureSpec.AT_MOST:
                return Math.min(contentSize, specSize);
            case MeasureSpec.UNSPECIFIED:
            default:
                return contentSize;
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The parent's state is nested under "instance_state" so onRestoreInstanceState can hand
        // it back; the other keys must match the ones read there.
        Bundle bundle = new Bundle();
        bundle.putParcelable("instance_state", super.onSaveInstanceState());
        bundle.putFloat("mMaxProgress", maxProgress);
        bundle.putFloat("mProgress", progress);
        bundle.putFloat("mThumbSize", thumbSize);
        bundle.putFloat("mMinBrushSize", minBrushSize);
        bundle.putFloat("mMaxBrushSize", maxBrushSize);
        bundle.putInt("mBackgroundColor", backgroundColor);
        bundle.putInt("mProgressColor", progressColor);
        bundle.putInt("mBrushColor", brushColor);
        bundle.putInt("mStrokeColor", strokeColor);
        bundle.putFloat("mStrokeWidth", strokeWidth);
        bundle.putBoolean("mRequestShowBrush", showBrush);
        bundle.putBoolean("mIsTouchThumb", touchingThumb);
        bundle.putBoolean("mIsShowThumb", showThumb);
        bundle.putBoolean("mIsDisableTouchOutside", disableTouchOutside);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Anything that is not a Bundle did not come from onSaveInstanceState here and goes
        // straight to super.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            maxProgress = bundle.getFloat("mMaxProgress", 100);
            progress = bundle.getFloat("mProgress");
            thumbSize = bundle.getFloat("mThumbSize");
            minBrushSize = bundle.getFloat("mMinBrushSize");
            maxBrushSize = bundle.getFloat("mMaxBrushSize");

            backgroundColor = bundle.getInt("mBackgroundColor", 0x90FFFFFF);
            progressColor = bundle.getInt("mProgressColor", 0xFFFFFFFF);
            brushColor = bundle.getInt("mBrushColor", 0xFFFFFFFF);
            strokeColor = bundle.getInt("mStrokeColor", 0x40000000);
            strokeWidth = bundle.getFloat("mStrokeWidth");

            showBrush = bundle.getBoolean("mRequestShowBrush");
            showThumb = bundle.getBoolean("mIsShowThumb", true);
            touchingThumb = bundle.getBoolean("mIsTouchThumb");
            disableTouchOutside = bundle.getBoolean("mIsDisableTouchOutside");

            // The paints hold their own colors and stroke width, so they are set again from the
            // restored fields; otherwise drawing would keep the values from before the restore.
            if (backgroundPaint == null) {
                backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
            backgroundPaint.setColor(backgroundColor);
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setStrokeWidth(strokeWidth);
            backgroundPaint.setDither(true);

            if (brushPaint == null) {
                brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
            brushPaint.setColor(brushColor);
            brushPaint.setStyle(Paint.Style.FILL);
            brushPaint.setStrokeWidth(strokeWidth);
            brushPaint.setDither(true);

            // super must receive the nested state it produced, not the wrapping Bundle.
            super.onRestoreInstanceState(bundle.
                    getParcelable("instance_state"));
            return;
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until onSizeChanged has built the path.
        if (path == null || path.isEmpty()) {
            return;
        }

        // The brush is drawn first so the track and thumb paint over it.
        drawBrush(canvas);

        // Remembered so the temporary outline and progress colors can be undone at the end,
        // leaving the paint on backgroundColor for the next frame.
        int cacheColor = backgroundPaint.getColor();
        backgroundPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, backgroundPaint);

        backgroundPaint.setColor(strokeColor);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, backgroundPaint);

        // The thumb is hidden only while showThumb is false and the brush is enabled, which is the
        // state during a thumb drag; without a brush it is always drawn.
        if (showThumb || !showBrush) {
            drawThumb(canvas);
        }

        // The clip covers everything from the thumb center down and 2 * maxBrushSize wide, so the
        // repainted path shows progressColor only below the thumb.
        thumbRect.left = thumbCenterX - maxBrushSize;
        thumbRect.top = thumbCenterY;
        thumbRect.right = thumbCenterX + maxBrushSize;
        thumbRect.bottom = getHeight();

        // The clip stays active for the rest of this method without save/restore, so the second
        // drawThumb redraws only the lower half of the thumb, which the progress fill just
        // covered.
        canvas.clipRect(thumbRect);
        backgroundPaint.setColor(progressColor);
        backgroundPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, backgroundPaint);

        backgroundPaint.setColor(cacheColor);

        if (showThumb || !showBrush) {
            drawThumb(canvas);
        }
    }

    /**
     * Draws a circle of radius 0.9 * thumbSize filled and outlined, then a black dot whose radius
     * runs from 2 at progress 0 to thumbSize / 2 at max, e.g. thumbSize 36 at progress 50 of 100
     * gives 2 + 50 * 16 / 100 = 10.
     */
    protected void drawThumb(Canvas canvas) {
        int cacheColor = brushPaint.getColor();
        canvas.drawCircle(thumbCenterX, thumbCenterY, thumbSize * 0.9f, brushPaint);

        brushPaint.setColor(strokeColor);
        brushPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(thumbCenterX, thumbCenterY, thumbSize * 0.9f, brushPaint);

        float radius = lerp(progress / maxProgress * 100, 2, thumbSize * 0.5f);
        brushPaint.setColor(Color.BLACK);
        canvas.drawCircle(thumbCenterX, thumbCenterY, radius, brushPaint);

        // brushPaint is shared with drawBrush, so its color and FILL style are restored before
        // returning.
        brushPaint.setColor(cacheColor);
        brushPaint.setStyle(Paint.Style.FILL);
    }

    protected void drawBrush(Canvas canvas) {
        // Only drawn during a thumb drag with the brush enabled, at the thumb's height; the radius
        // thumbSize * brushScale equals the current brush size once brushScale is set from
        // getCurrentBrushSize.
        if (showBrush && touchingThumb) {
            int cacheColor = brushPaint.getColor();
            canvas.drawCircle(brushCenterX, thumbCenterY, thumbSize * brushScale, brushPaint);

            brushPaint.setColor(strokeColor);
            brushPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(brushCenterX, thumbCenterY, thumbSize * brushScale, brushPaint);

            brushPaint.setColor(cacheColor);
            brushPaint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Check if X and Y coordinate is a point inside the box that wraps the
     * thumb
     *
     * @param x, X coordinate
     * @param y: Y coordinate
     * @return true if point is in the box
     */
    private boolean isInThumb(float x, float y) {
        // The box extends maxBrushSize each way from the thumb center; since init requires
        // maxBrushSize >= thumbSize, it is larger than the drawn 0.9 * thumbSize circle.
        float left = thumbCenterX - maxBrushSize;
        float top = thumbCenterY - maxBrushSize;
        float right = thumbCenterX + maxBrushSize;
        float bottom = thumbCenterY + maxBrushSize;

        return left < right && top < bottom  // check for empty first
                && x >= left && x < right && y >= top && y < bottom;
    }

    /**
     * Check if X and Y coordinate is a point inside the box that wraps the
     * track
     *
     * @param x, X coordinate
     * @param y: Y coordinate
     * @return true if point is in the box
     */
    private boolean isInTrack(float x, float y) {
        // Spans the same vertical range as the track path and the same width as the thumb hit box.
        float left = thumbCenterX - maxBrushSize;
        float top = maxBrushSize;
        float right = thumbCenterX + maxBrushSize;
        float bottom = viewHeight - maxBrushSize;

        return left < right && top < bottom  // check for empty first
                && x >= left && x < right && y >= top && y < bottom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stored so the first ACTION_MOVE measures its delta from the touch-down point.
                lastTouchY = event.getY();
                // Check if X, Y is in thumb region
                if (isInThumb(event.getX(), lastTouchY)) {
                    // A thumb touch starts a drag: the pending hide is cancelled, the view slides
                    // in, and the parent is asked not to intercept so a scrolling container does
                    // not take the following moves.
                    touchingThumb = true;
                    showThumb = false;
                    removeCallbacks(autoHideRunnable);
                    animateToCenter(true);
                    requestParentNoIntercept();
                    if (changeListener != null) {
                        changeListener.onStartTrackingTouch(this);
                    }
                    return true;
                } else if (disableTouchOutside) {
                    // Returning false refuses the gesture, so this view receives no later events
                    // for it.
                    return false;
                } else if (isInTrack(event.getX(), lastTouchY)) {
                    // A track touch only reveals the view and restarts the one-second hide timer;
                    // the thumb does not move.
                    removeCallbacks(autoHideRunnable);
                    animateToCenter(true);
                    postDelayed(autoHideRunnable, 1000);
                    return true;
                } else {
                    return false;
                }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // After a thumb drag the view hides at once and its end action clears
                // touchingThumb; otherwise the hide is delayed. onStopTrackingTouch is called in
                // both cases, including gestures that began on the track.
                removeCallbacks(autoHideRunnable);
                if (touchingThumb) {
                    animateAway(true);
                } else {
                    postDelayed(autoHideRunnable, 1000);
                }

                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchingThumb) { // Change thumb position only if its touching thumb
                    // Only drags that started on the thumb move it.
                    thumbCenterY += event.getY() - lastTouchY;
                    lastTouchY = event.getY();

                    // Keeps the thumb center within the track ends at maxBrushSize and height -
                    // maxBrushSize.
                    if (thumbCenterY <= maxBrushSize) {
                        thumbCenterY = maxBrushSize;
                    } else if (thumbCenterY >= getHeight() - maxBrushSize) {
                        thumbCenterY = getHeight() - maxBrushSize;
                    }

                    // Inverse of the mapping in onSizeChanged, e.g. height 240, maxBrushSize 25,
                    // thumbCenterY 72.5 gives percent 47.5 / 190 * 100 = 25 and progress 75 of
                    // 100.
                    float percent = ((thumbCenterY - maxBrushSize) / trackLength) * 100;
                    progress = maxProgress - maxProgress * (percent / 100);
                    // Keeps thumbSize * brushScale equal to the current brush size, so the drawn
                    // brush follows the drag.
                    brushScale = getCurrentBrushSize() / thumbSize;
                    // Notify the listener of the new progress
                    if (changeListener != null) {
                        changeListener.onProgressChanged(this, progress, true);
                    }
                }
                break;
        }
        // Request invalidate all view, this will trigger onDraw method again
        invalidate();
        // Any gesture accepted on ACTION_DOWN is consumed to its end, and every event triggers a
        // redraw.
        return true;
    }

    /**
     * Fills outLocation with the start [0] and end [1] brushCenterX for an animation. With reverse
     * true every branch gives the same pair reversed; animateAway uses that to hide. The array
     * needs at least two slots, otherwise this throws.
     */
    private void computePosition(float[] outLocation, boolean reverse) {
        if (outLocation == null || outLocation.length < 2) {
            throw new IllegalArgumentException("outLocation must be an array of two integers");
        }

        // The forward pass starts at the thumb side and ends at the brush position, e.g. thumb
        // CENTER, brush END, width 250, maxBrushSize 50 gives 125 then 200.
        outLocation[0] = 0;
        outLocation[1] = 0;

        if (reverse) {
            if (thumbGravity == Gravity.START) {
                if (brushGravity == Gravity.CENTER) {
                    outLocation[0] = viewWidth / 2;
                } else {
                    outLocation[0] = viewWidth - maxBrushSize;
                }
                outLocation[1] = thumbSize / 2;
            } else if (thumbGravity == Gravity.END) {
                if (brushGravity == Gravity.CENTER) {
                    outLocation[0] = viewWidth / 2;
                } else {
                    outLocation[0] = maxBrushSize;
                }
                outLocation[1] = viewWidth - maxBrushSize;
            } else {
                if (brushGravity == Gravity.START) {
                    outLocation[0] = maxBrushSize;
                    outLocation[1] = viewWidth / 2;
                } else {
                    outLocation[0] = viewWidth - maxBrushSize;
                    outLocation[1] = viewWidth / 2;
                }
            }
        } else {
            if (thumbGravity == Gravity.START) {
                outLocation[0] = thumbSize / 2;
                if (brushGravity == Gravity.CENTER) {
                    outLocation[1] = viewWidth / 2;
                } else {
                    outLocation[1] = viewWidth - maxBrushSize;
                }
            } else if (thumbGravity == Gravity.END) {
                outLocation[0] = viewWidth - maxBrushSize;
                if (brushGravity == Gravity.CENTER) {
                    outLocation[1] = viewWidth / 2;
                } else {
                    outLocation[1] = maxBrushSize;
                }
            } else {
                if (brushGravity == Gravity.START) {
                    outLocation[0] = viewWidth / 2;
                    outLocation[1] = maxBrushSize;
                } else {
                    outLocation[0] = viewWidth / 2;
                    outLocation[1] = viewWidth - maxBrushSize;
                }
            }
        }
    }

    /**
     * Interpolates brushScale as percent goes from 0 to 1, turned into the 0..100 scale lerp
     * expects. With current size 50 and thumbSize 36 the forward pass goes from 0.72 to about
     * 1.39, so the radius grows from about 26 to 50; with current size 18 it goes from 1 to 0.5, a
     * radius of 36 down to 18. reverse runs the same ranges backwards.
     */
    private void updateBrushScale(float percent, boolean reverse) {
        float curBrushSize = getCurrentBrushSize();
        float from, to;

        if (reverse) {
            if (thumbSize / curBrushSize > 1) {
                from = curBrushSize / thumbSize;
                to = 1;
            } else {
                from = curBrushSize / thumbSize;
                to = thumbSize / curBrushSize;
            }
        } else {
            if (thumbSize / curBrushSize > 1) {
                from = 1;
                to = curBrushSize / thumbSize;
            } else {
                from = thumbSize / curBrushSize;
                to = curBrushSize / thumbSize;
            }
        }
        this.brushScale = lerp(percent * 100, from, to);
    }

    private void animateToCenter(boolean animate) {
        if (animate) {
            // The brush's size and position follow the slide-in animation frame by frame, and only
            // when the brush is enabled.
            ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (showBrush) {
                        float fraction = animation.getAnimatedFraction();
                        updateBrushScale(fraction, false);
                        float[] outLocation = new float[2];
                        computePosition(outLocation, false);
                        brushCenterX = lerp(fraction * 100, outLocation[0], outLocation[1]);
                        invalidate();
                    }
                }
            };

            // ViewPropertyAnimator.setUpdateListener exists from API 19 (KITKAT); older versions
            // animate TRANSLATION_X with an ObjectAnimator that takes the same listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                animate().translationX(0).setDuration(200).setUpdateListener(updateListener).start();
            } else {
                ObjectAnimator oa = ObjectAnimator.ofFloat(this, View.TRANSLATION_X, 0).setDuration(200);
                oa.addUpdateListener(updateListener);
                oa.start();
            }
        } else {
            // Without animation the view snaps back with no brush updates.
            setTranslationX(0);
        }
    }

    private void animateAway(boolean animate) {
        // The view slides off toward the thumb's edge: START moves left by thumbSize, END moves
        // right by maxBrushSize, and CENTER moves half the width left, or right when the brush is
        // at START, e.g. width 250 gives -125 or +125.
        float toX = -getWidth() / 2f;

        if (thumbGravity == Gravity.START) {
            toX = -thumbSize;
        } else if (thumbGravity == Gravity.END) {
            toX = maxBrushSize;
        } else {
            if (brushGravity == Gravity.START) {
                toX = toX * -1;
            }
        }

        if (animate) {
            ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (showBrush) {
                        float fraction = animation.getAnimatedFraction();
                        updateBrushScale(fraction, true);
                        float[] outLocation = new float[2];
                        computePosition(outLocation, true);
                        brushCenterX = lerp(fraction * 100, outLocation[0], outLocation[1]);
                        invalidate();
                    }
                }
            };

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // withEndAction on newer versions and onAnimationEnd on older ones both run
                // thumbEndRunnable, so the drag state is always reset when the slide finishes.
                animate().translationX(toX).setDuration(200).setUpdateListener(updateListener).withEndAction(thumbEndRunnable).start();
            } else {
                ObjectAnimator oa = ObjectAnimator.ofFloat(this, View.TRANSLATION_X, toX).setDuration(200);
                oa.addUpdateListener(updateListener);
                oa.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        thumbEndRunnable.run();
                    }
                });
                oa.start();
            }
        } else {
            setTranslationX(toX);
            // Without animation the end action runs synchronously, right after the jump.
            thumbEndRunnable.run();
        }
    }

    private void requestParentNoIntercept() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Alternative for Mathf.Lerp in Unity
     *
     * @param a: start value
     * @param b: end value
     * @param t: value used to interpolate between a and b
     * @return interpolated value between the two floats
     */
    private float lerp(float t, float a, float b) {
        // t is a percentage from 0 to 100, not a fraction, and it is not clamped, e.g. lerp(50, 4,
        // 25) = 14.5 while t = 150 goes past b.
        return a + t * (b - a) / 100;
    }

    /**
     * @param color color int
     */
    @Override
    public void setBackgroundColor(int color) {
        // Does not call View.setBackgroundColor; only the track fill color changes.
        backgroundColor = color;
        backgroundPaint.setColor(color);
        invalidate();
    }

    /**
     * get background color
     *
     * @return int
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * @param color color int
     */
    public void setStrokeColor(int color) {
        // The stroke color is read when drawing, so a redraw is enough.
        strokeColor = color;
        invalidate();
    }

    /**
     * get stroke color
     *
     * @return int
     */
    public int getStrokeColor() {
        return strokeColor;
    }

    /**
     * @return float
     */
    public float getMaxProgress() {
        return maxProgress;
    }

    /**
     * @param max progress
     */
    public void setMaxProgress(float max) {
        // Only the thumb position is recomputed from the existing progress, and the change is
        // reported with fromUser false; progress itself is kept as it is.
        maxProgress = max;
        thumbCenterY = (trackLength - (this.progress / maxProgress * trackLength)) + maxBrushSize;
        invalidate();
        if (changeListener != null) {
            changeListener.onProgressChanged(this, progress, false);
        }
    }

    /**
     * @return float
     */
    public float getMaxBrushSize() {
        return maxBrushSize;
    }

    /**
     * @return float
     */
    public float getMinBrushSize() {
        return minBrushSize;
    }

    /**
     * @return float
     */
    public float getCurrentBrushSize() {
        // Maps progress linearly between the min and max brush sizes, e.g. progress 50 of 100 with
        // sizes 4 and 25 gives 14.5.
        float scale = progress / maxProgress * 100;
        return lerp(scale, minBrushSize, maxBrushSize);
    }

    /**
     * @return float
     */
    public float getProgress() {
        return progress;
    }

    /**
     * @param newProgress progress
     */
    public void setProgress(float newProgress) {
        progress = newProgress;
        // Uses the same mapping as onSizeChanged; before the first layout trackLength is 0, so the
        // thumb sits at maxBrushSize until onSizeChanged recomputes it.
        thumbCenterY = (trackLength - (progress / maxProgress * trackLength)) + maxBrushSize;
        invalidate();
        if (changeListener != null) {
            changeListener.onProgressChanged(this, progress, false);
        }
    }

    /**
     * @return int
     */
    public int getProgressColor() {
        return progressColor;
    }

    /**
     * @param color color int
     */
    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    /**
     * @return int
     */
    public int getBrushColor() {
        return brushColor;
    }

    /**
     * @param color color int
     */
    public void setBrushColor(int color) {
        brushColor = color;
        // brushPaint draws both the thumb and the brush, so this recolors both.
        brushPaint.setColor(brushColor);
        brushPaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    /**
     * @return float
     */
    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * @param width stroke width
     */
    public void setStrokeWidth(float width) {
        strokeWidth = width;
        // Only the track paint gets the new width; the thumb and brush circles use brushPaint's
        // width, which is set in init, on restore and in setBrushColor.
        backgroundPaint.setStrokeWidth(width);
        invalidate();
    }

    /**
     * set option for immediately hide or show the thumb
     *
     * @param show thumb
     */
    public void setShowThumb(boolean show) {
        // Has a visible effect only when the brush is enabled, since onDraw always draws the thumb
        // otherwise.
        showThumb = show;
        invalidate();
    }

    /**
     * set custom listener
     *
     * @param listener seekbar listener
     */
    public void setOnSeekBarChangeListener(OnChangeListener listener) {
        // A single listener is kept; passing null stops the callbacks, because every call site
        // checks for null.
        changeListener = listener;
    }

    /**
     * A callback that notifies client when the progress level has been
     * changed. This includes changes that were initiated by the user through a
     * touch gesture
     */
    public interface OnChangeListener {
        /**
         * Notification that the progress level has changed. Client can use the
         * fromUser parameter to distinguish user-initiated changes from those
         * that occurred programmatically
         *
         * @param seekBar  The SeekBar whose progress has changed
         * @param progress The current progress level. This will be in the range 0...max where max
         *                 was set by {@link CircleBrushSeekBar#setMaxProgress(float)}. (The
         *                 default value for max is 100.)
         * @param fromUser True if the progress change was initiated by the user
         */
        void onProgressChanged(CircleBrushSeekBar seekBar, float progress, boolean fromUser);

        /**
         * Notification that the user has started a touch gesture. Clients can use
         * this to disable advancing the seekbar.
         *
         * @param seekBar The SeekBar in which the touch gesture began
         */
        void onStartTrackingTouch(CircleBrushSeekBar seekBar);

        /**
         * Notification that the user has finished a touch gesture. Clients can use
         * this to re-enable advancing the seekbar.
         *
         * @param seekBar The SeekBar in which the touch gesture began
         */
        void onStopTrackingTouch(CircleBrushSeekBar seekBar);
    }
}
