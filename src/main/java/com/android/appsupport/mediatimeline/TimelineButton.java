/*
 * Shows positionMs as text and lets a held press on the left or right edge step it down or up by
 * 100 ms per tick, within minDurationMs and maxDurationMs. onTouch picks the side from x against
 * roundCorner, swaps in the matching gradient background and posts repeatRunnable. Each run steps,
 * clamps, updates the text, notifies the listener and reposts itself with a shorter delay. Release
 * or cancel restores the plain background, resets the delay and removes the pending run. The
 * setters never clamp or notify.
 */
package com.android.appsupport.mediatimeline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

/**
 * A button that shows a time position.
 *
 * <p/>
 * Holding the left edge keeps decreasing the position, holding the right edge keeps
 * increasing it, faster the longer it is held.
 */
public class TimelineButton extends TextView implements View.OnTouchListener {
    private TimelineButtonListener timelineListener;

    /**
     * Delay before the next tick. repeatRunnable shrinks it while an edge is held, and onTouch
     * resets it to 100 on release.
     */
    private long repeatIntervalMs = 100L;
    private long minDurationMs = 0L;
    private long positionMs = 0L;
    private long maxDurationMs = Integer.MAX_VALUE;
    /**
     * Corner radius in pixels, which also sets the width of each pressable edge zone in onTouch. A
     * value of 0 means onSizeChanged derives it from the size.
     */
    private float roundCorner = 0f;
    private int selectedColor = 0x30FF0000;
    private int unSelectedColor = 0xFFFF0000;
    private GradientDrawable unSelectedDrawable;
    private GradientDrawable selectedLeftDrawable;
    private GradientDrawable selectedRightDrawable;
    /**
     * false steps upward, so the runnable increments whenever the left edge is not the one held.
     */
    private boolean pressedLeft;
    /**
     * Each run moves the position 100 ms regardless of the delay, so holding speeds up as the
     * delay drops. The delay goes 98, 96, … 6, 4 and then stays at 5, i.e. from about 1 s to about
     * 20 s of position per second. Hitting a bound clamps the position and ends the repeat.
     */
    private final Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            boolean repeat;
            if (pressedLeft) {
                positionMs -= 100L;

                if (positionMs < minDurationMs) {
                    positionMs = minDurationMs;
                    repeat = false;

                } else {
                    repeat = true;
                }

            } else {
                positionMs += 100L;
                if (positionMs > maxDurationMs) {
                    positionMs = maxDurationMs;
                    repeat = false;

                } else {
                    repeat = true;
                }
            }

            setText(TimelineUtils.formatTime(positionMs));

            if (timelineListener != null) {
                // Listener failures are caught so the rescheduling below still runs.
                try {
                    timelineListener.onTimelineChanged(TimelineButton.this);
                } catch (Throwable ex) {

                }
            }

            if (repeat) {
                if (repeatIntervalMs <= 5) {
                    repeatIntervalMs = 5;
                } else {
                    repeatIntervalMs -= 2;
                }

                postDelayed(this, repeatIntervalMs);
            }
        }
    };

    public TimelineButton(Context context) {
        this(context, null);
    }

    public TimelineButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimelineButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Missing attributes keep the field defaults. The TypedArray is recycled in finally even
        // when a read throws.
        if (attrs != null) {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, TimelineResources.Styleable.TimelineButton);
            try {
                selectedColor = typedArray.getColor(TimelineResources.Styleable.TimelineButton_mtl_button_selected_color, selectedColor);
                unSelectedColor = typedArray.getColor(TimelineResources.Styleable.TimelineButton_mtl_button_unselected_color, unSelectedColor);
                roundCorner = typedArray.getDimension(TimelineResources.Styleable.TimelineButton_mtl_button_round_corner, roundCorner);

            } finally {
                if (typedArray != null) {
                    try {
                        typedArray.recycle();
                    } catch (Throwable ex) {
                    }
                }
            }
        }

        unSelectedDrawable = new GradientDrawable();
        unSelectedDrawable.setColor(unSelectedColor);
        unSelectedDrawable.setCornerRadius(roundCorner);

        // RIGHT_LEFT puts the first colour at the right, so the left-press background shows
        // selectedColor at the left edge fading to unSelectedColor. The right-press drawable is
        // its mirror image.
        selectedLeftDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{unSelectedColor, selectedColor});
        selectedLeftDrawable.setCornerRadius(roundCorner);

        selectedRightDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{unSelectedColor, selectedColor});
        selectedRightDrawable.setCornerRadius(roundCorner);

        // The subtraction icon sits on the left and the add icon on the right, matching the step
        // direction of each edge.
        setCompoundDrawablesWithIntrinsicBounds(
                TimelineUtils.getDrawable(context, TimelineResources.Drawable.mtl_ic_subtraction),
                null,
                TimelineUtils.getDrawable(context, TimelineResources.Drawable.mtl_ic_add_button),
                null);

        // init texts
        setPositionMs(positionMs);

        setOnTouchListener(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // When no corner came from attributes or setRoundCorner, 80% of the shorter side is used.
        // For example, a 300×60 view gets 48, which also sets the width of each edge zone.
        if (roundCorner == 0) {
            roundCorner = (int) ((float) Math.min(w, h) * 0.8f);
            unSelectedDrawable.setCornerRadius(roundCorner);
            selectedLeftDrawable.setCornerRadius(roundCorner);
            selectedRightDrawable.setCornerRadius(roundCorner);
        }

        // restore if needed
        applyBackground(unSelectedDrawable);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only single-pointer events act, but every event returns true, so this view keeps
        // receiving the whole gesture.
        if (event.getPointerCount() == 1) {
            final int x = (int) event.getX();
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // With width 300 and roundCorner 48, x up to 48 is the left zone and x from
                    // 252 is the right. If the zones overlap the left wins, and a press between
                    // them changes nothing.
                    boolean left = x <= roundCorner;
                    boolean right = x >= getMeasuredWidth() - roundCorner;

                    pressedLeft = left;

                    if (left || right) {
                        applyBackground(left ? selectedLeftDrawable : selectedRightDrawable);
                        // A delay of 0 runs the first step on a later message-loop pass instead of
                        // inside this callback.
                        postDelayed(repeatRunnable, 0L);

                        // Keeps a scrolling parent from taking over the gesture while an edge is
                        // held.
                        disallowParentIntercept();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                    applyBackground(unSelectedDrawable);

                    pressedLeft = false;
                    repeatIntervalMs = 100L;
                    removeCallbacks(repeatRunnable);
                    break;
            }
        }

        return true;
    }

    /**
     * Negative values leave the corner and backgrounds unchanged.
     */
    public void setRoundCorner(float roundCorner) {
        if (roundCorner >= 0f) {
            this.roundCorner = roundCorner;
            unSelectedDrawable.setCornerRadius(roundCorner);
            selectedLeftDrawable.setCornerRadius(roundCorner);
            selectedRightDrawable.setCornerRadius(roundCorner);
            applyBackground(unSelectedDrawable);
        }
    }

    /**
     * Takes any value, even outside minDurationMs and maxDurationMs, and does not call the
     * listener.
     */
    public void setPositionMs(long positionMs) {
        this.positionMs = positionMs;
        setText(TimelineUtils.formatTime(positionMs));
    }

    public long getPositionMs() {
        return positionMs;
    }

    /**
     * Values of zero or less are ignored, so only a positive lower bound can be set here.
     */
    public void setMinDurationMs(long minDurationMs) {
        if (minDurationMs > 0) {
            this.minDurationMs = minDurationMs;
        }
    }

    public long getMinDurationMs() {
        return minDurationMs;
    }

    /**
     * Values of zero or less are ignored, so the bound stays at its previous value.
     */
    public void setMaxDurationMs(long maxDurationMs) {
        if (maxDurationMs > 0) {
            this.maxDurationMs = maxDurationMs;
        }
    }

    public long getMaxDurationMs() {
        return maxDurationMs;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        selectedLeftDrawable.setColors(new int[]{unSelectedColor, selectedColor});
        selectedRightDrawable.setColors(new int[]{unSelectedColor, selectedColor});
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    /**
     * Also recolours the plain background shown when no edge is pressed.
     */
    public void setUnSelectedColor(int unSelectedColor) {
        this.unSelectedColor = unSelectedColor;
        selectedLeftDrawable.setColors(new int[]{unSelectedColor, selectedColor});
        selectedRightDrawable.setColors(new int[]{unSelectedColor, selectedColor});

        unSelectedDrawable.setColor(unSelectedColor);
    }

    public int getUnSelectedColor() {
        return unSelectedColor;
    }

    /**
     * setBackground exists from API 16; older versions use setBackgroundDrawable.
     */
    private void applyBackground(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(drawable);

        } else {
            setBackgroundDrawable(drawable);
        }
    }

    private void disallowParentIntercept() {
        ViewParent parent = getParent();
        if (parent == null) {
            return;
        }
        parent.requestDisallowInterceptTouchEvent(true);
    }

    public void setOnTimelineChanged(TimelineButtonListener listener) {
        this.timelineListener = listener;
    }

    /**
     * The listener for changing the position of the timeline.
     */
    public interface TimelineButtonListener {
        /**
         * Called when this timeline has been changed.
         *
         * @param button the timeline view
         */
        void onTimelineChanged(TimelineButton button);
    }
}
