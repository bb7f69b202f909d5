package com.android.appsupport.mediatimeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TimelineVideoSeekBarTest {

    /**
     * Cut middle: overlapping cuts merge, the kept parts are the gaps, the limit refuses a further cut, clearing
     * empties the list; a selection is any range short of the whole (the trim tool's test).
     */
    @Test
    public void cutSegmentsGiveKeptParts() throws Exception {
        TimelineVideoSeekBar bar = new TimelineVideoSeekBar(RuntimeEnvironment.getApplication());
        bar.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bar.layout(0, 0, 480, bar.getMeasuredHeight());
        bar.setTotalDurationMs(20000);
        bar.setTimeMs(0, 20000);
        bar.setMaxSegmentSize(2);
        assertFalse(bar.hasSelection());

        cut(bar, 4000, 8000);
        assertFalse(bar.hasSelection());
        cut(bar, 6000, 10000);
        cut(bar, 14000, 16000);
        assertEquals(2, bar.getSegmentSize());

        List<Segment> kept = bar.getOutSegments();
        assertEquals(3, kept.size());
        assertRange(0, 4000, kept.get(0));
        assertRange(10000, 14000, kept.get(1));
        assertRange(16000, 20000, kept.get(2));

        bar.setTimeMs(18000, 19000);
        assertTrue(bar.hasSelection());
        try {
            bar.setSegment();
            fail("a third segment is over the limit");
        } catch (TimelineVideoSeekBar.MaxSegmentSizeException expected) {
        }
        assertEquals(2, bar.getSegmentSize());

        bar.claimTouchIfDragging();
        assertEquals(0, bar.getSegmentSize());
        assertTrue(bar.getOutSegments().isEmpty());
    }

    private static void cut(TimelineVideoSeekBar bar, long startMs, long endMs) throws Exception {
        bar.setTimeMs(startMs, endMs);
        bar.setSegment();
        bar.notifySegments(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void assertRange(long start, long end, Segment segment) {
        assertEquals(start, segment.getStart());
        assertEquals(end, segment.getEnd());
    }
}
