package com.android.appsupport.mediatimeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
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
            bar.addSegment();
            fail("a third segment is over the limit");
        } catch (TimelineVideoSeekBar.MaxSegmentSizeException expected) {
        }
        assertEquals(2, bar.getSegmentSize());

        bar.clearSegments();
        assertEquals(0, bar.getSegmentSize());
        assertTrue(bar.getOutSegments().isEmpty());
    }

    /**
     * A tap on a cut shows its removal handle; a second tap on the drawn handle, here near its left edge, removes
     * the cut (the handle icon is wider than the position icon).
     */
    @Test
    public void tapOnTheShownHandleRemovesTheCut() throws Exception {
        TimelineVideoSeekBar bar = new TimelineVideoSeekBar(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        bar.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bar.layout(0, 0, 480, bar.getMeasuredHeight());
        bar.setTotalDurationMs(20000);
        bar.setTimeMs(0, 20000);
        cut(bar, 8000, 16000);
        RectF cut = ((List<RectF>) ReflectionHelpers.getField(bar, "segments")).get(0);
        Bitmap handle = ReflectionHelpers.getField(bar, "handleBitmap");

        tap(bar, cut.centerX(), cut.centerY());
        bar.draw(new Canvas(Bitmap.createBitmap(480, bar.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(1, bar.getSegmentSize());
        tap(bar, cut.centerX() - handle.getWidth() / 2f + 1, cut.centerY());
        assertEquals(0, bar.getSegmentSize());
    }

    /**
     * The frame strip above the timeline: a path set before layout (a posted load and the first size change) and a
     * later width change each leave one strip as wide as the view, and the cached strips are written and closed.
     */
    @Test
    public void thumbStripHoldsOneSetOfFrames() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String path = new File(activity.getCacheDir(), "strip.mp4").getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        for (long us = 0; us < 3000000; us += 250000) {
            ShadowMediaMetadataRetriever.addFrame(path, us, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        }
        TimelineThumbView strip = new TimelineThumbView(activity);
        strip.setVideoPath(path);
        activity.setContentView(strip, new ViewGroup.LayoutParams(200, 50));
        settle(strip, 200);
        assertEquals(200, stripWidth(strip));

        strip.getLayoutParams().width = 300;
        strip.requestLayout();
        settle(strip, 300);
        assertEquals(300, stripWidth(strip));
        for (int i = 0; i < 200 && openStrip() != null; i++) {
            Thread.sleep(25);
        }
        assertNull(openStrip());
    }

    /** The loads run in the background: a fixed wait for all of them, longer while the strip is short. */
    private static void settle(TimelineThumbView strip, int width) throws InterruptedException {
        for (int i = 0; i < 400 && (i < 60 || stripWidth(strip) < width); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    /** A handle this process holds open on a cached strip (Linux lists them under /proc/self/fd). */
    private static String openStrip() {
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                String target = Files.readSymbolicLink(fd.toPath()).toString();
                if (target.contains("mtl-image-cache")) return target;
            } catch (IOException closedMeanwhile) {
            }
        }
        return null;
    }

    private static int stripWidth(TimelineThumbView strip) {
        int width = 0;
        for (Bitmap frame : (List<Bitmap>) ReflectionHelpers.getField(strip, "bitmaps")) {
            width += frame.getWidth();
        }
        return width;
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void cut(TimelineVideoSeekBar bar, long startMs, long endMs) throws Exception {
        bar.setTimeMs(startMs, endMs);
        bar.addSegment();
        bar.notifySegments(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void assertRange(long start, long end, Segment segment) {
        assertEquals(start, segment.getStart());
        assertEquals(end, segment.getEnd());
    }
}
