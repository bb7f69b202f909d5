/*
 * Draws a horizontal range selector for a media timeline: start and end thumbs frame a selected
 * span, and a thin position line with a time label and grab icon beneath marks playback inside it.
 * Millisecond values and pixel positions are kept side by side. Setters and computePositions turn
 * ms into x coordinates, while touch handling moves the points and notifyListener turns them back
 * into ms before calling the single listener. The start x maps straight to time, while position
 * and end x carry an offset of thumbWidth * scale. Setters called before layout are posted to run
 * later, and the protected hooks near the end let subclasses add attributes, drawing and touch
 * handling.
 */
package com.android.appsupport.mediatimeline;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public class TimelineSeekBar extends View implements PlaybackPosition {
    /**
     * Receives every change made by touch or by a finished animation; a throw inside it is caught
     * and dropped by notifyListener.
     */
    private OnTimelineChangedListener listener;

    /**
     * Multiplier on thumbWidth for the offset between a thumb's left edge and the track; it is 1
     * here, so position and end x carry exactly one thumb width.
     */
    float scale = 1.0f;

    /**
     * Pixel span that maps to totalDurationMs: the view width minus two thumb widths, e.g. 1000 -
     * 2 * 60 = 880.
     */
    float trackWidth;// 轨道总尺寸
    float thumbWidth;// 左右滑动按钮宽度
    float thumbHeight;// 左右滑动按钮高度
    /**
     * Left and right margins that bound the shadow fill; they are only set, to one thumb width,
     * when the auto padding attribute is true.
     */
    float startInset;
    float endInset;
    /**
     * Clamp limits for the left edges of the start and end thumbs during drags and animations;
     * layout, ACTION_DOWN and the range setters recompute them, so they reflect where the other
     * thumb was at that moment.
     */
    float startMinX;
    float startMaxX;
    float endMinX;
    float endMaxX;
    float strokeWidth;// 线条高度
    /**
     * y is never changed from 0 here; start and end x are thumb left edges, while the position x
     * is the line itself.
     */
    PointF startPoint;// 左侧滑动点
    PointF positionPoint;// 中间滑动点
    PointF endPoint;// 右侧滑动点
    /**
     * Width and height of the measured sample label plus 2dp padding; the height reserves room
     * below the thumbs and the width centres and clamps the label.
     */
    PointF textBounds;
    long startMs;
    long endMs;
    long positionMs;
    /**
     * Range length captured on ACTION_DOWN; during a range drag getRangeDurationMs returns it, and
     * a drag clamped at either end rebuilds the other edge from it so the span keeps its length.
     */
    long touchRangeDurationMs;
    long totalDurationMs;
    /**
     * Smallest span allowed between start and end, turned into pixels wherever the clamp limits
     * are derived.
     */
    long minRangeDurationMs;

    /**
     * True from the first ACTION_MOVE until an up or cancel resets it; read through isMoving.
     */
    boolean moved;
    boolean autoPadding;
    /**
     * At most one of these is set by ACTION_DOWN; they pick the drag behaviour in ACTION_MOVE and
     * the state code from getState.
     */
    boolean startSelected;
    boolean endSelected;
    boolean rangeSelected;
    boolean positionSelected;

    int shadowColor;
    int selectedColor;
    int unselectedColor;
    int textColor;
    int positionColor;

    /**
     * Shared by the shadows, the position line and the frame; each draw step sets the style,
     * colour and stroke width it needs, so the order of those calls matters.
     */
    Paint linePaint;
    Paint dimPaint;
    Paint textPaint;

    /**
     * Built once in init and drawn as they are on every frame; a null or recycled bitmap is
     * skipped when drawing.
     */
    Bitmap startBitmap;
    Bitmap positionBitmap;
    Bitmap endBitmap;

    public TimelineSeekBar(Context context) {
        this(context, null);
    }

    public TimelineSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimelineSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TimelineSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Sets defaults, lets XML attributes override them, then builds paints and bitmaps; the
     * bitmaps come last because they read unselectedColor and the thumb size, which the attributes
     * may have changed.
     */
    private void init(Context context, AttributeSet attrs) {
        minRangeDurationMs = 1000L;
        totalDurationMs = 10000L;// 初始10s
        startMs = 0L;
        endMs = totalDurationMs;

        shadowColor = 0x90000000;
        selectedColor = Color.RED;
        unselectedColor = Color.RED;
        positionColor = Color.WHITE;
        textColor = Color.BLACK;

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Default thumb is 22dp by 46dp and the stroke 2dp, converted with the display metrics.
        thumbWidth = TimelineUtils.dpToPx(22, metrics);
        thumbHeight = TimelineUtils.dpToPx(46, metrics);
        strokeWidth = TimelineUtils.dpToPx(2, metrics);

        int startRes = TimelineResources.Drawable.mtl_ic_arrow_left;
        int positionRes = TimelineResources.Drawable.mtl_ic_arrow_position;
        int endRes = TimelineResources.Drawable.mtl_ic_arrow_right;
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, TimelineResources.Styleable.TimelineSeekBar);
            try {
                // Subclass hook runs first, with the same TypedArray, before the array is recycled
                // in finally.
                readExtraAttributes(context, ta);
                shadowColor = ta.getColor(TimelineResources.Styleable.TimelineSeekBar_mtl_shadow_color, shadowColor);
                selectedColor = ta.getColor(TimelineResources.Styleable.TimelineSeekBar_mtl_selected_color, selectedColor);
                unselectedColor = ta.getColor(TimelineResources.Styleable.TimelineSeekBar_mtl_unselected_color, unselectedColor);
                positionColor = ta.getColor(TimelineResources.Styleable.TimelineSeekBar_mtl_position_color, positionColor);
                textColor = ta.getColor(TimelineResources.Styleable.TimelineSeekBar_mtl_text_color, textColor);

                startRes = ta.getResourceId(TimelineResources.Styleable.TimelineSeekBar_mtl_drawable_start, startRes);
                positionRes = ta.getResourceId(TimelineResources.Styleable.TimelineSeekBar_mtl_drawable_position, positionRes);
                endRes = ta.getResourceId(TimelineResources.Styleable.TimelineSeekBar_mtl_drawable_end, endRes);
                thumbWidth = ta.getDimension(TimelineResources.Styleable.TimelineSeekBar_mtl_drawable_width, thumbWidth);
                thumbHeight = ta.getDimension(TimelineResources.Styleable.TimelineSeekBar_mtl_drawable_height, thumbHeight);
                autoPadding = ta.getBoolean(TimelineResources.Styleable.TimelineSeekBar_mtl_auto_padding, autoPadding);
                // Insets take the thumb width after the dimension attribute has been read, so a
                // custom width is used.
                if (autoPadding) {
                    startInset = thumbWidth * scale;
                    endInset = thumbWidth * scale;
                }
            } finally {
                // Errors while recycling are swallowed so construction still finishes.
                if (ta != null) try {
                    ta.recycle();
                } catch (Throwable e) {
                }
            }
        }

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setDither(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeWidth);

        dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dimPaint.setColor(selectedColor);
        // Translucent overlay drawn over a thumb while it is being dragged.
        dimPaint.setAlpha(96);

        // 计算文本高度
        float padding = TimelineUtils.dpToPx(2, metrics);
        Rect textRect = new Rect();
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(TimelineUtils.spToPx(12, metrics));
        String sampleText = "99:99.9";
        // A fixed sample string is measured so the room kept for the label does not change as the
        // shown time changes.
        textPaint.getTextBounds(sampleText, 0, sampleText.length(), textRect);
        textBounds = new PointF(textRect.width() + padding, textRect.height() + padding);

        // Thumb sizes are truncated to whole pixels for the bitmaps.
        startBitmap = createThumbBitmap(context, (int) thumbWidth, (int) thumbHeight, startRes);
        positionBitmap = createPositionBitmap(context, positionRes);
        endBitmap = createThumbBitmap(context, (int) thumbWidth, (int) thumbHeight, endRes);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every size change re-derives the track width, the points and the clamp limits.
        computePositions(w, h, oldw, oldh);
    }

    /**
     * 计算所有滑动点位置
     *
     * @param w    View宽
     * @param h    View高
     * @param oldw 旧View宽
     * @param oldh 旧View高
     */
    protected void computePositions(int w, int h, int oldw, int oldh) {
        // Example: w 1000 and thumbWidth 60 give trackWidth 880.
        trackWidth = w - thumbWidth * 2;

        // On the first call the points start as a full range with the position at time 0: start x
        // 0, position x 60 and end x 940 for the numbers above; stored ms are only mapped on later
        // calls.
        if (startPoint == null) {
            startPoint = new PointF(0, 0);
        } else {
            // Example: startMs 2500 of 10000 maps to 0.25 * 880 = 220.
            startPoint.x = (float) startMs / totalDurationMs * trackWidth;// 根据时间占比计算滑动点位置
        }

        if (positionPoint == null) {
            positionPoint = new PointF(startPoint.x + thumbWidth * scale, 0);
        } else {
            positionPoint.x = (float) positionMs / totalDurationMs * trackWidth + thumbWidth * scale;
        }

        if (endPoint == null) {
            endPoint = new PointF(w - thumbWidth * scale, 0);
        } else {
            // Example: endMs 7500 of 10000 maps to 660 + 60 = 720.
            endPoint.x = (float) endMs / totalDurationMs * trackWidth + thumbWidth * scale;
        }

        // Keeps the thumbs at least minRangeDurationMs apart. With the numbers above, minRangeWidth is 88,
        // startMaxX 792 and endMinX 148.
        float minRangeWidth = (float) minRangeDurationMs / totalDurationMs * trackWidth;

        startMinX = 0;
        startMaxX = trackWidth - minRangeWidth;

        // endMinX is the lowest left edge for the end thumb while start sits at 0: one thumb width
        // plus the minimum span.
        endMinX = thumbWidth * scale + minRangeWidth;
        endMaxX = w - thumbWidth * scale;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Ms values are stored, not pixels, so a restored view can map them onto whatever size it
        // gets.
        Bundle bundle = new Bundle();
        bundle.putParcelable("instance_state", super.onSaveInstanceState());
        bundle.putLong("mStartMs", startMs);
        bundle.putLong("mEndMs", endMs);
        bundle.putLong("mPositionMs", positionMs);
        bundle.putLong("mTotalDurationMs", totalDurationMs);
        bundle.putLong("mMinRangeDurationMs", minRangeDurationMs);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Missing end and total values default to 10000; missing start, position and minimum
            // values come back as 0 from getLong.
            this.startMs = bundle.getLong("mStartMs");
            this.endMs = bundle.getLong("mEndMs", 10000L);
            this.positionMs = bundle.getLong("mPositionMs");
            this.totalDurationMs = bundle.getLong("mTotalDurationMs", 10000L);
            this.minRangeDurationMs = bundle.getLong("mMinRangeDurationMs");

            // These setters re-run the ms-to-pixel mapping; before layout they are posted, so they
            // can apply after computePositions has created the points.
            setPositionMs(positionMs);
            setTimeMs(startMs, endMs);

            // The parent's own state is restored from the nested entry.
            Parcelable superState = bundle.getParcelable("instance_state");
            super.onRestoreInstanceState(superState);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int newWidth = getMeasuredWidth();
        // Height needed to stack the thumbs, the label and the position icon.
        int newHeight = Math.round(thumbHeight + textBounds.y + positionBitmap.getHeight());

        int measuredHeight = getMeasuredHeight();
        // A positive measured height is kept only when it is smaller than the needed height.
        // Example: needed 250 with 300 offered gives 250, 200 offered stays 200, and 0 gives 250.
        if (measuredHeight <= 0 || measuredHeight >= newHeight) {
            measuredHeight = newHeight;
        }

        setMeasuredDimension(newWidth, measuredHeight);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until computePositions has created the points.
        if (startPoint == null || endPoint == null || positionPoint == null) return;
        final float width = getWidth();
        // Call order sets the layering: shadows, subclass extras, frame and position line, thumbs
        // over the frame ends, then label and icon.
        drawShadows(canvas, width);
        drawExtra(canvas);
        drawRangeFrame(canvas);
        drawThumbs(canvas);
        drawTimeLabel(canvas, width);
    }

    protected void drawShadows(final Canvas canvas, final float width) {
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(shadowColor);
        // Dims the area left of the start thumb and right of the end thumb, each thumbHeight tall
        // and limited by the insets.
        canvas.drawRect(startInset, 0, startPoint.x, startPoint.y + thumbHeight, linePaint);
        canvas.drawRect(endPoint.x + thumbWidth, endPoint.y, width - endInset, endPoint.y + thumbHeight, linePaint);
    }

    protected void drawRangeFrame(final Canvas canvas) {
        // Frame runs between the thumb centres, so its ends sit under the thumb bitmaps; top and
        // bottom move in by half the stroke so the stroke stays inside thumbHeight.
        float startX = startPoint.x + thumbWidth / 2;
        float startY = strokeWidth / 2;
        float endX = endPoint.x + thumbWidth / 2;
        float endY = thumbHeight - startY;

        linePaint.setColor(positionColor);
        // Position line uses half the stroke width; the width is set back below so the frame keeps
        // the full stroke.
        linePaint.setStrokeWidth(strokeWidth / 2);
        canvas.drawLine(positionPoint.x, positionPoint.y, positionPoint.x, positionPoint.y + thumbHeight, linePaint);

        // Style and width are reset because drawShadows and the line above changed them on the
        // shared paint.
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setColor(unselectedColor);
        canvas.drawRect(startX, startY, endX, endY, linePaint);
    }

    protected void drawThumbs(final Canvas canvas) {
        if (startBitmap != null && !startBitmap.isRecycled()) {
            canvas.drawBitmap(startBitmap, startPoint.x, startPoint.y, null);
            // A dragged thumb gets the translucent overlay on top of its bitmap.
            if (startSelected) {
                canvas.drawRect(startPoint.x, startPoint.y, startPoint.x + thumbWidth,
                        startPoint.y + thumbHeight, dimPaint);
            }
        }
        if (endBitmap != null && !endBitmap.isRecycled()) {
            canvas.drawBitmap(endBitmap, endPoint.x, endPoint.y, null);
            if (endSelected) {
                canvas.drawRect(endPoint.x, endPoint.y, endPoint.x + thumbWidth,
                        endPoint.y + thumbHeight, dimPaint);
            }
        }
    }

    protected void drawTimeLabel(final Canvas canvas, final float width) {
        String timeText = TimelineUtils.formatTime(positionMs);
        // Baseline sits textBounds.y below the thumbs; the icon is drawn from the same y, so it
        // hangs under the label.
        float y = textBounds.y + thumbHeight;
        float x = positionPoint.x - textBounds.x / 2;
        // Keeps the label on screen: it is centred on the line, but pinned to x 2 when it would
        // start left of 0 and to width - textBounds.x when it would pass the right edge. Example:
        // width 1000 and label width 100 give 900 for a line at 980 and 2 for a line at 20.
        x = x < 0 ? 2 : (positionPoint.x + textBounds.x / 2) > width ? width - textBounds.x : x;

        canvas.drawText(timeText, x, y, textPaint);
        if (positionBitmap != null && !positionBitmap.isRecycled()) {
            // The icon is dimmed while dragged by drawing it with textPaint at alpha 160; alpha
            // returns to 255 afterwards so the next label is opaque.
            if (positionSelected) {
                textPaint.setAlpha(160);
            }
            // Icon is centred on the line and truncated to a whole pixel.
            x = positionPoint.x - (positionBitmap.getWidth() / 2f);
            canvas.drawBitmap(positionBitmap, ((int) x), y, textPaint);
            textPaint.setAlpha(255);
        }
    }

    /**
     * Separate hook so a subclass can change the end thumb's hit area; by default it matches the
     * start thumb's.
     */
    protected boolean isEndThumbHit(PointF point, float x, float y) {
        return isThumbHit(point, x, y);
    }

    protected boolean isThumbHit(PointF point, float x, float y) {
        // Hit box is the thumb's width and reaches below the thumb by the label height.
        return x <= point.x + thumbWidth// 只能在左右滑动按钮的范围内操作
                && x >= point.x
                && y <= point.y + thumbHeight + textBounds.y
                && y >= point.y;
    }

    /**
     * Two ways to grab the position: a band four stroke widths wide around the line down through
     * the label, or the icon area, as wide as the icon and reaching one icon height above and
     * below the label baseline.
     */
    protected boolean isPositionHit(PointF point, float x, float y) {
        boolean hitLine = x <= point.x + strokeWidth * 2// 只能在中间线2 * strokeWidth的范围内操作
                && x >= point.x - strokeWidth * 2
                && y <= point.y + thumbHeight + textBounds.y
                && y >= point.y;
        if (hitLine) return true;
        if (positionBitmap != null) {
            float textBottom = textBounds.y + thumbHeight;
            float hitWidth = positionBitmap.getWidth() / 2f;
            float hitHeight = positionBitmap.getHeight();
            hitLine = x <= point.x + hitWidth// icon的hit范围宽度为icon宽度，高度为两倍icon高度
                    && x >= point.x - hitWidth
                    && y <= point.y + textBottom + hitHeight
                    && y >= point.y + textBottom - hitHeight;
        }
        return hitLine;
    }

    /**
     * True between the start thumb's right edge and the end thumb's left edge within thumb height,
     * i.e. inside the frame; used to start a range drag.
     */
    protected boolean isInRange(float x, float y) {
        return x >= startPoint.x + thumbWidth * scale// 排除左侧滑动按钮区域，大于左侧icon右边界（线条左边界）
                && x <= endPoint.x// 小于右侧scale后的icon左边界（线条右边界）
                && y >= startPoint.y
                && y <= thumbHeight;
    }

    private float lastTouchX;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Events with more than one pointer, or while disabled, are consumed and ignored, so moves
        // made while a second finger is down change nothing.
        if (event.getPointerCount() != 1 || !isEnabled()) {
            return true;
        }

        float minRangeWidth = (float) minRangeDurationMs / totalDurationMs * trackWidth;// 根据最小范围长度，和总长度，计算最小范围长度占比

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                lastTouchX = event.getX();
                final float y = event.getY();
                // Read before any flag is set, so this is endMs - startMs from the last
                // notification.
                touchRangeDurationMs = getRangeDurationMs();
                // Hit tests run in the order start, end, position, then extra or range, so the
                // first match wins where areas overlap, such as the position line next to a thumb.
                if (isThumbHit(startPoint, lastTouchX, y)) {
                    startSelected = true;

                    // Recomputed on every press from the current end thumb. Example: endPoint.x
                    // 720, thumbWidth 60 and minRangeWidth 88 give 572.
                    startMaxX = endPoint.x - thumbWidth * scale - minRangeWidth;
                } else {
                    if (isEndThumbHit(endPoint, lastTouchX, y)) {
                        endSelected = true;

                        // The end thumb may come no closer to the start thumb's left edge than one
                        // thumb width plus the minimum span.
                        endMinX = startPoint.x + thumbWidth * scale + minRangeWidth;
                    } else if (isPositionHit(positionPoint, lastTouchX, y)) {
                        positionSelected = true;

                        // Both limits are refreshed because the position clamp in ACTION_MOVE is
                        // derived from them.
                        startMaxX = endPoint.x - thumbWidth * scale - minRangeWidth;
                        endMinX = startPoint.x + thumbWidth * scale + minRangeWidth;
                    } else if (shouldHandleExtraTouch(event)) {
                        if (isInRange(lastTouchX, y)) {
                            rangeSelected = true;
                        } else {
                            return true;
                        }
                    } else if (isInRange(lastTouchX, y)) {
                        rangeSelected = true;
                    }
                }
                notifyListener(MotionEvent.ACTION_DOWN);
                invalidate();
                // Only a press that selected something keeps the gesture and stops the parent from
                // intercepting later moves; returning false lets the rest of the gesture go
                // elsewhere.
                if (startSelected || endSelected || positionSelected || rangeSelected) {
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                moved = true;
                // Hook runs on every move before any point changes.
                onExtraMove(event);
                float touchX = event.getX();
                // Each move applies only the delta since the previous event; lastTouchX follows
                // the finger even while a point is clamped.
                float movedX = touchX - lastTouchX;
                lastTouchX = event.getX();
                if (startSelected) {
                    startPoint.x += movedX;// 可能超出左右边界，例如小于0，大于endPoint.x，范围如下。
                    // 将第二个滑动按钮尺寸作为滑动范围（左侧第一个和中间的滑动按钮的位置，在scale小于中间的滑动按钮width的情况可能会有重叠）
                    positionPoint.x = startPoint.x + thumbWidth * scale;
                    // The line moves with the start thumb, so positionMs equals startMs after
                    // notify, and both are clamped together. Example: start limits 0 and 572 hold
                    // a drag to 600 at 572, with the line at 632.
                    if (startPoint.x <= startMinX) {
                        startPoint.x = startMinX;
                        positionPoint.x = startMinX + thumbWidth * scale;
                    } else if (startPoint.x >= startMaxX) {
                        startPoint.x = startMaxX;
                        positionPoint.x = startMaxX + thumbWidth * scale;
                    }
                } else if (endSelected) {
                    endPoint.x += movedX;
                    // The line snaps to the end thumb's left edge, which maps to the same ms as
                    // endMs.
                    positionPoint.x = endPoint.x;
                    if (endPoint.x <= endMinX) {
                        endPoint.x = endMinX;
                        positionPoint.x = endMinX;
                    } else if (endPoint.x >= endMaxX) {
                        endPoint.x = endMaxX;
                        positionPoint.x = endMaxX;
                    }
                } else if (positionSelected) {
                    positionPoint.x += movedX;
                    // These bounds reduce to the start thumb's right edge and the end thumb's left
                    // edge, as set on ACTION_DOWN. endMinX - minRangeWidth is startPoint.x + thumbWidth *
                    // scale, and the upper bound is endPoint.x. This keeps the line inside the
                    // frame.
                    if (positionPoint.x <= endMinX - minRangeWidth) {
                        positionPoint.x = endMinX - minRangeWidth;
                    } else if (positionPoint.x >= startMaxX + thumbWidth * scale + minRangeWidth) {
                        positionPoint.x = startMaxX + thumbWidth * scale + minRangeWidth;
                    }
                } else if (rangeSelected) {
                    // Both thumbs shift by the same delta; when one hits its limit, the other is
                    // rebuilt from the captured duration and the last notified ms, so the span
                    // keeps its length. Example: start held at 0 with startMs 0 and 4000 of 10000
                    // puts end at 352 + 60 = 412.
                    startPoint.x = startPoint.x + movedX;
                    endPoint.x = endPoint.x + movedX;

                    if (startPoint.x <= startMinX) {
                        startPoint.x = startMinX;
                        endPoint.x = (startMs + touchRangeDurationMs) / (float) totalDurationMs * trackWidth + thumbWidth * scale;
                    } else if (endPoint.x >= endMaxX) {
                        startPoint.x = (endMs - touchRangeDurationMs) / (float) totalDurationMs * trackWidth;
                        endPoint.x = endMaxX;
                    }
                }
                // Converts the moved points to ms and reports them, even when nothing is selected.
                notifyListener(MotionEvent.ACTION_MOVE);// 通知进度变化
                break;
            }
            case MotionEvent.ACTION_UP: {
                // call before resetting
                onExtraUp(event);
                // Listener sees the final ms with the state code still set; the flags are cleared
                // right after.
                notifyListener(MotionEvent.ACTION_UP);
                resetDragState();
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // Cancel skips onExtraUp but otherwise ends the drag like an up.
                notifyListener(MotionEvent.ACTION_CANCEL);
                resetDragState();
                break;
            }
            default: {
                break;
            }
        }
        // Redraws after every event that gets this far, including cancel and other actions.
        invalidate();
        return true;
    }

    protected void resetDragState() {
        startSelected = false;
        endSelected = false;
        positionSelected = false;
        rangeSelected = false;
        moved = false;
    }

    protected void notifyListener(int action) {
        // Pixels to ms for all three values: start has no offset, while position and end subtract
        // one thumb width. Example: track 880 and start x 220 give 25%, 2500 of 10000; end x 720
        // gives (720 - 60) / 880 = 75%, 7500.
        startMs = percentToMs(startPoint.x / trackWidth * 100);
        positionMs = percentToMs((positionPoint.x - thumbWidth * scale) / trackWidth * 100);
        endMs = percentToMs((endPoint.x - thumbWidth * scale) / trackWidth * 100);
        // A listener exception is caught and dropped, so touch handling goes on.
        if (this.listener != null) try {
            this.listener.onTimelineChanged(this, getState(), action);
        } catch (Throwable e) {
        }
    }

    /**
     * Returns the live point used for drawing, or null before the first layout; changing it moves
     * the drawing without updating the ms values.
     */
    public PointF getStartPoint() {
        return startPoint;
    }

    public PointF getPositionPoint() {
        return positionPoint;
    }

    public PointF getEndPoint() {
        return endPoint;
    }

    /**
     * 最小区间时长
     *
     * @param minRangeDurationMs 时长
     */
    public void setMinRangeDurationMs(long minRangeDurationMs) {
        // Zero and negative values are ignored; the new value applies once the limits are next
        // recomputed.
        if (minRangeDurationMs > 0) {
            this.minRangeDurationMs = minRangeDurationMs;
        }
    }

    public long getMinRangeDurationMs() {
        return minRangeDurationMs;
    }

    public void resetAll(boolean animation) {
        // updatePosition runs at once rather than posted, so before layout only positionMs
        // changes, while the range reset is posted.
        updatePosition(0);
        resetToFullRange(animation);
    }

    /**
     * 重置区间时间轴框线
     */
    public void resetToFullRange(boolean animation) {
        setTimeMs(0, totalDurationMs, animation);
    }

    /**
     * 总时长
     *
     * @param totalDurationMs 时长
     */
    public void setTotalDurationMs(long totalDurationMs) {
        // Non-positive or unchanged totals are ignored; only the field changes here, and the
        // points keep their places until layout or a setter maps ms to pixels again.
        if (totalDurationMs > 0 && totalDurationMs != this.totalDurationMs) {
            this.totalDurationMs = totalDurationMs;
        }
    }

    public long getTotalDurationMs() {
        return totalDurationMs;
    }

    public long getRangeDurationMs() {
        // During a range drag this returns the length captured at the press; otherwise end minus
        // start.
        if (rangeSelected) {
            return touchRangeDurationMs;
        }
        return endMs - startMs;
    }

    /**
     * 区间是否合法，根据区间时间
     *
     * @return true OR false
     */
    public boolean hasSelection() {
        // A selection exists only when the span is positive, starts at 0 or later and is not the
        // full duration. Example: 0 to 10000 of 10000 gives false, while 1000 to 10000 gives true.
        boolean minCase = startMs < endMs && startMs >= 0;
        boolean maxCase = endMs - startMs != totalDurationMs && totalDurationMs > 0;
        return minCase && maxCase;
    }

    public boolean isMoving() {
        return moved;
    }

    public int getState() {
        // State codes passed to the listener: 1 start, 4 end, 2 position, 3 range, 0 none, checked
        // in that order.
        return startSelected ? 1 : endSelected ? 4 : positionSelected ? 2 : rangeSelected ? 3 : 0;
    }

    /**
     * 根据进度，设置播放位置
     *
     * @param positionMs 时间
     */
    public void setPositionMs(final long positionMs) {
        // Before layout the update is posted to run later on the UI thread with the captured
        // value; after layout it applies at once.
        if (TimelineUtils.isLaidOut(this)) {
            updatePosition(positionMs);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    updatePosition(positionMs);
                }
            });
        }
    }

    @Override
    public long getPositionMs() {
        return positionMs;
    }

    protected void updatePosition(final long positionMs) {
        this.positionMs = positionMs;
        // Before the first layout only the ms value is stored.
        if (positionPoint != null) {
            // Example: 5000 of 10000 on a track of 880 with thumbWidth 60 gives 440 + 60 = 500.
            positionPoint.x = (float) positionMs / totalDurationMs * trackWidth + thumbWidth * scale;// 设置进度时要考虑前面的竖线
            invalidate();
        }
    }

    /**
     * 设置播放区间范围
     *
     * @param startMs start实际播放时间
     * @param endMs   end实际播放时间
     */
    public void setTimeMs(final long startMs, final long endMs) {
        setTimeMs(startMs, endMs, false);
    }

    /**
     * 设置滑块选择范围
     *
     * @param startMs   开始点
     * @param endMs     结束点
     * @param animation 是否以动画方式移动滑块
     */
    public void setTimeMs(final long startMs, final long endMs, final boolean animation) {
        // Empty or reversed ranges are ignored.
        if (endMs > startMs) {
            if (TimelineUtils.isLaidOut(this)) {
                updateRange(startMs, endMs, animation);
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        updateRange(startMs, endMs, animation);
                    }
                });
            }
        }
    }

    protected void updateRange(final long startMs, final long endMs, final boolean animation) {
        // Limits come from the target positions, so an animated thumb is clamped against where the
        // other thumb ends up. Example: 2000 to 8000 of 10000, track 880 and thumb 60 give startX
        // 176, endMinX 324, endX 764 and startMaxX 616.
        float minDuration = (float) minRangeDurationMs / totalDurationMs * trackWidth;

        if (startPoint != null) {
            // The ms value is set at once; with animation the pixels catch up over 250 ms, and the
            // ms are recomputed from them when the animation ends.
            this.startMs = startMs;
            float startX = (startMs / (float) totalDurationMs) * trackWidth;
            endMinX = thumbWidth * scale + startX + minDuration;
            if (animation) {
                animateStartTo(startPoint.x, startX);
            } else {
                startPoint.x = startX;
            }
        }
        if (endPoint != null) {
            this.endMs = endMs;
            float endX = (endMs / (float) totalDurationMs) * trackWidth + thumbWidth * scale;
            startMaxX = endX - thumbWidth * scale - minDuration;
            if (animation) {
                animateEndTo(endPoint.x, endX);
            } else {
                endPoint.x = endX;
            }
        }
        // Animated moves invalidate on each frame instead.
        if (!animation && (startPoint != null || endPoint != null)) {
            invalidate();
        }
    }

    private void animateStartTo(float start, float end) {
        // Animates x from the current to the target position; every frame clamps to startMinX and
        // startMaxX and redraws, and a throw in a frame is dropped.
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofFloat("x", start, end));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    Float x = (Float) animation.getAnimatedValue("x");
                    if (x != null) {
                        startPoint.x = x;
                        if (startPoint.x <= startMinX) {
                            startPoint.x = startMinX;
                        } else if (startPoint.x >= startMaxX) {
                            startPoint.x = startMaxX;
                        }
                        invalidate();
                    }
                } catch (Throwable e) {
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // On end, ms are recomputed from the final pixels and reported as ACTION_UP; when
                // both thumbs animate, the listener gets two such calls.
                notifyListener(MotionEvent.ACTION_UP);
            }
        });
        animator.setDuration(250L);
        animator.start();
    }

    private void animateEndTo(float start, float end) {
        // Same steps as animateStartTo, for the end thumb, clamped to endMinX and endMaxX.
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofFloat("x", start, end));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    Float x = (Float) animation.getAnimatedValue("x");
                    if (x != null) {
                        endPoint.x = x;
                        if (endPoint.x <= endMinX) {
                            endPoint.x = endMinX;
                        } else if (endPoint.x >= endMaxX) {
                            endPoint.x = endMaxX;
                        }
                        invalidate();
                    }
                } catch (Throwable e) {
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                notifyListener(MotionEvent.ACTION_UP);
            }
        });
        animator.setDuration(250L);
        animator.start();
    }

    /**
     * 设置播放开始时间
     *
     * @param startMs startMs 开始时间
     */
    public void setStartMs(final long startMs) {
        // Posted before layout, like setPositionMs.
        if (TimelineUtils.isLaidOut(this)) {
            applyStartMs(startMs);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    applyStartMs(startMs);
                }
            });
        }
    }

    @Override
    public long getStartMs() {
        return startMs;
    }

    protected void applyStartMs(final long startMs) {
        if (startPoint != null) {
            // Only the end thumb's lower limit follows this start; startMaxX is left as it was.
            this.startMs = startMs;
            startPoint.x = (startMs / (float) totalDurationMs) * trackWidth;// 根据播放时长计算位置

            // 重新计算最小范围
            float minDuration = (float) minRangeDurationMs / totalDurationMs * trackWidth;
            endMinX = startPoint.x + thumbWidth * scale + minDuration;

            invalidate();
        }
    }

    /**
     * 设置播放结束时间
     *
     * @param endMs endMs 结束时间
     */
    public void setEndMs(final long endMs) {
        if (TimelineUtils.isLaidOut(this)) {
            applyEndMs(endMs);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    applyEndMs(endMs);
                }
            });
        }
    }

    @Override
    public long getEndMs() {
        return endMs;
    }

    protected void applyEndMs(final long endMs) {
        if (endPoint != null) {
            this.endMs = endMs;
            // Example: endMs 7500 gives 660 + 60 = 720, and with the minimum span of 88, startMaxX
            // becomes 720 - 60 - 88 = 572.
            endPoint.x = (endMs / (float) totalDurationMs) * trackWidth + thumbWidth * scale;// 根据播放时长计算位置

            // 重新计算最大范围
            float minDuration = (float) minRangeDurationMs / totalDurationMs * trackWidth;
            startMaxX = endPoint.x - thumbWidth * scale - minDuration;

            invalidate();
        }
    }

    /**
     * 根据进度百分比，计算时间
     *
     * @param percent 进度百分比
     * @return 时间
     */
    private long percentToMs(float percent) {
        // Negative percents clamp to 0; the result is truncated, e.g. 33.33% of 10000 gives 3333.
        if (percent < 0) {
            percent = 0;
        }
        return (long) (totalDurationMs * (percent / 100));
    }

    /**
     * Fills the thumb with unselectedColor and centres the drawable at its intrinsic size; without
     * a drawable it draws a white dot with a radius of a quarter of the shorter side, e.g. 16.5
     * for a 66 by 138 thumb.
     */
    protected Bitmap createThumbBitmap(Context context, int width, int height, int resId) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(unselectedColor);
        canvas.drawRect(0, 0, width, height, paint);

        Drawable drawable = TimelineUtils.getDrawable(context, resId);
        if (drawable != null) {
            float left = (width / 2f) - (drawable.getIntrinsicWidth() / 2f);
            float top = (height / 2f) - (drawable.getIntrinsicHeight() / 2f);
            // save and restoreToCount undo the translate once the drawable is drawn.
            int count = canvas.save();
            canvas.translate(left, top);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            canvas.restoreToCount(count);
        } else {
            Paint aPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            aPaint.setColor(Color.WHITE);
            canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 4f, aPaint);
        }
        return bitmap;
    }

    private Bitmap createPositionBitmap(Context context, int resId) {
        Bitmap bitmap;
        Drawable drawable = TimelineUtils.getDrawable(context, resId);
        if (drawable != null) {
            // The icon is shifted down by 2dp inside a bitmap made that much taller.
            int topPadding = TimelineUtils.dpToPx(context, 2.0F);// 顶部预留 2dp
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() + topPadding, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.translate(0, topPadding);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
        } else {
            // Fallback is a rounded bar 24dp tall and 0.4 times as wide, inset by the corner
            // radius at top and bottom. Example: if 24dp is 72 pixels and 4dp is 12, the bitmap is
            // 28 by 72 and the bar runs from y 12 to 60.
            float radius = TimelineUtils.dpToPx(context, 4.0F);
            int barHeight = TimelineUtils.dpToPx(context, 24.0F);// 高度
            float height = barHeight;
            int width = (int) (barHeight * 0.4f);// 宽高比为 0.4
            bitmap = Bitmap.createBitmap(width, barHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(unselectedColor);
            canvas.drawRoundRect(new RectF(0, radius, width, height - radius), radius, radius, paint);
        }
        return bitmap;
    }

    /**
     * Replaces any earlier listener; null stops notifications.
     */
    public void setOnTimelineChanged(final OnTimelineChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Subclass hook called from init while the TypedArray is open; init recycles it afterwards.
     */
    protected void readExtraAttributes(Context context, TypedArray ta) {
    }

    /**
     * When true, ACTION_DOWN consumes presses that hit no thumb, line or frame, without selecting
     * anything.
     */
    protected boolean shouldHandleExtraTouch(MotionEvent evt) {
        return false;
    }

    /**
     * Called on every ACTION_MOVE before the points change.
     */
    protected void onExtraMove(MotionEvent evt) {
    }

    /**
     * Drawn after the shadows and before the frame, thumbs and label.
     */
    protected void drawExtra(Canvas canvas) {
    }

    /**
     * Called on ACTION_UP before the listener and before the selection flags are cleared; not
     * called on cancel.
     */
    protected void onExtraUp(MotionEvent evt) {
    }

    /**
     * state is a getState code and action the MotionEvent action behind the report; finished
     * animations report ACTION_UP.
     */
    public interface OnTimelineChangedListener {
        void onTimelineChanged(PlaybackPosition position, int state, int action);
    }
}
