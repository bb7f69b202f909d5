/*
 * Builds a start/end range picker from an inflated layout with two TimelineButton views and a
 * TextView for the range length. The buttons stay coupled: start's maximum is end minus
 * minDurationMs, end's minimum is start plus minDurationMs, and the text shows end minus start.
 * The button listeners and each position setter refresh those bounds and the text. Only the button
 * listeners notify the outer listener. setMaxDurationMs resets both positions, so it must come
 * before any position setters whose values should remain.
 */
package com.android.appsupport.mediatimeline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A SeekBar that combines two TimelineButton for changing the start and end value.
 */
public class TimelineButtonSeekBar extends FrameLayout {
    private TimelineButton startButton;
    private TextView rangeText;
    private TimelineButton endButton;

    private TimelineButtonSeekBarListener listener;
    private long minDurationMs = 0L;
    private long totalDurationMs = 0L;
    /**
     * -1 means no corner attribute was given. TimelineButton.setRoundCorner ignores negatives, so
     * each button then keeps its own corner.
     */
    private float roundCorner = -1f;
    private int selectedColor = 0x30FF0000;
    private int unSelectedColor = 0xFFFF0000;
    /**
     * Moving start raises end's lower bound, e.g. start 3000 with min 1000 stops end below 4000.
     * Index 0 marks start and 1 marks end in onButtonChanged.
     */
    private final TimelineButton.TimelineButtonListener startButtonListener = new TimelineButton.TimelineButtonListener() {
        @Override
        public void onTimelineChanged(TimelineButton it) {
            final long start = it.getPositionMs();
            // update timelines
            endButton.setMinDurationMs(start + minDurationMs);

            // update range
            rangeText.setText(TimelineUtils.formatTime(endButton.getPositionMs() - start));

            if (listener != null) {
                listener.onButtonChanged(TimelineButtonSeekBar.this, it, 0);
            }
        }
    };

    /**
     * Mirrors the start listener: end 8000 with min 1000 caps start at 7000, and thumb index 1
     * marks the end button.
     */
    private final TimelineButton.TimelineButtonListener endButtonListener = new TimelineButton.TimelineButtonListener() {
        @Override
        public void onTimelineChanged(TimelineButton it) {
            final long end = it.getPositionMs();
            // update timelines
            startButton.setMaxDurationMs(end - minDurationMs);

            // update range
            rangeText.setText(TimelineUtils.formatTime(end - startButton.getPositionMs()));

            if (listener != null) {
                listener.onButtonChanged(TimelineButtonSeekBar.this, it, 1);
            }
        }
    };

    public TimelineButtonSeekBar(Context context) {
        this(context, null);
    }

    public TimelineButtonSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimelineButtonSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    public TimelineButtonSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // A replacement layout from the attribute must contain a TimelineButton with
        // mtl_start_button, a TextView with mtl_range_text and a TimelineButton with
        // mtl_end_button. The lookups and calls below depend on all three.
        int resId = TimelineResources.Layout.mtl_timline_button_seekbar;

        if (attrs != null) {
            final TypedArray typedArray = context.obtainStyledAttributes(attrs, TimelineResources.Styleable.TimelineButtonSeekBar);

            try {
                resId = typedArray.getResourceId(TimelineResources.Styleable.TimelineButtonSeekBar_mtl_button_seek_custom_layout, resId);

                selectedColor = typedArray.getColor(TimelineResources.Styleable.TimelineButtonSeekBar_mtl_button_seek_selected_color, selectedColor);
                unSelectedColor = typedArray.getColor(TimelineResources.Styleable.TimelineButtonSeekBar_mtl_button_seek_unselected_color, unSelectedColor);
                roundCorner = typedArray.getDimension(TimelineResources.Styleable.TimelineButtonSeekBar_mtl_button_seek_round_corner, roundCorner);

            } finally {
                if (typedArray != null) {
                    try {
                        typedArray.recycle();
                    } catch (Throwable ex) {

                    }
                }
            }
        }

        inflate(context, resId, this);

        startButton = findViewById(TimelineResources.Id.mtl_start_button);
        rangeText = findViewById(TimelineResources.Id.mtl_range_text);
        endButton = findViewById(TimelineResources.Id.mtl_end_button);

        // Listeners, colours and corner are applied after inflation because they all act on the
        // found child views.
        startButton.setOnTimelineChanged(startButtonListener);
        endButton.setOnTimelineChanged(endButtonListener);

        setColor(unSelectedColor, selectedColor);
        setRoundCorner(roundCorner);
    }

    /**
     * Running both setters refreshes both bounds, and the text ends up showing totalDurationMs.
     */
    public void resetRange() {
        setStartPositionMs(0);
        setEndPositionMs(totalDurationMs);
    }

    /**
     * The value is stored only when positive. Button bounds change only when the total already
     * exceeds it: total 10000 with min 1000 caps start at 9000 and sets end's floor to start +
     * 1000. Current positions are left unchanged.
     */
    public void setMinDurationMs(long minDurationMs) {
        if (minDurationMs > 0) {
            this.minDurationMs = minDurationMs;

            if (totalDurationMs - minDurationMs > 0) {
                // update start button max range
                startButton.setMaxDurationMs(totalDurationMs - minDurationMs);

                // update end button min range
                endButton.setMinDurationMs(startButton.getPositionMs() + minDurationMs);
            }
        }
    }

    /**
     * Acts only for a positive total above minDurationMs. With total 60000 and min 5000, start
     * goes to 0 with a cap of 55000, and end goes to 60000 with a floor of 5000.
     */
    public void setMaxDurationMs(long totalDurationMs) {
        if (totalDurationMs > 0 && totalDurationMs - minDurationMs > 0) {
            this.totalDurationMs = totalDurationMs;

            // update start button range
            startButton.setPositionMs(0);
            startButton.setMinDurationMs(0);
            startButton.setMaxDurationMs(totalDurationMs - minDurationMs);

            // update end button range
            endButton.setPositionMs(totalDurationMs);
            endButton.setMinDurationMs(minDurationMs);
            endButton.setMaxDurationMs(totalDurationMs);

            // update range text
            rangeText.setText(TimelineUtils.formatTime(totalDurationMs));
        }
    }

    public long getMaxDurationMs() {
        return getTotalDurationMs();
    }

    public long getTotalDurationMs() {
        return totalDurationMs;
    }

    public long getRangeDurationMs() {
        return endButton.getPositionMs() - startButton.getPositionMs();
    }

    /**
     * Writes both positions without clamping and derives the bounds from them. Start 2000 and end
     * 9000 with min 1000 give end a floor of 3000, start a cap of 8000 and a range text for 7000
     * ms.
     */
    public void setTimeMs(long start, long end) {
        // update start button
        startButton.setPositionMs(start);
        endButton.setMinDurationMs(minDurationMs + start);

        // update end button
        endButton.setPositionMs(end);
        startButton.setMaxDurationMs(end - minDurationMs);

        rangeText.setText(TimelineUtils.formatTime(end - start));
    }

    public void setStartPositionMs(long start) {
        startButton.setPositionMs(start);
        endButton.setMinDurationMs(minDurationMs + start);

        rangeText.setText(TimelineUtils.formatTime(endButton.getPositionMs() - start));
    }

    public long getStartPositionMs() {
        return startButton.getPositionMs();
    }

    /**
     * The range text reads the start button's current position, so it stays correct after an
     * end-only change.
     */
    public void setEndPositionMs(long end) {
        endButton.setPositionMs(end);
        startButton.setMaxDurationMs(end - minDurationMs);

        rangeText.setText(TimelineUtils.formatTime(endButton.getPositionMs() - startButton.getPositionMs()));
    }

    public long getEndPositionMs() {
        return endButton.getPositionMs();
    }

    public void setRoundCorner(float roundCorner) {
        startButton.setRoundCorner(roundCorner);
        endButton.setRoundCorner(roundCorner);
    }

    /**
     * Resolves both colour resources against this view's context before applying them.
     */
    public void setColorRes(int unselectedColorRes, int selectedColorRes) {
        final Context context = getContext();
        final int unSelectedColor = TimelineUtils.getColor(context, unselectedColorRes);
        final int selectedColor = TimelineUtils.getColor(context, selectedColorRes);
        setColor(unSelectedColor, selectedColor);
    }

    public void setColor(int unSelectedColor, int selectedColor) {
        setUnSelectedColor(unSelectedColor);
        setSelectedColor(selectedColor);
    }

    /**
     * The unselected colour also becomes the range text colour.
     */
    public void setUnSelectedColor(int unSelectedColor) {
        startButton.setUnSelectedColor(unSelectedColor);
        endButton.setUnSelectedColor(unSelectedColor);

        rangeText.setTextColor(unSelectedColor);
    }

    public void setSelectedColor(int selectedColor) {
        startButton.setSelectedColor(selectedColor);
        endButton.setSelectedColor(selectedColor);
    }

    public void setOnTimelineChanged(TimelineButtonSeekBarListener listener) {
        this.listener = listener;
    }

    /**
     * Called only from the two button listeners, i.e. when a held edge steps a button. The
     * position and range setters here never call it.
     */
    public interface TimelineButtonSeekBarListener {
        void onButtonChanged(TimelineButtonSeekBar timelineSeekBar, TimelineButton thumb, int thumbIndex);
    }
}
