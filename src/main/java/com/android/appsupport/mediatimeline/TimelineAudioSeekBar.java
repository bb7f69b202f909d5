/*
 * Draws an audio-style trimming bar on top of TimelineVideoSeekBar. computePositions maps startMs,
 * positionMs and endMs onto a track that is the view width minus one thumb width. The drawing
 * overrides then place the start thumb near the top and the end thumb near the bottom of a band
 * thumbHeight tall. Drawing reads the points and limits that computePositions last stored. The
 * three hit tests mirror the drawing offsets, so moving a thumb or label in a draw method needs
 * the matching change in its hit test.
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

/**
 * A SeekBar that looks like TimelineVideoSeekBar, laid out for audio.
 */
public class TimelineAudioSeekBar extends TimelineVideoSeekBar {
    public TimelineAudioSeekBar(Context context) {
        this(context, null);
    }

    public TimelineAudioSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimelineAudioSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TimelineAudioSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Runs after the parent has read its attributes, so the half-thumb scale wins. With
     * autoPadding, each inset becomes half a thumb width, e.g. 20 px for a 40 px thumb.
     */
    @Override
    protected void readExtraAttributes(Context context, final TypedArray typedArray) {
        super.readExtraAttributes(context, typedArray);

        // override
        scale = 0.5f;

        if (autoPadding) {
            startInset = this.thumbWidth * scale;
            endInset = this.thumbWidth * scale;
        }
    }

    /**
     * Builds a square bitmap whose side is the given width: a filled circle in unselectedColor
     * with the icon centred on it. If the icon resource can't be loaded, a white dot of half the
     * radius is drawn instead.
     */
    @Override
    protected Bitmap createThumbBitmap(Context context, final int width, final int height, final int imageResourceId) {
        Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(unselectedColor);
        paint.setDither(true);

        float maxRadius = (float) Math.min(width, width) / 2;
        float centerX = width / 2f;

        canvas.drawCircle(centerX, centerX, maxRadius, paint);

        Drawable iconDrawable = TimelineUtils.getDrawable(context, imageResourceId);
        if (iconDrawable != null) {
            int w = iconDrawable.getIntrinsicWidth();
            int h = iconDrawable.getIntrinsicHeight();
            float left = centerX - w / 2f;
            float top = centerX - h / 2f;
            // Saves the canvas so the translation that centres the icon is undone afterwards. For
            // example, a 24 px icon in a 40 px bitmap is drawn from (8, 8).
            int count = canvas.save();
            canvas.translate(left, top);
            iconDrawable.setBounds(0, 0, w, h);
            iconDrawable.draw(canvas);
            canvas.restoreToCount(count);

        } else {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(centerX, centerX, maxRadius / 2f, paint);
        }

        return bitmap;
    }

    /**
     * startPoint stays on the track [0, trackWidth], while positionPoint and endPoint are shifted
     * right by half a thumb. With width 1000, thumbWidth 40 and totalDurationMs 10000, trackWidth
     * is 960; startMs 2000 gives 192, positionMs 5000 gives 500 and endMs 10000 gives 980. On the
     * first layout the points are created at the track ends instead of from the times.
     */
    @Override
    protected void computePositions(int width, int height, int oldWidth, int oldHeight) {
        this.trackWidth = width - thumbWidth;

        // compute start point
        if (startPoint == null) {
            startPoint = new PointF(0f, 0f);
        } else {
            startPoint.x = (float) startMs / totalDurationMs * trackWidth;
        }

        // compute position point
        if (positionPoint == null) {
            positionPoint = new PointF(startPoint.x + thumbWidth * scale, 0f);
        } else {
            positionPoint.x = (float) positionMs / totalDurationMs * trackWidth + thumbWidth * scale;
        }

        // compute end point
        if (endPoint == null) {
            endPoint = new PointF(width - thumbWidth * scale, 0f);
        } else {
            endPoint.x = (float) endMs / totalDurationMs * trackWidth + thumbWidth * scale;
        }

        // compute minimum distance offset
        float offset = (float) minRangeDurationMs / totalDurationMs * trackWidth;
        // offset is minRangeDurationMs in pixels. In the example above, 1000 ms gives 96 px, so
        // startMaxX is 864, endMinX is 116 and endMaxX is 980, keeping the thumbs that far apart.
        startMinX = 0f;
        startMaxX = trackWidth - offset;
        endMinX = thumbWidth * scale + offset;
        endMaxX = width - thumbWidth * scale;

        rescaleSegments(width, height, oldWidth, oldHeight);
    }

    /**
     * Shades the parts outside the selection: from startInset to the start thumb's centre, and
     * from endPoint.x to width minus endInset. It leaves linePaint in FILL style, which
     * drawRangeFrame later switches to STROKE.
     */
    @Override
    protected void drawShadows(Canvas canvas, float width) {
        // draw shadows
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(shadowColor);
        canvas.drawRect(startInset, 0, startPoint.x + thumbWidth * scale, startPoint.y + thumbHeight, linePaint);
        canvas.drawRect(endPoint.x, endPoint.y, width - endInset, endPoint.y + thumbHeight, linePaint);
    }

    /**
     * Draws the playhead at half the stroke width, then the selection outline. The top and bottom
     * edges are drawn at alpha 64 and inset by half a stroke so they stay inside the band. Both
     * vertical edges are fully opaque.
     */
    @Override
    protected void drawRangeFrame(Canvas canvas) {
        // draw range line
        float startX = startPoint.x + thumbWidth * scale;
        float lineOffset = strokeWidth / 2f;
        float endX = endPoint.x;

        // the time line
        linePaint.setColor(positionColor);
        linePaint.setStrokeWidth(strokeWidth / 2f);
        canvas.drawLine(positionPoint.x, positionPoint.y, positionPoint.x, positionPoint.y + thumbHeight, linePaint);

        // range line
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeWidth);

        // top lines
        linePaint.setColor(unselectedColor);
        linePaint.setAlpha(64);
        canvas.drawLine(startX, lineOffset, endPoint.x, lineOffset, linePaint);
        canvas.drawLine(startX, thumbHeight - lineOffset, endPoint.x, thumbHeight - lineOffset, linePaint);

        // left-right line
        linePaint.setAlpha(255);
        canvas.drawLine(startX, 0, startX, thumbHeight, linePaint);
        canvas.drawLine(endX, 0, endX, thumbHeight, linePaint);
    }

    /**
     * With thumbWidth 40 and thumbHeight 120, the start bitmap's top is at y 20 and the end
     * bitmap's top is at y 60. The selection circles are centred at y 40 and y 80, with radius 20.
     * A missing or recycled bitmap skips that thumb and its circle.
     */
    @Override
    protected void drawThumbs(Canvas canvas) {
        // draw start thumb
        if (startBitmap != null && !startBitmap.isRecycled()) {
            canvas.drawBitmap(startBitmap, startPoint.x, thumbWidth * scale, null);

            if (startSelected) {
                float circleRadius = (float) Math.min(thumbWidth, thumbHeight) / 2;
                canvas.drawCircle(startPoint.x + thumbWidth * scale, thumbWidth, circleRadius, dimPaint);
            }
        }

        // draw end thumb
        if (endBitmap != null && !endBitmap.isRecycled()) {
            canvas.drawBitmap(endBitmap, endPoint.x - thumbWidth * scale, thumbHeight - thumbWidth * 1.5f, null);

            if (endSelected) {
                float circleRadius = (float) Math.min(thumbWidth, thumbHeight) / 2;
                canvas.drawCircle(endPoint.x, thumbHeight - thumbWidth, circleRadius, dimPaint);
            }
        }
    }

    /**
     * Centres the formatted position under the playhead, at baseline textBounds.y + thumbHeight,
     * and keeps it inside the view. With textBounds.x 80, a playhead at 20 gives -20 and is pinned
     * to 2; one at 980 in a 1000 px view is right-aligned at 920.
     */
    @Override
    protected void drawTimeLabel(Canvas canvas, float width) {
        String timeText = TimelineUtils.formatTime(positionMs);
        float labelY = textBounds.y + thumbHeight;
        float labelX = positionPoint.x - textBounds.x / 2f;
        if (labelX < 0) {
            labelX = 2;

        } else if (positionPoint.x + textBounds.x / 2 > width) {
            labelX = width - textBounds.x;
        }

        canvas.drawText(timeText, labelX, labelY, textPaint);

        // textPaint is shared with the text, so its alpha is dimmed to 160 only while the playhead
        // is selected and put back to 255 afterwards.
        if (positionBitmap != null && !positionBitmap.isRecycled()) {
            float x = positionPoint.x - (float) positionBitmap.getWidth() / 2;
            if (positionSelected) {
                textPaint.setAlpha(160);
            }
            canvas.drawBitmap(positionBitmap, x, labelY, textPaint);
            textPaint.setAlpha(255);
        }
    }

    /**
     * Matches the start bitmap as drawn. x runs from the point to one thumb width right, and y
     * runs from 0.5 to 1.5 thumb widths below it, e.g. 20 to 60 for a 40 px thumb.
     */
    @Override
    protected boolean isThumbHit(PointF thumbPoint, final float x, final float y) {
        if (x <= thumbPoint.x + thumbWidth && x >= thumbPoint.x &&
                y <= thumbPoint.y + thumbWidth * 1.5f && y >= thumbPoint.y + thumbWidth * 0.5f) {
            return true;
        }
        return false;
    }

    /**
     * With thumbWidth 40 and thumbHeight 120, the offset is 60. So x must be within 20 px of the
     * point, and y must run from 60 to 100 below it, matching the end bitmap.
     */
    @Override
    protected boolean isEndThumbHit(PointF thumbPoint, final float x, final float y) {
        float offset = thumbHeight - thumbWidth * 1.5f;
        if (x <= thumbPoint.x + thumbWidth * 0.5f && x >= thumbPoint.x - thumbWidth * 0.5f &&
                y <= thumbPoint.y + offset + thumbWidth && y >= thumbPoint.y + offset) {
            return true;
        }
        return false;
    }

    /**
     * Accepts a touch within two stroke widths of the playhead line. Otherwise it checks an area
     * spanning one bitmap height above and below the label baseline. That area covers the bitmap
     * hanging below the baseline and the text drawn above it.
     */
    @Override
    protected boolean isPositionHit(PointF thumbPoint, final float x, final float y) {
        boolean ret = false;

        if (x <= thumbPoint.x + strokeWidth * 2 && x >= thumbPoint.x - strokeWidth * 2 &&
                y <= thumbPoint.y + thumbHeight && y >= thumbPoint.y) {
            ret = true;
        }

        if (!ret && positionBitmap != null) {
            float offset = textBounds.y + thumbHeight;
            float halfBounds = (float) positionBitmap.getWidth() / 2;
            float bitmapHeight = (float) positionBitmap.getHeight();
            if (x < thumbPoint.x + halfBounds && x > thumbPoint.x - halfBounds &&
                    y < thumbPoint.y + offset + bitmapHeight && y > thumbPoint.y + offset - bitmapHeight) {
                ret = true;
            }
        }
        return ret;
    }
}
