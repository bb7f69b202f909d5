/*
 * Builds TimelineButtonSeekBar inside a live activity and sets its min and max durations and a
 * 2000–7500 ms range. It checks the texts, colour and icons the bar shows. One press and release
 * on the right end of the start button must then fire exactly one listener call and move the start
 * by 100 ms.
 */
package com.android.appsupport.mediatimeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.elletor.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimelineButtonSeekBarTest {

    /**
     * The editor's preview bar: inflated from the pinned layout and attrs, given the video's length and range, then
     * the user holds the "+" edge of the start button.
     */
    @Test
    public void trimRangeFromDurationAndStartButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An attribute set that carries only the unselected colour; the range text is expected to
        // show it.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.mtl_button_seek_unselected_color, "#FF00AA00").build();
        TimelineButtonSeekBar bar = new TimelineButtonSeekBar(activity, attrs);
        final List<Object[]> calls = new ArrayList<>();
        bar.setOnTimelineChanged(new TimelineButtonSeekBar.TimelineButtonSeekBarListener() {
            @Override
            public void onButtonChanged(TimelineButtonSeekBar seekBar, TimelineButton button, int index) {
                // Records the position at call time, so later moves cannot change what the asserts
                // see.
                calls.add(new Object[]{button, index, button.getPositionMs()});
            }
        });
        activity.setContentView(bar);
        // Idling runs the pending layout, so the buttons have widths before the touch below uses
        // getWidth().
        ShadowLooper.idleMainLooper();

        bar.setMinDurationMs(1000);
        bar.setMaxDurationMs(10000);
        bar.setTimeMs(2000, 7500);

        TimelineButton start = bar.findViewById(R.id.mtl_start_button);
        TextView rangeText = bar.findViewById(R.id.mtl_range_text);
        // 7500 − 2000 = 5500 ms, shown as 00:05.5.
        assertEquals(5500, bar.getRangeDurationMs());
        assertEquals("00:05.5", rangeText.getText().toString());
        assertEquals("00:02.0", start.getText().toString());
        assertEquals(0xFF00AA00, rangeText.getCurrentTextColor());
        // Both side drawables must exist; the touch below lands on the right one.
        assertNotNull(start.getCompoundDrawables()[0]);
        assertNotNull(start.getCompoundDrawables()[2]);

        long now = SystemClock.uptimeMillis();
        // x = width − 1 is the rightmost pixel. Idling between down and up runs whatever the down
        // posted.
        start.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, start.getWidth() - 1, 10, 0));
        ShadowLooper.idleMainLooper();
        start.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, start.getWidth() - 1, 10, 0));

        assertEquals(1, calls.size());
        assertSame(start, calls.get(0)[0]);
        // Index 0 marks the start button.
        assertEquals(0, calls.get(0)[1]);
        // 2000 + 100 = 2100, a single step. The range shrinks to 7500 − 2100 = 5400 ms.
        assertEquals(2100L, calls.get(0)[2]);
        assertEquals(5400, bar.getRangeDurationMs());
        assertEquals("00:05.4", rangeText.getText().toString());
    }
}
