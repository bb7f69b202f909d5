/*
 * Adds marked segments to a range seek bar: each is a filled rectangle on the track that carries a
 * time range. addSegment turns the current start and end selection into a segment, inserts it by
 * left edge, merges overlaps and enforces a count cap. On a touch, shouldHandleExtraTouch picks
 * the segment under the finger. A quick tap then either snaps the start and end points to that
 * segment and shows its remove handle, or deletes it when the handle is tapped. Segment bounds are
 * rebuilt from their times on resize, and getSegments and getOutSegments export the covered ranges
 * and the gaps between them.
 */
package com.android.appsupport.mediatimeline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;

public class TimelineVideoSeekBar extends TimelineSeekBar {

    public static class MaxSegmentSizeException extends Exception {
        MaxSegmentSizeException(String message) {
            super(message);
        }
    }

    /**
     * Static, so a single lock is shared by every instance; it guards the segment list and the
     * touch state.
     */
    private final static Object lock = new Object();
    /**
     * Kept ordered by left edge and merged by addSegment.
     */
    private final ArrayList<RectS> segments = new ArrayList<>();
    private Paint segmentPaint;
    private int maxSegmentSize = 0x7F;
    private Bitmap handleBitmap;

    /**
     * selected is the segment under the latest touch down; lastSelected is the one tapped before,
     * whose handle a later tap can hit to delete it.
     */
    private RectS selected;
    private RectS lastSelected;

    /**
     * Point of the tap that opened a segment; 0 on either axis means no handle is shown.
     */
    private float touchX;
    private float touchY;
    /**
     * Time a different segment was picked; 0 when no tap timing is pending.
     */
    private long selectTime;
    /**
     * Set once drawExtra has drawn the handle; removal requires it.
     */
    private boolean handleVisible;

    public TimelineVideoSeekBar(Context context) {
        this(context, null);
    }

    public TimelineVideoSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimelineVideoSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TimelineVideoSeekBar(Context context, AttributeSet attrs,
                                int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void readExtraAttributes(Context context, TypedArray array) {
        // Used when the attributes are absent or reading them fails.
        int segmentColor = 0xFFFFFFFF;
        int drawableRes = TimelineResources.Drawable.mtl_ic_remove_circle;
        try {
            segmentColor = array.getColor(TimelineResources.Styleable.TimelineSeekBar_mtl_segment_color, segmentColor);
            drawableRes = array.getResourceId(TimelineResources.Styleable.TimelineSeekBar_mtl_drawable_segment, drawableRes);
        } catch (Throwable e) {
            // ignored
        }
        Paint paint = segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(segmentColor);
        // segment handle icon
        handleBitmap = createHandleBitmap(context, drawableRes);
    }

    @Override
    protected void computePositions(int width, int height, int oldWidth, int oldHeight) {
        super.computePositions(width, height, oldWidth, oldHeight);
        rescaleSegments(width, height, oldWidth, oldHeight);
    }

    /**
     * Pixel bounds come back from each segment's time range, so segments keep their times across a
     * resize; the touch point scales by the same ratio, e.g. touchX 200 at width 400 becomes 400
     * at width 800.
     */
    protected void rescaleSegments(int width, int height, int oldWidth, int oldHeight) {
        synchronized (lock) {
            if (!segments.isEmpty()) {
                Iterator<RectS> iterator = segments.iterator();
                while (iterator.hasNext()) {
                    RectS segment = iterator.next();
                    layoutSegment(segment);
                }
            }
            // reset selection timer
            selectTime = 0;
            // rescale touch-point
            if (touchX > 0) {
                touchX = (touchX / oldWidth) * width;
            }
            if (touchY > 0) {
                touchY = (touchY / oldHeight) * height;
            }
            if (selected != null) {
                layoutSegment(selected);
            }
            if (lastSelected != null) {
                layoutSegment(lastSelected);
            }
        }
        invalidate();
    }

    private void layoutSegment(RectS segment) {
        Segment s = segment.getSegment();
        // Maps time onto the track and shifts both edges right by the scaled thumb width: total
        // 10,000 ms, track 900 px and offset 30 px turn 2,000 to 5,000 ms into left 210 and right
        // 480. Top and bottom are not changed.
        float left = (((float) s.getStart() / totalDurationMs) * trackWidth);
        float right = (((float) s.getEnd() / totalDurationMs) * trackWidth) + thumbWidth * scale;
        segment.left = left + thumbWidth * scale;
        segment.right = right;
    }

    @Override
    protected void drawExtra(Canvas canvas) {
        super.drawExtra(canvas);
        // Without a handle bitmap no segments are drawn at all.
        if (handleBitmap == null || handleBitmap.isRecycled()) return;
        synchronized (lock) {
            if (!segments.isEmpty()) {
                for (RectS rect : segments) {
                    canvas.drawRect(rect, segmentPaint);
                    // The handle is centered in the segment that holds the stored touch point, and
                    // handleVisible records that it was shown.
                    if (touchX > 0 && touchY > 0 && rect.contains(touchX, touchY)) {
                        int x = (int) (rect.left + rect.width() / 2 - (float) handleBitmap.getWidth() / 2);
                        float y = rect.top + rect.height() / 2 - (float) handleBitmap.getHeight() / 2;
                        canvas.drawBitmap(handleBitmap, x, y, null);
                        handleVisible = true;
                    }
                }
            }
        }
    }

    @Override
    protected boolean shouldHandleExtraTouch(MotionEvent event) {
        synchronized (lock) {
            if (!segments.isEmpty()) {
                for (RectS rect : segments) {
                    // Returns true whenever any segment exists, even if none is hit; a hit on a
                    // segment other than the current one starts the tap timer and moves the old
                    // selection to lastSelected.
                    if (rect.contains(event.getX(), event.getY())) {
                        if (selected != rect) {
                            selectTime = System.currentTimeMillis();
                            lastSelected = selected;
                            selected = rect;
                            handleVisible = false;
                        }
                        break;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onExtraMove(MotionEvent event) {
        // Dragging the start or end thumb drops the segment selection and its handle.
        if (startSelected || endSelected) {
            clearSelection();
        }
    }

    @Override
    protected void onExtraUp(MotionEvent event) {
        // A release more than 250 ms after a new segment was picked only resets the timer.
        if (selectTime > 0 && System.currentTimeMillis() - selectTime > 250) {
            selectTime = 0;
            return;
        }
        // if user click on the old position
        float x = event.getX(), y = event.getY();
        // Trace: the first tap on a segment makes it selected and takes the else branch, which
        // snaps start and end to it and stores the touch point, so the handle is drawn. A second
        // tap finds it as lastSelected, and a hit on the drawn handle removes it.
        if (lastSelected != null && lastSelected.contains(x, y)) {
            float rx = lastSelected.left + lastSelected.width() / 2 - (float) handleBitmap.getWidth() / 2;
            float ry = lastSelected.top + lastSelected.height() / 2 - (float) handleBitmap.getHeight() / 2;
            PointF point = new PointF(rx, ry);
            if (handleVisible) {
                if (isHandleHit(point, x, y)) {
                    segments.remove(lastSelected);
                    clearSelection();
                }
            }
        } else if (selected != null && selected.contains(x, y)) {
            // reset start/end position
            startPoint.x = selected.left - thumbWidth * scale;
            startPoint.y = selected.top;
            endPoint.x = selected.right;
            endPoint.y = 0;
            positionPoint.x = selected.left;
            // Recording it as lastSelected lets the next tap on it reach the removal branch.
            lastSelected = selected;
            touchX = x;
            touchY = y;
        }
    }

    @Override
    protected void resetDragState() {
        super.resetDragState();
        selectTime = 0;
    }

    @Override
    protected void applyStartMs(long millis) {
        // Setting a range in code first drops the segment selection.
        clearSelection();
        super.applyStartMs(millis);
    }

    @Override
    protected void applyEndMs(long millis) {
        clearSelection();
        super.applyEndMs(millis);
    }

    public void setMaxSegmentSize(int maxSize) {
        // Zero or negative sizes are ignored.
        if (maxSize > 0) maxSegmentSize = maxSize;
    }

    public int getMaxSegmentSize() {
        return maxSegmentSize;
    }

    public void addSegment() throws MaxSegmentSizeException {
        // The new rectangle spans the current start and end points, offset by the thumb width, and
        // carries the current start and end times.
        RectS rect = new RectS(startPoint.x + thumbWidth * scale, startPoint.y, endPoint.x, thumbHeight);
        rect.setRange(getStartMs(), getEndMs());
        synchronized (lock) {
            if (segments.isEmpty()) {
                segments.add(rect);
            } else {
                boolean append = true;
                // Inserted before the first segment whose left edge is at or right of its own,
                // keeping the list ordered by left edge.
                for (int i = 0, t = segments.size(); i < t; i++) {
                    RectS r = segments.get(i);
                    if (rect.left <= r.left) {
                        segments.add(i, rect);
                        append = false;
                        break;
                    }
                }
                if (append) segments.add(rect);
            }
            // process merging
            if (segments.size() > 1) {
                ArrayList<RectS> merged = new ArrayList<>();
                RectS target = segments.get(0);
                // One pass over the sorted list: target absorbs each next rectangle that it
                // contains, that contains it, or that has a corner inside it; otherwise that
                // rectangle becomes the new target. Pairs where either is empty are skipped.
                for (int i = 1, t = segments.size(); i < t; i++) {
                    RectS r = segments.get(i);
                    if (target.isEmpty() || r.isEmpty()) continue;
                    if (target.contains(r) || r.contains(target)
                            || target.contains(r.left, r.top)
                            || target.contains(r.right, r.bottom)) {
                        // yes, merge ...
                        target.union(r);
                        if (!merged.contains(target)) merged.add(target);
                    } else {
                        // working on next
                        if (!merged.contains(target)) merged.add(target);
                        if (!merged.contains(r)) merged.add(r);
                        target = r;
                    }
                }
                // check size
                if (merged.size() > maxSegmentSize) {
                    segments.remove(rect);
                    throw new MaxSegmentSizeException("size of list exceed getMaxSegmentSize()");
                } else {
                    // update
                    segments.clear();
                    segments.addAll(merged);
                    merged.clear();
                }
            }
        }
        invalidate();
    }

    /**
     * Called after addSegment: the frame goes back to the whole duration, so the next range can be
     * chosen and playback runs around the set segments. Animated, the listener hears ACTION_UP.
     */
    public void notifySegments(boolean animation) {
        resetToFullRange(animation);
    }

    public int getSegmentSize() {
        synchronized (lock) {
            return segments.size();
        }
    }

    public void clearSegments() {
        synchronized (lock) {
            segments.clear();
            clearSelection();
        }
        invalidate();
    }

    /**
     * Time ranges of the non-empty segments, in left-edge order.
     */
    public ArrayList<Segment> getSegments() {
        ArrayList<Segment> list = new ArrayList<>();
        // compute
        synchronized (lock) {
            if (!segments.isEmpty()) {
                for (RectS rect : segments) {
                    if (rect == null || rect.isEmpty())
                        continue;
                    list.add(rect.getSegment());
                }
            }
        }
        return list;
    }

    /**
     * Returns the uncovered gaps: total 10,000 ms with segments 2,000 to 4,000 and 6,000 to 7,000
     * gives 0 to 2,000, 4,000 to 6,000 and 7,000 to 10,000. A segment spanning the whole duration
     * is skipped.
     */
    public ArrayList<Segment> getOutSegments() {
        ArrayList<Segment> list = new ArrayList<>();
        // compute
        synchronized (lock) {
            if (!segments.isEmpty()) {
                long prevStart = 0;
                for (RectS rect : segments) {
                    if (rect == null || rect.isEmpty())
                        continue;
                    Segment s = rect.getSegment();
                    if (s.isEmpty() || s.getLength() == getTotalDurationMs())
                        continue;
                    if (s.getStart() > prevStart) {
                        list.add(new Segment(prevStart, s.getStart()));
                    }
                    prevStart = s.getEnd();
                }
                // prevStart still 0 means no usable segment was seen, and prevStart at the total
                // means the last segment reaches the end, so no tail gap is added.
                if (prevStart > 0 && prevStart < getTotalDurationMs()) {
                    list.add(new Segment(prevStart, getTotalDurationMs()));
                }
            }
        }
        return list;
    }

    /**
     * Draws the drawable 2dp lower in a bitmap 2dp taller; without one, draws an 18dp circle in
     * the unselected color with a white bar over its middle fifth, inset 3dp each side.
     */
    private Bitmap createHandleBitmap(Context context, int resId) {
        Drawable dr = TimelineUtils.getDrawable(context, resId);
        if (dr != null) {
            int pad = TimelineUtils.dpToPx(context, 2);
            Bitmap out = Bitmap.createBitmap(dr.getIntrinsicWidth(),
                    dr.getIntrinsicHeight() + pad, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            canvas.translate(0, pad);
            dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
            dr.draw(canvas);
            return out;
        } else {
            float barInset = TimelineUtils.dpToPx(context, 3);
            float size = TimelineUtils.dpToPx(context, 18);
            Bitmap out = Bitmap.createBitmap((int) size, (int) size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            canvas.drawColor(Color.TRANSPARENT);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // circle
            paint.setColor(unselectedColor);
            float radius = size * 0.5f;
            canvas.drawCircle(radius, radius, radius, paint);
            // rect
            paint.setColor(Color.WHITE);
            float barTop = size * 0.4f, barBottom = size * 0.6f;
            canvas.drawRect(barInset, barTop, size - barInset, barBottom, paint);
            return out;
        }
    }

    /**
     * False until onExtraUp has stored a touch point; otherwise tests an inclusive box of the
     * handle's size starting at rectPoint.
     */
    private boolean isHandleHit(PointF rectPoint, float x, float y) {
        if (touchX <= 0 || touchY <= 0)
            return false;
        float w = handleBitmap.getWidth();
        float h = handleBitmap.getHeight();
        return x <= rectPoint.x + w && x >= rectPoint.x
                && y <= rectPoint.y + h && y >= rectPoint.y;
    }

    /**
     * lastSelected is kept so a later tap can still reach it; zeroing the touch point hides the
     * handle.
     */
    private void clearSelection() {
        selected = null;
        handleVisible = false;
        touchX = touchY = 0;
        selectTime = 0;
    }


}
